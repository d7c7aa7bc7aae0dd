package com.hp.asd.mpmu.server.common;

import java.io.File;

/**
 * The configuration interface for most of the information that a server would need to use.
 * The root needs to be received at the beginning of the program, which will tell us
 * where to find a lot of resources. And its all done from here.
 */
public interface ServerConfiguration
{
    /**
     * @return the root folder of the service.
     */
    public String getRootFolder();
    /**
     * translate from root to point to the exact file.
     * @param relativePath the relative path to file
     * @return the file under the root folder
     */
    public File   mapRelativeFile(String relativePath);
    /**
     * translate from root to point to the exact file.
     * @param relativePath the relative path to file
     * @return an absolute path to the file
     */
    public String mapRelativePath(String relativePath);
    /**
     * This function is to get access to the log file folder. Its name will be log. It is created if not present
     * @return an abstract path to the log folder
     */
    public File   getLogFolder();
    /**
     * This function is to retried a file into log folder. The log folder is created if not present. 
     * @return an abstract path to the log file
     */
    public File   mapLogFile(String filename);
    /**
     * This function is to retried a path into log folder. The log folder is created if not present.
     * @return an absolute path to the log file
     */
    public String mapLogPath(String filename);
    /**
     * This function is to get access to the data file folder. Its name will be data. It is created if not present
     * @return an abstract path to the data folder
     */
    public File   getDataFolder();
    /**
     * This function is to retried a file into data folder. The data folder is created if not present.
     * @return an abstract path to the data file
     */
    public File   mapDataFile(String filename);
    /**
     * This function is to retried a path into data folder. The data folder is created if not present.
     * @return an absolute path to the data file
     */
    public String mapDataPath(String filename);
    /**
     * @return the service translating marvel ids to MAC addresses
     */
    public AddressTranslation getAddressTranslationService();
    /**
     * May be null, which is what ServerConfigurationBaseImpl returns unless a subclass overrides
     * it.
     */
    public SMCExternalInterface getSMCExternalInterface();
}

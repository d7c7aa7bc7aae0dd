/*
 * Resolves files under a root folder supplied by the subclass, with log and data subfolders
 * created on first use; subclasses still supply the root folder and the address translation
 * service.
 */
package com.hp.asd.mpmu.server.common;

import java.io.File;

public abstract class ServerConfigurationBaseImpl implements ServerConfiguration
{
    public File mapRelativeFile(String filename)
    {
        // For a root of /srv, mapRelativeFile("log") gives /srv/log.
        return new File(getRootFolder(), filename);
    }

    public String mapRelativePath(String filename)
    {
        return mapRelativeFile(filename).getAbsolutePath();
    }

    public File getLogFolder()
    {
        File file = mapRelativeFile("log");
        // A plain file with the folder's name is deleted so the directory can be created in its
        // place.
        if (!file.isDirectory())
        {
            if (file.exists())
            {
                file.delete();
            }
            file.mkdir();
        }
        return file;
    }

    public File mapLogFile(String filename)
    {
        return new File(getLogFolder(), filename);
    }

    public String mapLogPath(String filename)
    {
        return mapLogFile(filename).getAbsolutePath();
    }

    public File getDataFolder()
    {
        File file = mapRelativeFile("data");
        if (!file.isDirectory())
        {
            if (file.exists())
            {
                file.delete();
            }
            file.mkdir();
        }
        return file;
    }

    public File mapDataFile(String filename)
    {
        return new File(getDataFolder(), filename);
    }

    public String mapDataPath(String filename)
    {
        return mapDataFile(filename).getAbsolutePath();
    }

    // external interface/interaction with other services
    public SMCExternalInterface getSMCExternalInterface()
    {
        // Returns null unless a subclass overrides it, so callers must handle null.
        return null;
    }
}

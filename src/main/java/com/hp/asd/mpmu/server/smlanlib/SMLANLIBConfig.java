/*
 * Holds static settings for the library. It maps data file names to checked absolute paths through
 * a ServerConfiguration and caches a URIResolver that registers the protocol schema, defines and
 * configuration documents under fixed URNs. It also resolves a device id to an address from the
 * configuration file and looks up localized strings. setServerConfiguration must be called before
 * any path getter, resolver method or address lookup, since all of them go through mapDataPath.
 * Cached static state is rebuilt on a later call whenever loading fails.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.server.common.ServerConfiguration;
import com.hp.asd.mpmu.server.smlanlib.utils.Log;
import com.hp.asd.mpmu.server.smlanlib.xml.URIResolver;
import com.hp.asd.mpmu.server.smlanlib.xml.XPathDocument;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;

import org.w3c.dom.Document;

public class SMLANLIBConfig {
    
    // private members
    private static URIResolver m_uriResolver = null;
    private static ServerConfiguration m_sc = null;

    // constants
    final static String m_protocolURN            = "urn:schemas-amsd-com:mpmu:smlan:protocol";
    final static String m_definesURN             = "urn:xmls-amsd-com:mpmu:defines";
    final static String m_configURN              = "urn:xmls-amsd-com:mpmu:config";
    final static String m_alertsURN              = "urn:xmls-amsd-com:mpmu:smlan:alerts";
    final static String m_serverConfigurationURI = "http://schemas.amsd.com/mpmu/marvel/server-configuration";
    final static String m_logicalSmlanURI        = "http://schemas.amsd.com/mpmu/smlan/logical";
    
    // address file
    private static XPathDocument m_MarvelConfigXPathDocument = null;
    
    // resource strings
    private static ResourceBundle m_bundle = ResourceBundle.getBundle("com.hp.asd.mpmu.server.smlanlib.SMLANLIB");



    public static URIResolver createURIResolver() {
        return createURIResolver(null, null);
    }

    public static URIResolver createURIResolver(String systemID, Document document) {
        // A new resolver is built only after getURIResolver has cached the shared one; before
        // that, this returns null. The new one registers defines, protocol schema and alerts, but
        // not the configuration file. It adds the extra document only when both systemID and
        // document are given.
        if (m_uriResolver != null) {
            URIResolver resolver;

            resolver = new URIResolver();
            resolver.loadDocument(SMLANLIBConfig.m_definesURN, SMLANLIBConfig.getXMLDefinesFilePath());
            resolver.loadDocument(SMLANLIBConfig.m_protocolURN, SMLANLIBConfig.getXSDSpecFilePath());
            resolver.loadDocument(SMLANLIBConfig.m_alertsURN, SMLANLIBConfig.getXMLAlertsFilePath());

            if (systemID != null && document != null) {
                resolver.addDocument(systemID, document);
            }
            return resolver;
        }
        return null;
    }


    private static String mapDataPath(String filePath) {
        // Dereferences m_sc, so setServerConfiguration must have run. The assertions fail, with
        // the path in the message, when the mapped file is missing or unreadable.
        File file = SMLANLIBConfig.m_sc.mapDataFile(filePath);
        String path = file.getAbsolutePath();

        Assertion.check(file.exists(), "\n" + path + " file.exists");
        Assertion.check(file.canRead(), "\n" + path + " file.canRead");

        return path;
    }




    // file path management

    public static String getConfigurationFilePath() {
        return mapDataPath("SMLANLibConfiguration.xml");
    }

    public static String getMarvelConfigurationFilePath() {
        return mapDataPath("Configuration.xml");
    }

    public static String getXSDSpecFilePath() {
        return mapDataPath("SMLANProtocol.xsd");
    }

    public static String getXSLTSpecFilePath() {
        return mapDataPath("SMLANProtocol.xslt");
    }

    public static String getBatchXSLTSpecFilePath() {
        return mapDataPath("BATCHCommands.xslt");
    }

    public static String getXMLDefinesFilePath() {
        return mapDataPath("M-Defines.xml");
    }

    public static String getXMLAlertsFilePath() {
        return mapDataPath("Alerts.xml");
    }
    
    public static String getXMLLogicalFilePath() {
        return mapDataPath("LogicalSMLAN.xml");
    }

    /**
     * Unlike the getters above, returns the bare name without mapping or checking it.
     */
    public static String getXMLServerConfigurationFileName() {
        return "ServerConfiguration.xml";
    }


    // address management
    
    public static String getDestinationAddress(String id) {
        boolean ok = true;

        // The address document is read on the first call and kept for later calls once it loads.
        if (SMLANLIBConfig.m_MarvelConfigXPathDocument == null) {
            SMLANLIBConfig.m_MarvelConfigXPathDocument = new XPathDocument();
            ok = SMLANLIBConfig.m_MarvelConfigXPathDocument.createFromFile(SMLANLIBConfig.getMarvelConfigurationFilePath());
            // A failed load leaves the field null, so the next call reads the file again.
            if (!ok) SMLANLIBConfig.m_MarvelConfigXPathDocument = null;
        }

        if (ok) {
            String xpath = null;
            String marvelID = id;
            String address =  null;

            InetAddress ia = null;

            if (marvelID != null) {
                xpath = "/*/*[@id=string('" + id + "')]/@" + "pmuAddress";
                address = SMLANLIBConfig.m_MarvelConfigXPathDocument.getValueJaxen(xpath);
            } 
            else {
                // Without an id, the address and the id are both read from the first second-level
                // element that has an address.
                xpath = "/*/*/@" + "pmuAddress";               address =  SMLANLIBConfig.m_MarvelConfigXPathDocument.getValueJaxen(xpath);

                xpath = "/*/*[@pmuAddress]/@id";                marvelID = SMLANLIBConfig.m_MarvelConfigXPathDocument.getValueJaxen(xpath);
            }

            // A missing address, a missing id or an unresolvable address is each logged and yields
            // null.
            if (address == null) {
                if (marvelID == null) {
                    Log.logError("default destination ip address not found");
                } else {
                    Log.logError("destination ip address not found for marvelID=\"" + marvelID + "\"");
                }
                return null;
            }

            if (marvelID == null) {
                Log.logError("marvelID not found for '" + address + "'");
                return null;
            }

            try {
                // A host name is resolved through the name service here, while a literal address
                // is only parsed.
                ia = InetAddress.getByName(address);
            } catch (UnknownHostException e) {
                if (marvelID != null) {
                    Log.logError("destination ip address \"" + address + "\"" + "invalid for marvelID=\"" + marvelID + "\"");
                    return null;
                }
                Log.logError("destination ip address \"" + address + "\" invalid");
                return null;
            }

            return marvelID + ":" + ia.getHostAddress();
        }

        return null;
    }




    // URI resolver access

    public static URIResolver getURIResolver() {
        // Loads the protocol schema, defines and configuration in that order. The first load that
        // fails discards the resolver and returns null, so a later call starts over with all
        // three.
        if (SMLANLIBConfig.m_uriResolver == null) {
            SMLANLIBConfig.m_uriResolver = new URIResolver();
            if (!SMLANLIBConfig.m_uriResolver.loadDocument(SMLANLIBConfig.m_protocolURN, SMLANLIBConfig.getXSDSpecFilePath())) {
                SMLANLIBConfig.m_uriResolver = null;
                return null;
            }
            if (!SMLANLIBConfig.m_uriResolver.loadDocument(SMLANLIBConfig.m_definesURN, SMLANLIBConfig.getXMLDefinesFilePath())) {
                SMLANLIBConfig.m_uriResolver = null;
                return null;
            }
            if (!SMLANLIBConfig.m_uriResolver.loadDocument(SMLANLIBConfig.m_configURN, SMLANLIBConfig.getMarvelConfigurationFilePath())) {
                SMLANLIBConfig.m_uriResolver = null;
                return null;
            }
        }
        return SMLANLIBConfig.m_uriResolver;
    }

    

    
    public static void setServerConfiguration(ServerConfiguration serverConfiguration) {
    	Precondition.check(serverConfiguration != null, "Non-null serverConfiguration");
        SMLANLIBConfig.m_sc = serverConfiguration;
    }

    public static ServerConfiguration getServerConfiguration() {
        return SMLANLIBConfig.m_sc;
    }
    
    
    /**
     * Get a resource string for the specified key.
     * 
     * @param key The key
     * @return The resource
     */
    public static String getResourceString(String key) {
    	Assertion.check(m_bundle != null, "Non-null m_bundle");
    	// ResourceBundle.getString throws MissingResourceException for an unknown key; the
    	// assertions then also reject an empty value.
    	final String result = m_bundle.getString(key);
    	Assertion.check(result != null, "Non-null result");
    	Assertion.check(result.length() != 0, "Non-empty result");
    	return result;
    }

    // end SMLANLIBConfig
}

/*
 * Holds the server's process-wide static state and starts the server when the class is first
 * loaded. Field initializers run first and build the settings reader, which creates the lazily
 * built configuration. The static block then writes a banner, initializes storage, and starts the
 * relay and the periodic tasks. Messages flow from the public debug, trace and log methods through
 * private stream getters to dumpMessage, which prefixes a timestamp. Debug goes to standard error
 * only while the Debug setting is on, and trace always goes to standard output. Each named log
 * goes to a cached writer over a daily file, enabled per name by settings read from
 * ServerConfiguration.xml.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.common.AddressTranslation;
import com.hp.asd.mpmu.server.common.SMCExternalInterface;
import com.hp.asd.mpmu.server.common.ServerConfiguration;
import com.hp.asd.mpmu.server.common.ServerConfigurationBaseImpl;
import com.hp.asd.mpmu.server.telnet.Relay;
import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.mpmu.server.utils.XPathExecution;
import com.hp.asd.mpmu.util.FileChangeDetector;
import com.hp.asd.mpmu.util.Version;
import com.hp.asd.mpmu.util.XmlFile2DomProducer;
import com.hp.asd.spm.mpmuintf.PlatformStorage;
import com.hp.asd.spm.mpmuintf.SessionManager;
import com.hp.asd.spm.mpmuintf.UserWithRole;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Main server class.<br/>
 * Deals with configuration of the server.
 */

public class Server {

    /**
     * Convenience accessor.
     * 
     * @return storage instance.
     */
    public static Storage storage() {
        return Storage.storage();
    }

    /**
     * Convenience accessor.
     * 
     * @return request manager instance.
     */
    public static RequestManager requestManager() {
        return RequestManager.requestManager();
    }

    /**
     * Convenience accessor.
     * 
     * @return update manager instance.
     */
    public static UpdateManager updateManager() {
        return UpdateManager.updateManager();
    }

    /**
     * Convenience accessor.
     * 
     * @return periodic task manager instance.
     */
    public static PeriodicTasks periodicTasks() {
        return PeriodicTasks.periodicTasks();
    }

    /**
     * Convenience accessor.
     * 
     * @return log manager instance.
     */
    public static LogManager logManager() {
        return LogManager.logManager();
    }

    /**
     * Convenience accessor.
     * 
     * @return configuration manager instance.
     */
    public static ConfigurationManager configurationManager() {
        return ConfigurationManager.configurationManager();
    }

    // static Server data

    /**
     * Root folder of the server (initialized at first use).
     */
    private static File rootFolder = null;

    /** Namespace definitions. */
    public static final String namespaceURIGeneral = "http://schemas.amsd.com/mpmu/marvel/general";
    public static final String namespacePrefixGeneral = "";

    public static final String namespaceURIConfiguration = "http://schemas.amsd.com/mpmu/marvel/configuration";
    public static final String namespacePrefixConfiguration = "";

    public static final String namespaceURILibrary = "http://schemas.amsd.com/mpmu/smlan/logical";
    public static final String namespacePrefixLibrary = "";

    public static final String namespaceURIServer = "http://schemas.amsd.com/mpmu/marvel/server";
    /**
     * Only the server namespace has a non-empty prefix, and it already ends with the colon
     * separator.
     */
    public static final String namespacePrefixServer = "server:";

    public static final String namespaceURIUpdate = "http://schemas.amsd.com/mpmu/data/update";
    public static final String namespacePrefixUpdate = "";

    /** Specifies "any marvel". */
    public static final String allMarvelId = "*";

    /** Pmu address attribute name. */
    public static final String addressTranslationAttributeName = "pmuAddress";

    /**
     * Amu server configuration, including the services and adaptors
     * used by the amu server.
     */
    public static ServerConfiguration serverConfiguration = null;

    /**
     * Amu server configuration settings.
     */
    public static ServerConfigurationSettings serverConfigurationSettings = new ServerConfigurationSettings();


    // initialization

    /**
     * Static initializer
     */
    static {
        // Runs after the field initializers above, so the settings object already exists when the
        // first log line is requested. Any throwable is caught and dumped, so class loading still
        // completes, but the steps after the failing one are skipped.
        try {
            String separatorLine = "==========================================";
            String version = Version.about();
            String timestamp = getDefaultDateTimeStamp();
            // trace
            trace().println();
            trace().println(separatorLine);
            trace().println(version);
            trace().println(timestamp);
            trace().println();
            // log
            log().println(separatorLine);
            // These lines go to the default log, which is always enabled, so this banner lands in
            // the current day's ServerCore file.
            log().println(version);
            log().println(timestamp);
            log().println();
            // Resolving the root folder here also caches it in the static rootFolder field.
            log().println("AMU server root folder is '" + Server.getServerConfiguration().getRootFolder() + "'");
            log().println();

            // initialize storage
            storage().initialize();
            // start telnet relay
            Relay.start();
            // initialize periodic tasks
            periodicTasks();
            // The periodicTasks accessor is called just before this, with its result discarded,
            // ahead of starting the tasks.
            PeriodicTasks.startPeriodicTasks();
        } catch (Throwable e) {
            dumpException(e, "Server.<clinit>");
        }
    }


    /**
     * Calling this method forces the static initializer to run.
     */
    public static void start() {}
    
    // data

    /**
     * Authentication and authorization service object.
     */
    private static Auth2Service auth2Service;

    // service related methods

    /**
     * @return authentication and authorization service object.
     */
    public static Auth2Service getAuthenticationAuthorizationService() {
        // Created on the first call and reused afterwards.
        if (null == auth2Service) {
            auth2Service = new Auth2Service() {
                // Looked up once when the service is created, so a session manager that becomes
                // available later is not seen by this instance.
                private SessionManager sessionManager = Server.getServerConfiguration().
                                                                getSMCExternalInterface().getSessionManager();

                public String logon(String userId, String password) {
                    // The password is not examined: with no session manager the user id is
                    // returned as given, and with one the result is null.
                    return null == this.sessionManager ? userId : null;
                }

                public UserWithRole logon(String session) {
                    // Resolves a session token to its user through the session manager, or null
                    // when there is none.
                    return null == this.sessionManager ? null : this.sessionManager.getSessionUser(session);
                }

                public boolean checkUserForOperation(String userId, String operation) {
                    // Every user is allowed every operation.
                    return true;
                }
            };
        }
        return auth2Service;
    }

    // server configuration

    /**
     * @return current server configuration instance.
     */
    public static ServerConfiguration getServerConfiguration() {
        if (serverConfiguration == null) {
            // Anonymous subclass that supplies the root folder lookup and two lazily created
            // services on top of the base configuration.
            serverConfiguration = new ServerConfigurationBaseImpl() {
                /** Address translation service, created on first use. */
                AddressTranslation addressTranslationService = null;

                /** External interface instance, created on first use. */
                SMCExternalInterface smcExternalInterface = null;

                /**
                 * Searches for the root folder of the server,<br/> 
                 * the parent of the folder holding the server jar.
                 */
                public String getRootFolder() {
                    if (rootFolder == null) {
                        try {
                            // The class resource URL path is expected to contain '!', as for a
                            // class inside a jar; the text before it is the jar's own URL.
                            String route = this.getClass().getResource("Server.class").getPath();
                            // Example: route file:/srv/app/lib/server.jar!/.../Server.class gives
                            // the file /srv/app/lib/server.jar, whose parent's parent /srv/app
                            // becomes the root. Without '!' the substring call throws, the
                            // exception is dumped and rootFolder stays unset, so the next call
                            // tries again.
                            rootFolder = new File(new URL(route.substring(0, route.indexOf('!'))).getPath()).
                                                 getParentFile().getParentFile().getCanonicalFile();
                        } catch (Exception e) {
                            dumpException(e, "Server.getRootFolder");
                        }
                    }
                    return rootFolder.getAbsolutePath();
                }

                /**
                 * Singleton initialization implementation for the
                 * addressTranslationService object. 
                 */
                public synchronized AddressTranslation getAddressTranslationService() {
                    // The method is synchronized, so concurrent first calls create a single
                    // translator.
                    if (null == this.addressTranslationService) {
                        this.addressTranslationService = new AddressTranslation() {
                            public String translateMarvelId(String amuId) {
                                // The translation is the marvel's pmuAddress attribute as held by
                                // the configuration manager.
                                return Server.configurationManager().
                                              getMarvelAttribute(amuId, addressTranslationAttributeName);
                            }
                        };
                    }
                    return this.addressTranslationService;
                }

                /**
                 * Singleton initialization implementation for the
                 * smcExternalInterface object. 
                 * <p>Uses reflection to obtain the objects from the concrete classes.</p>
                 */
                public SMCExternalInterface getSMCExternalInterface() {
                    if (null == this.smcExternalInterface) {
                        // Both reflective getters fill both fields, so whichever runs first
                        // decides where the platform storage comes from.
                        this.smcExternalInterface = new SMCExternalInterface() {

                            /*
                             * Strings with the concrete implementation class 
                             */
                            /** The SystemMapStorage class */
                            private static final String smcExternalInterfaceClassNameOld =
                                    "com.hp.asd.spm.server.discovery.SystemMapStorage";
                            /** The getInstance() method from SystemMapStorage class */
                            private static final String platformStorageMethodNameOld = "getInstance";
                            // Class whose static methods supply the platform storage in
                            // getSessionManager and the session manager in both getters.
                            private static final String smcExternalInterfaceClassName =
                                                                        "com.hp.asd.spm.server.CSASessionManager";
                            /** The getPlatformStorage() method from CSASessionManager class */
                            private static final String platformStorageMethodName = "getPlatformStorage";
                            /** The getSessionManager() method */
                            private static final String sessionManagerMethodName = "getSessionManager";
                                                
                            /*
                             * Objects from the concrete classes (initialized using reflection).
                             */
                            /** The platformStorage object */
                            private PlatformStorage platformStorage = null;

                            /** The sessionManager object */
                            private SessionManager sessionManager = null;


                            public PlatformStorage getPlatformStorage() {
                                if (null == this.platformStorage) {
                                    try {
                                        // Both classes are loaded before any invocation, so if
                                        // either is absent the exception is swallowed and both
                                        // fields stay null, leaving the next call to retry.
                                        Class<?> csaStorage = Class.forName(smcExternalInterfaceClassNameOld);
                                        Class<?> csaSession = Class.forName(smcExternalInterfaceClassName);
                                        /*
                                         * Obtaining the instance from  getInstance() method
                                         * from the concrete SystemMapStorage class
                                         */
                                        this.platformStorage = (PlatformStorage)
                                                csaStorage.getMethod(platformStorageMethodNameOld).invoke(null);
                                        /*
                                         * Obtaining the instance from  getSessionManager() method
                                         * from the concrete CSASessionManager class
                                         */
                                        this.sessionManager = (SessionManager)
                                                csaSession.getDeclaredMethod(sessionManagerMethodName).invoke(null);
    

                                    } catch (Exception e) {
                                    }
                                }
                                // Null when reflection failed; the session manager set here as a
                                // side effect lets a later getSessionManager call return without
                                // reflection.
                                return this.platformStorage;
                            }

                            public SessionManager getSessionManager() {
                                // Skipped when getPlatformStorage already obtained the session
                                // manager. Otherwise both values come from static methods of the
                                // session-manager class, and the platform storage obtained here is
                                // what getPlatformStorage returns afterwards.
                                if (null == this.sessionManager) {
                                    try {
                                        /*
                                         * Using reflections in order 
                                         * to obtain the SessionManager instance
                                         */
                                        Class<?> csaSession = Class.forName(smcExternalInterfaceClassName);
                                        
                                        /*
                                         * Obtaining the PlatformStorage instance,
                                         * and then the sessionManager instance.
                                         */
                                        this.platformStorage = (PlatformStorage)
                                               csaSession.getMethod(platformStorageMethodName).invoke(null);
                                        // If this invocation fails, the platform storage assigned
                                        // just before is kept while the session manager stays
                                        // null.
                                        this.sessionManager = (SessionManager)
                                               csaSession.getDeclaredMethod(sessionManagerMethodName).invoke(null);
                                        
                                    } catch (Exception e) {
                                        
                                    }
                                }
                                // Null when the lookup failed; the authentication service then
                                // runs in its no-session-manager mode.
                                return this.sessionManager;
                            }
                        };
                    }
                    return this.smcExternalInterface;
                }
            };
        }
        return serverConfiguration;
    }

    // service methods

    /**
     * @return true, if it is a debug instance.
     */
    private synchronized static boolean isDebug() {
        // Reads the Debug setting, loading it from the configuration file on first use.
        return serverConfigurationSettings.isDebug();
    }

    /**
     * Logs throwable object.
     */
    public synchronized static void dumpException(Throwable throwable, String desc) {
        // Writes the description and message followed by the stack trace, first to standard output
        // and then to the default log.
        trace(desc + ": " + throwable.getMessage());
        throwable.printStackTrace(trace());
        log(desc + ": " + throwable.getMessage());
        throwable.printStackTrace(log());
    }

    public static String getDefaultDateTimeStamp() {
        return getDefaultDateTimeStamp(new Date());
    }

    public static String getDefaultDateTimeStamp(Date date) {
        // Produces the local time in brackets with millisecond precision and a trailing space,
        // ready to prefix a message.
        return "[" + (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(date)) + "] ";
    }

    /** 
     * Method to dump a message.
     */
    private static void dumpMessage(String message, PrintWriter stream) {
        // A null writer means the channel is disabled, so the message is dropped.
        if (stream != null) {
            stream.println(getDefaultDateTimeStamp() + message);
        }
    }

    /** 
     * Method to dump an XML element with comment.
     */
    private static void dumpMessage(String message, Element xmlContent, PrintWriter stream) {
        if (stream != null) {
            stream.println(getDefaultDateTimeStamp() + message);
            // The element is serialized after the header line carrying the timestamp.
            stream.println(XMLUtils.xml2String(xmlContent));
        }
    }

    /**
     * Send string message to debug.
     */
    public synchronized static void debug(String message) {
        dumpMessage(message, debug());
    }

    /**
     * Send string message and document to debug.
     */
    public synchronized static void debug(String message, Element xmlContent) {
        dumpMessage(message, xmlContent, debug());
    }

    /**
     * @return print writer to dump the debug message.
     */
    private synchronized static PrintWriter debug() {
        // A new auto-flushing writer over standard error is made per call, so each message appears
        // at once; null while debugging is off.
        return isDebug() ? new PrintWriter(System.err, true) : null;
    }

    /**
     * Send string message to trace.
     */
    public synchronized static void trace(String message) {
        dumpMessage(message, trace());
    }

    /**
     * Send string message and document to trace.
     */
    public synchronized static void trace(String message, Element xmlContent) {
        dumpMessage(message, xmlContent, trace());
    }

    /**
     * @return print writer to dump the trace message.
     */
    private synchronized static PrintWriter trace() {
        // Trace output is never disabled; auto-flush pushes each println to standard output at
        // once.
        return new PrintWriter(System.out, true);
    }

    /**
     * Send string message to info.
     */
    public synchronized static void logInfo(String message) {
        // Info messages go to the default log only while the Info setting is true.
        if (serverConfigurationSettings.isInfoLogged()) {
            log(message);
        }
    }

    /**
     * Send string message and document to info.
     */
    public synchronized static void logInfo(String message, Element xmlContent) {
        if (serverConfigurationSettings.isInfoLogged()) {
            log(message, xmlContent);
        }
    }

    /**
     * Send string message to log.
     */
    public synchronized static void log(String message) {
        dumpMessage(message, log());
    }

    /**
     * Send string message and document to log.
     */
    public synchronized static void log(String message, Element xmlContent) {
        dumpMessage(message, xmlContent, log());
    }

    /**
     * Send string message to given log.
     */
    public synchronized static void log(String name, String message) {
        // Written only when the setting for this log name is on; otherwise getLog returns null and
        // the message is dropped.
        dumpMessage(message, getLog(name));
    }

    /**
     * Send string message and document to given log.
     */
    public synchronized static void log(String name, String message, Element xmlContent) {
        dumpMessage(message, xmlContent, getLog(name));
    }

    /** 
     *@return print writer to dump the default log message.
     */
    private synchronized static PrintWriter log() {
        return getLog();
    }

    /**
     * Always enabled regardless of settings, and also the file-name prefix of the main log.
     */
    private static final String defaultLog = "ServerCore";

    private synchronized static PrintWriter getLog() {
        return getLog(defaultLog);
    }

    // logs table
    
    private static Map logs;

    private synchronized static PrintWriter getLog(String name) {
        // The null check covers logging that happens while the settings field is still being
        // assigned during class initialization; such calls get no writer.
        if (null != serverConfigurationSettings && serverConfigurationSettings.isLogTurnedOn(name)) {
            // Created on first use; the logs field has no initializer, so writers opened by the
            // static block are not wiped when class initialization reaches that declaration.
            if (logs == null) {
                logs = new HashMap();
            }
            PrintWriter printWriter = null;
            if (logs.containsKey(name)) {
                printWriter = (PrintWriter) logs.get(name);
            }
            if (printWriter == null) {
                // The stream starts with a null target so the dated file is opened on the first
                // write; the writer flushes on each println, pushing every line through to the
                // file.
                printWriter = new PrintWriter(new PrintStream(new LogOutputStream(null,name),false),true);
            }
            if (printWriter != null) {
                // Caching keeps one writer, and so one open file, per log name.
                logs.put(name,printWriter);
            }
            return printWriter;
        }
        return null;    
    }
    
    // server configuration settings

    private static class ServerConfigurationSettings {
        /**
         * Cache from log name to its Boolean setting; cleared whenever the configuration document
         * changes.
         */
        private Map settings;
        /**
         * Source of the parsed ServerConfiguration.xml from the data folder; its listener below
         * resets the cache.
         */
        private XmlFile2DomProducer domProducer;

        ServerConfigurationSettings() {
            this.settings = new HashMap();
            // Runs as part of Server's static field initialization, so it calls
            // getServerConfiguration and updateManager before the static block.
            this.domProducer =
                    new XmlFile2DomProducer(
                            new FileChangeDetector(new File(Server.getServerConfiguration().
                                                     mapDataPath("ServerConfiguration.xml"))),
                            Server.updateManager().documentBuilder(), new XmlFile2DomProducer.Listener() {
                                public void onDocumentChanged(XmlFile2DomProducer source) {
                                    // Clears every cached setting, then reloads Info and Debug at
                                    // once; other names are reloaded on their next lookup.
                                    settings.clear();
                                    try {
                                        isLogTurnedOn(domProducer.getDocument(), "Info");
                                        isLogTurnedOn(domProducer.getDocument(), "Debug");
                                    } catch (SAXException e) {
                                        dumpException(e, "ServerConfigurationSettings.onFileChanged");
                                    } catch (IOException f) {
                                        dumpException(f, "ServerConfigurationSettings.onFileChanged");
                                    }
                                }
                            });
        }

        /**
         * Info and Debug are resolved the same way as any named log.
         */
        public boolean isInfoLogged() {
            return isLogTurnedOn("Info");
        }

        public boolean isDebug() {
            return isLogTurnedOn("Debug");
        }

        private boolean isLogTurnedOn(Document document, String name) {
            boolean turnedOn = false;
            // Two forms are accepted: an element named after the log, as in Logger/Info with value
            // true, or a Log element whose name attribute matches. The first form wins when both
            // exist.
            if (XPathExecution.evaluateBoolean("/sc:ServerConfiguration/sc:ServerCore/sc:Logger/sc:" + name, document,
                    "sc", "http://schemas.amsd.com/mpmu/marvel/server-configuration")) {
                // The comparison ignores case, so TRUE and True enable the log, while a missing or
                // other value leaves it off.
                turnedOn = "true".compareToIgnoreCase(XPathExecution.evaluate(
                        "/sc:ServerConfiguration/sc:ServerCore/sc:Logger/sc:" + name + "/@value", document, 
                        "sc", "http://schemas.amsd.com/mpmu/marvel/server-configuration")) == 0;
            } else if (XPathExecution.evaluateBoolean("/sc:ServerConfiguration/sc:ServerCore/sc:Logger/sc:Log[@name = '"+name+"']", document,
                   "sc", "http://schemas.amsd.com/mpmu/marvel/server-configuration")) {
               turnedOn = "true".compareToIgnoreCase(XPathExecution.evaluate(
                          "/sc:ServerConfiguration/sc:ServerCore/sc:Logger/sc:Log[@name = '"+name+"']/@value", document, 
                          "sc", "http://schemas.amsd.com/mpmu/marvel/server-configuration")) == 0;
           }
            // Cached even when false, so later lookups skip the XPath queries until the document
            // changes.
            settings.put(name, new Boolean(turnedOn));
            return turnedOn;
        }

        public synchronized boolean isLogTurnedOn(String name) {
            boolean turnedOn = false;
            // The default log is always on, matched without regard to case, and never cached.
            if (name.equalsIgnoreCase(defaultLog)) {
                turnedOn = true;
            } else {
                if (settings != null && settings.containsKey(name)) {
                    turnedOn = ((Boolean) settings.get(name)).booleanValue();
                } else {
                    try {
                        // On a parse or read failure the result stays false and nothing is cached,
                        // so the next lookup tries again.
                        turnedOn = isLogTurnedOn(domProducer.getDocument(),name);
                    } catch (SAXException e) {
                        dumpException(e, "ServerConfigurationSettings.isLogTurnedOn");
                    } catch (IOException f) {
                        dumpException(f, "ServerConfigurationSettings.isLogTurnedOn");
                    }
                }
            } 
            return turnedOn;
        }
    }

    ///////////////////////////////////////////////////////////////////
    // debugging stub methods

    /**
     * Entry point.
     */
    public static void main(String[] args) {
        // Calling start loads Server, which runs the static initialization that starts the server.
        Server.start();
    }

}

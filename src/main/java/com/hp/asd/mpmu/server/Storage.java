package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.common.ActionList;
import com.hp.asd.mpmu.server.common.EventsListener;
import com.hp.asd.mpmu.server.smlanlib.SMLANLibrary;
import com.hp.asd.mpmu.server.utils.ServerURIResolver;
import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.mpmu.update.processor.DocumentUpdateProcessorFactory;
import com.hp.asd.mpmu.update.processor.UpdateProcessor;
import com.hp.asd.mpmu.update.processor.UpdateProcessorFactory;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;
import com.hp.asd.mpmu.xml.IdentityMaintenance;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds Library configuration (Marvel tree)
 */
public class Storage {
    private static Storage storage = null;
    private Document marvels = null;
    private DocumentFragment offlineConfigurations = null;
    private Map offlineConfigurationFiles = null;
    private static final String offlineConfigurationPath = "offline";
    private static final String offlineConfigurationPathSuffix = "-offline.xml";
    private static final String loadOfflineConfigurationCommand = "LoadOfflineConfiguration";
    private String offlineConfigurationCommandsPath = null;
    private ActionList offlineActionList = null;
    private ActionList smlanActionList = null;
    private UpdateListener updateListener = null;
    private UpdateProcessorFactory documentUpdateProcessorFactory = null;
    private static final String platformTypeAttributeName = "platformType";
    private static final String marvelStateAttributeName = "state";
    private static final String marvelStateAttributeOKValue = "ok";
    public static final String marvelsRoot =
            "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
            + "<Marvels xmlns=\"http://schemas.amsd.com/mpmu/marvel/general\""
            + "         xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + "         xsi:schemaLocation=\"http://schemas.amsd.com/mpmu/marvel/general Marvel.xsd\""
            + "         id=\"MVS\"/>";

    /**
     * Lazily creates the single shared instance; synchronizing on the class makes concurrent first
     * callers get the same object. Loading and subscribing happen separately in initialize().
     */
    static synchronized Storage storage() {
        if (storage == null) {
            storage = new Storage();
        }
        return storage;
    }

    /**
     * Constructor. Create empty non-identified configuration (&lt;Marvels/&gt;) and
     * register identity processor for it.
     */
    private Storage() {
        try {
            // The second argument is the system id used to resolve relative references. If parsing
            // fails, the exception is only dumped and marvels stays null.
            marvels = Server.updateManager().documentBuilder().parse(
                    new ByteArrayInputStream(marvelsRoot.getBytes()),
                    Server.getServerConfiguration().mapDataPath("Configuration.xml"));
        } catch (SAXException exc) {
            Server.dumpException(exc, "Storage.Storage");
        } catch (IOException exc) {
            Server.dumpException(exc, "Storage.Storage");
        }
        new IdentityMaintenance(marvels);
        offlineConfigurationFiles = new HashMap();
        offlineConfigurationCommandsPath =
                Server.getServerConfiguration().mapDataPath("OfflineExecution.xslt");
        // Create update listener
        this.updateListener = new UpdateListener() {

            @Override
            public void newUpdateArrived(UpdateEvent event) {
                Precondition.check(event != null, "Valid update event");
                Precondition.check(event.update() != null, "Valid update");
                // The factory field is read when an event arrives, so assigning it after this
                // listener is created is fine. This holds while subscriptions start only after
                // construction, as in initialize().
                UpdateProcessor processor =
                        documentUpdateProcessorFactory.getAppropriateProcessor(event.update());
                Assertion.check(processor != null, "Known update");
                synchronized (marvels) {
                    processor.process();
                }
            }

        };
        // Create DocumentUpdateProcessorFactory object
        this.documentUpdateProcessorFactory = new DocumentUpdateProcessorFactory(marvels);
    }

    void initialize() {
        // Offline configurations are loaded before live marvels are subscribed.
        getOfflineConfigurations();
        subscribeToLiveMarvels();
    }

    /**
     * Sign Storage as listener to marvel's updates
     * 
     * @param marvelId
     *            of marvel in live configurations
     */
    public void subscribeToLiveMarvel(String marvelId) {
        // Subscribe for living objects
        Server.updateManager().addUpdateListener(marvelId, "physical", updateListener);
        // Listeners for both channels are added before the update requests below, so any answer to
        // those requests already has a listener.
        Server.updateManager().addUpdateListener(marvelId, "logical", updateListener);
        Server.requestManager().update(marvelId, "physical", true, false);
        Server.requestManager().update(marvelId, "logical", true, false);

        SMLANLibrary.registerMarvel(marvelId);
    }

    /**
     * Unsign Storage as listener to marvel's updates
     * 
     * @param marvelId
     *            of marvel in live configurations
     */
    public void unsubscribeFromLiveMarvel(String marvelId) {
        // Undoes subscribeToLiveMarvel in reverse order. No update request is withdrawn here.
        SMLANLibrary.unregisterMarvel(marvelId);
        Server.updateManager().removeUpdateListener(marvelId, "physical",
                updateListener);
        Server.updateManager().removeUpdateListener(marvelId, "logical",
                updateListener);
    }

    /**
     * Sign Storage as listener to all living marvels updates
     */
    private void subscribeToLiveMarvels() {
        Element liveMarvelDescriptions =
                Server.configurationManager().getMarvelDescriptions(marvels);
        NodeList liveMarvelConfigurations = liveMarvelDescriptions.getChildNodes();
        for (int i = 0; i < liveMarvelConfigurations.getLength(); i++) {
            // Only element children count; text and comment nodes between them are skipped. An
            // element without an id attribute is subscribed under "".
            if (liveMarvelConfigurations.item(i).getNodeType() == Node.ELEMENT_NODE) {
                subscribeToLiveMarvel(((Element)liveMarvelConfigurations.item(i)).
                        getAttribute("id"));
            }
        }
    }

    /**
     * Translate platform configuration to live disposition format
     */
    private Element loadConfiguration(File fileName) {
        Document configurationDocument = null;
        try {
            configurationDocument = Server.updateManager().documentBuilder().parse(fileName);
        } catch (SAXException exc) {
            Server.dumpException(exc, "Storage.loadConfiguration");
        } catch (IOException exc) {
            Server.dumpException(exc, "Storage.loadConfiguration");
        }
        // An unreadable file is skipped by the caller.
        if (configurationDocument == null) {
            return null;
        }
        DocumentFragment translatedDocument =
                XMLUtils.transform(configurationDocument,
                Server.getServerConfiguration().mapDataPath("Configuration.xslt"));
        // The first child is the root only when the stylesheet output has no leading comment or
        // processing instruction; otherwise the cast fails.
        return (Element)translatedDocument.getFirstChild();
    }

    /**
     * Scans directory for configuration files, load all available configuration files
     * and place translated content to offlineConfiguration collection. Corresponding
     * map offlineConfigurationFiles is filled with filenames. Repeated configurations
     * for particular marvel and non-accessible files are skipped.
     * 
     * @param directory
     *            Source directory
     */
    private void loadOfflineConfigurations(File directory) {
        // Initialise files collection
        offlineConfigurationFiles.clear();
        // Enumerate available files
        File[] configurationFiles = directory.listFiles(new FileFilter() {

            // Only readable regular files whose path ends in "-offline.xml" are taken, for example
            // "a-offline.xml". Subdirectories are not scanned.
            public boolean accept(File pathname) {
                return pathname.isFile()
                        && pathname.canRead()
                        && pathname.getAbsolutePath().endsWith(offlineConfigurationPathSuffix);
            }

        });
        // Load Offline Configuration files
        offlineConfigurations = marvels.createDocumentFragment();
        // listFiles returns null for a missing or unreadable directory. The fragment then stays
        // empty rather than null.
        if (configurationFiles != null) {
            for (int i = 0; i < configurationFiles.length; i++) {
                Element configuration = loadConfiguration(configurationFiles[i]);
                if (configuration != null) {
                    String marvelId = configuration.getAttribute("id");
                    // The first file per id wins and later ones are dropped. listFiles gives no
                    // defined order, so which file wins is not fixed. Every id in the fragment has
                    // a file entry here, which connectMarvel relies on.
                    if (!offlineConfigurationFiles.containsKey(marvelId)) {
                        offlineConfigurationFiles.put(marvelId, configurationFiles[i]);
                        // importNode is needed because the fragment belongs to marvels; appending
                        // a node from another document would fail.
                        offlineConfigurations.appendChild(marvels.importNode(configuration, true));
                    }
                }
            }
        }
    }

    // Load offline configurations and return collection of them
    private DocumentFragment getOfflineConfigurations() {
        // Loaded once. Later calls return the cached fragment, so files added to the directory
        // afterwards are not seen until reloadOfflineConfigurations.
        if (offlineConfigurations == null) {
            loadOfflineConfigurations(Server.getServerConfiguration().
                    mapRelativeFile(offlineConfigurationPath));
        }
        Assertion.check(offlineConfigurations != null, "Load Offline Configurations successfully");
        return offlineConfigurations;
    }

    /**
     * Reads the offline folder again, so that offline files written or deleted since are seen.
     */
    public void reloadOfflineConfigurations() {
        synchronized (marvels) {
            offlineConfigurations = null;
            getOfflineConfigurations();
        }
    }

    /**
     * Build list of marvels including living ones (SMLAN updates managed) and offline
     * ones (not user selected). Configurations are not loaded (except for offline).
     * Translated results are appended to Configuration element.
     * 
     * @return Configuration element
     */
    public Element getMarvelList() {
        // A fresh document is built on every call. Deep-importing the fragment appends copies of
        // its children directly under the live element, so callers cannot change the stored
        // fragment.
        Document configuration =
                Server.updateManager().documentBuilder().newDocument();
        // Create node in working DOM-configuration
        Element liveMarvelConfigurations =
                Server.configurationManager().getAliveMarvelDescriptions(configuration);
        configuration.appendChild(liveMarvelConfigurations);
        synchronized (marvels) {
            liveMarvelConfigurations.appendChild(
                    configuration.importNode(getOfflineConfigurations(), true));
        }
        // The element is the root of a new document; getMarvelRoot reaches that document through
        // getOwnerDocument.
        return liveMarvelConfigurations;
    }

    /**
     * Build and return marvel configuration block #marvelID is MarvelID
     * of existing configuration. See getMarvels.
     */
    public synchronized Element getMarvelRoot(String marvelID) {

        Document configuration =
                Server.updateManager().documentBuilder().newDocument();

        // Translate document to marvel list
        Document marvelList =
                getMarvelList().getOwnerDocument();

        // Configuration.xslt receives the requested id as parameter "id".
        HashMap params = new HashMap();
        params.put("id", marvelID);


        DocumentFragment translatedConfiguration =
                XMLUtils.transform(marvelList,
                Server.getServerConfiguration().mapDataPath("Configuration.xslt"),
                params);
        // Append the translated marvel's root element only (shallow copy)

        configuration.appendChild(configuration.importNode(translatedConfiguration.getFirstChild(), false));
        // importNode with false copies only the root element and its attributes, without children.
        return configuration.getDocumentElement();
    }

    /**
     * Find sub-node with given ID in given parent node The search subtree is limited
     * to given parent node level.
     * 
     * @param parent
     *            node
     * @param marvelId
     *            of required configuration node
     * @return configuration node or null
     */
    private Element getConfiguration(Node parent, String marvelId) {
        // Find node in requested subtree
        NodeList configuration = parent.getChildNodes();
        // Only direct children are searched and the first match is returned, or null. marvelId
        // must be non-null.
        for (int i = 0; i < configuration.getLength(); i++) {
            if (configuration.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element thisNode = (Element)configuration.item(i);
                if (marvelId.equals(thisNode.getAttribute("id"))) {
                    return thisNode;
                }
            }
        }
        return null;
    }

    /**
     * Check existence of marvel in given configurations
     * 
     * @param Configurations
     * @param marvelId
     * @return existence verdict
     */
    private boolean isExist(Node Configurations, String marvelId) {
        // Monitors are reentrant, so callers that already hold the marvels lock can call this.
        synchronized (marvels) {
            return getConfiguration(Configurations, marvelId) != null;
        }
    }

    /**
     * Check existence of marvel in offline configurations
     * 
     * @param marvelId
     * @return existence verdict
     */
    public boolean isMarvelOffline(String marvelId) {
        // Requires initialize() to have run; until then offlineConfigurations is null.
        return isExist(offlineConfigurations, marvelId);
    }

    /**
     * Check existence of marvel in live configurations
     * 
     * @param marvelId
     * @return existence verdict
     */
    public boolean isMarvelLive(String marvelId) {
        synchronized (marvels) {
            return isExist(Server.configurationManager().getMarvelDescriptions(marvels), marvelId);
        }
    }

    /**
     * Check alive marvel (used by client applications)
     * 
     * @param marvelId
     * @return existence verdict
     */
    public boolean isMarvelAlive(String marvelId) {
        synchronized (marvels) {
            // Builds the whole marvel list, including offline copies, on every call, so this costs
            // more than the other checks.
            return isExist(getMarvelList(), marvelId);
        }
    }

    /**
     * Check existence of marvel in current configurations (offline or live)
     * 
     * @param marvelId
     * @return existence verdict
     */
    public boolean isMarvelExist(String marvelId) {
        synchronized (marvels) {
            // Only marvels loaded into marvels itself count, for example through connectMarvel.
            return isExist(marvels.getDocumentElement(), marvelId);
        }
    }

    /**
     * Return a copy of all registered marvels with all their communication channels.
     * Every marvels and channels are identified by id attribute.
     * 
     * @return Marvels element
     */
    public Element getMarvels() {
        Document TreeCopy =
                Server.updateManager().documentBuilder().newDocument();
        // The copy gets its own IdentityMaintenance, as marvels does in the constructor.
        new IdentityMaintenance(TreeCopy);
        synchronized (marvels) {
            TreeCopy.
                    appendChild(TreeCopy.importNode(
                    marvels.getDocumentElement(), true));
        }
        return TreeCopy.getDocumentElement();
    }

    /**
     * Return a copy of marvel with all its communication channels.
     * 
     * @param marvelId
     *            Marvel id
     * @return Marvel element or null
     */
    public Element getMarvel(String marvelId) {
        // The result is a detached copy; changing it does not affect marvels.
        synchronized (marvels) {
            Element Configuration = getConfiguration(marvels.getDocumentElement(), marvelId);
            if (Configuration != null) {
                Document Copy = Server.updateManager().documentBuilder().newDocument();
                new IdentityMaintenance(Copy);
                Copy.appendChild(Copy.importNode(Configuration, true));
                Configuration = Copy.getDocumentElement();
            }
            return Configuration;
        }
    }

    /**
     * Move marvel from offline to live configurations.
     * 
     * @param marvelId
     */
    public void connectMarvel(String marvelId) {
        synchronized (marvels) {
            // Loads only a marvel that is not yet in marvels and has an offline file, so repeated
            // calls do nothing. The file map entry is present for every offline id.
            if (!isMarvelExist(marvelId) && isMarvelOffline(marvelId)) {
                HashMap params = new HashMap();
                params.put("command", loadOfflineConfigurationCommand);
                params.put("fileName",
                        ((File)offlineConfigurationFiles.get(marvelId)).getAbsolutePath());
                // The stylesheet receives the command name and the file path and writes the loaded
                // configuration into marvels.
                XMLUtils.transformInto(marvels, offlineConfigurationCommandsPath, params);
                // Assialate marvel on real-time updating
                Server.updateManager().addUpdateListener(marvelId,
                        "mpmu.server.storage", updateListener, false);
            }
        }
    }

    /**
     * Move marvel from live to offline configurations.
     * 
     * @param marvelId
     */
    public void disconnectMarvel(String marvelId) {
        // Removes only marvels present in marvels and absent from offline configurations.
        // getElementById finds the node only when id attributes are of ID type in this document.
        synchronized (marvels) {
            // check if marvel exist and online
            if (isMarvelExist(marvelId) && !isMarvelOffline(marvelId)) {
                // remove from marvels document
                marvels.getDocumentElement().removeChild(marvels.getElementById(marvelId));
            }
        }
    }

    /**
     * Separated stream constructor. Process requests dedicated for offline storage,
     * answers them and redirect to offline updaterequest processor
     * 
     * @param offlineRequests
     *            Offline request store
     * @param smlanRequests
     *            SMLAN request store
     */
    public void offlineConfigurationProccessorStart(ActionList offlineRequests, ActionList smlanRequests) {
        // May run only once; a second call fails the precondition. The daemon thread does not keep
        // the JVM alive.
        Precondition.check(offlineActionList == null && smlanActionList == null, "Offline Processor");
        offlineActionList = offlineRequests;
        Thread processor = new Thread(new Listener(this, offlineRequests));
        processor.setName("Listener on Offline Storage's command");
        processor.setDaemon(true);
        processor.start();
        // SMLAN requests storage
        this.smlanActionList = smlanRequests;
    }

    /**
     * Execute request and generate response for it. Depending on marvel's buisy status
     * (online/offline), redirect request to offline request processor or send it back
     * 
     * @param request
     *            Modification request
     */
    private void processRequest(final ServerAction.ActionBase request) {
        boolean done = false;
        // process the request
        synchronized (marvels) {
            // process offline procedure processor
            XMLUtils.transformInto(request.getActionXml().getOwnerDocument(),
                    offlineConfigurationCommandsPath,
                    new ServerURIResolver("urn:amsd.com:mpmu:server:storage", marvels));
        }
        if (isMarvelLive(request.getMarvelId())) {
            Assertion.check(false, "Cache temporarily unavailable");
            
            // A failed result is stripped of its single Result element and moved from the offline
            // list to the SMLAN list with the forced flag set. It is not completed here.
            if (request.isResultSuccess()) {
                // mark done request done (successful complection)
                done = true;
            } else {
                // new complex request
                NodeList children = request.getActionXml().getElementsByTagNameNS(
                        "http://schemas.amsd.com/mpmu/smlan/logical", "Result");
                Assertion.check(children != null && children.getLength() == 1,
                        "Action response contain ONE result element");
                Element result = (Element)children.item(0);
                result.getParentNode().removeChild(result);
                offlineActionList.remove(request);
                request.SetForcedOn();
                smlanActionList.add(request);
             }
        } else {
            // pick up updates from request
            NodeList updates = request.getActionXml().getElementsByTagNameNS(
                    "http://schemas.amsd.com/mpmu/smlan/logical", "Updates");
            // Only the first Updates element is used, and it is removed from the request after
            // publishing.
            if (updates != null && updates.getLength() != 0) {
                Element updateContent = (Element)updates.item(0);
                // Publish the update to the world
                Server.updateManager().createNewUpdate(request.getServerAction().getUpdateSource(), false);
                // remove updates
                updateContent.getParentNode().removeChild(updateContent);
            }
            done = true;
        }
        // Completed only when the result succeeded or the marvel is not live. Requests handed to
        // the SMLAN list are left to it.
        if (done) {
            offlineActionList.complete(request);
        }
    }

    /**
     * For this marvel (marvelId) set its type
     * 
     * @param marvelId
     * @param marvelType
     *            supported by StoreSpecies
     */
    public void setMarvelType(String marvelId, String marvelType) {
        synchronized (marvels) {
            // Unknown ids are ignored, and marvelType is stored without checking.
            if (isMarvelExist(marvelId)) {
                Element Configuration = getConfiguration(marvels.getDocumentElement(), marvelId);
                Configuration.setAttribute(platformTypeAttributeName, marvelType);
            }
        }
    }

    /**
     * Return the type of this marvel
     * 
     * @param marvelId
     * @return marvel type or null
     */
    public String getMarvelType(String marvelId) {
        // Null means either an unknown marvel or a missing attribute.
        String marvelType = null;
        synchronized (marvels) {
            if (isMarvelExist(marvelId)) {
                Element Configuration = getConfiguration(marvels.getDocumentElement(), marvelId);
                if (Configuration.hasAttribute(platformTypeAttributeName)) {
                    marvelType = Configuration.getAttribute(platformTypeAttributeName);
                }
            }
        }
        return marvelType;
    }

    /**
     * @param marvelId
     * @return true if marvel state is ok
     */
    public boolean isMarvelStateOK(String marvelId) {
        // False for an unknown marvel, a missing attribute, or any value other than exactly "ok",
        // compared case-sensitively.
        boolean marvelState = false;
        synchronized (marvels) {
            if (isMarvelExist(marvelId)) {
                Element Configuration = getConfiguration(marvels.getDocumentElement(), marvelId);
                if (Configuration.hasAttribute(marvelStateAttributeName)) {
                    marvelState = Configuration.getAttribute(marvelStateAttributeName).equals(
                            marvelStateAttributeOKValue);
                }
            }
        }
        return marvelState;
    }

    private static class Listener extends EventsListener {
        private final Storage owner;

        public Listener(Storage enclosure, ActionList theEvents) {
            // Wakes on the list's action-added events and handles each one on the listener thread.
            super(theEvents.actionAdded());
            this.owner = enclosure;
        }

        public void onEvent(Object event) {
            // Every event must be a ServerAction.ActionBase; anything else fails the cast.
            owner.processRequest((ServerAction.ActionBase)event);
        }
    };
}

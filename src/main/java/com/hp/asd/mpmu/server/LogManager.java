/*
 * Collects the log entries that boxes push back as updates, files them into one XML log document
 * per Marvel and day, and answers GetLogs and GetLog actions from those documents. GetLogEntries
 * sends a request carrying the last entry number and time stamp remembered for the box in the
 * shared checkpoints document. The update listener appends each returned action group to the day
 * document chosen from its time stamp and then refreshes that box's checkpoint. LogDocuments
 * caches the day documents and writes changed ones back from a periodic task. Each write renames
 * the log and checkpoints files to backups first, so that loadDocuments can roll an interrupted
 * write back or finish it at the next start. The static checkpoints document is also the lock for
 * the cache, the checkpoints and the log files, and actions from the ActionList are handled by
 * processRequest on a daemon Listener thread.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.common.ActionList;
import com.hp.asd.mpmu.server.common.EventsListener;
import com.hp.asd.mpmu.server.utils.ServerURIResolver;
import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.mpmu.util.error.Precondition;
import com.hp.asd.mpmu.xml.IdentityMaintenance;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.SAXException;

public class LogManager {

    /**
     * Log Manager is a singleton
     */
    private static LogManager logManager = null;

    /**
     * Creates the single instance on first use. The method is synchronized so that two first
     * callers cannot build two managers, each of which would register its own update listener and
     * load the documents again.
     */
    static synchronized LogManager logManager() {
        if (logManager == null) {
            logManager = new LogManager();
        }
        return logManager;
    }

    /**
     * Cache and file store for the day documents. Its constructor loads or creates the checkpoints
     * document, which the listener and GetLogEntries later lock on.
     */
    private LogDocuments logDocuments = null;

    /**
     * Keys and file names keep only year, month and day, so every group stamped on the same day
     * lands in the same document and file.
     */
    private static final String dateFormat = "yyyy-MM-dd";

    /**
     * The file names are built in getLogFile from this and the next three constants:
     * "Checkpoints.log" and "Checkpoints.old.log" for the checkpoints, and "Logs.<key>.log" and
     * "Logs.<key>.old.log" for a day.
     */
    private static final String checkpointFilename = "Checkpoints";
    private static final String logFilename = "Logs";
    private static final String logFileext = "log";
    private static final String backupSuffix = "old";
    /**
     * Namespace given to the BoxCheckPoint elements that the update listener creates.
     */
    private static final String checkpointNamespaceURI = 
        "http://schemas.amsd.com/mpmu/server/log";
    /**
     * Attribute on each action group; getUpdatedDate reads its day to choose the document the
     * group is appended to.
     */
    private static final String logTimeStampAttributeName = "timeStamp";
    /**
     * This attribute and the next are copied from the update's log element onto the box
     * checkpoint, and GetLogEntries sends them back to the box as LastEntryNumber and
     * LastTimeStamp.
     */
    private static final String lastEntryNumberAttributeName = 
        "lastEntryNumber";
    private static final String lastTimeStampAttributeName = "lastTimeStamp";

    /**
     * Initial content of the checkpoints file.
     */
    private static final String checkpointsRoot = "<?xml version=\"1.0\" "
        + "encoding=\"UTF-8\" ?>"
        + "<Checkpoints xmlns=\"http://schemas.amsd.com/mpmu/server/log/"
        + "checkpoints\"             xmlns:xsi=\"http://www.w3.org/2001/"
        + "XMLSchema-instance\"             xsi:schemaLocation=\""
        + "http://schemas.amsd.com/mpmu/server/log/checkpoints "
        + "../data/Checkpoints.xsd\"             id=\"CHPS\"/>";

    /**
     * Template for each new day document: an empty root with a fixed id that action groups are
     * appended under.
     */
    private static final String logRoot = "<?xml version=\"1.0\" "
        + "encoding=\"UTF-8\" ?><lg:Log xmlns:lg=\"http://schemas.amsd.com/"
        + "mpmu/server/log\"     xmlns=\"http://schemas.amsd.com/mpmu/"
        + "marvel/general\"     xmlns:xsi=\"http://www.w3.org/2001/"
        + "XMLSchema-instance\"     xsi:schemaLocation=\"http://schemas.amsd."
        + "com/mpmu/server/log ../data/Log.xsd                          "
        + "http://schemas.amsd.com/mpmu/marvel/general ../data/Marvel.xsd\"     "
        + "id=\"LGES\"/>";

    /**
     * Parsed form of logRoot, built once. It is never handed out itself; getLogRootDocument
     * imports a copy into a fresh document, so groups appended to one day never show up in
     * another.
     */
    private static Document logRootDocument = null; 
    
    /**
     * Ten minutes in milliseconds (600000). A cached document left untouched this long is saved by
     * the periodic task if dirty, or dropped from the cache if clean.
     */
    private static final long expirationPeriod = 1000 * 60 * 10; 
    
    /**
     * IDs of the boxes whose GetLogEntries request is still in progress.
     */
    private Set sentLogActionIds = null;

    /**
     * Registered in the constructor for "log" updates from any source.
     */
    private UpdateListener updateListener = null;

    /**
     * Created, together with its consumer thread, on the first call to getActionList.
     */
    private ActionList actionList = null;

    /**
     * One BoxCheckPoint element per box, looked up with getElementById on the box id. It also
     * serves as the monitor for every change to the cache, the checkpoints and the log files.
     */
    private static Document checkpoints = null;

    private LogManager() {
        // The set is synchronized because GetLogEntries adds to it while the update callback and
        // logPollUnsuccessfull remove from it.
        sentLogActionIds = Collections.synchronizedSet(new HashSet());
        // Built before the listener is registered, so the checkpoints document exists before any
        // update can lock on it.
        logDocuments = new LogDocuments();
        updateListener = new UpdateListener() {

            // The update is an ElementUpdate whose parentElementID attribute names the box and
            // whose first child element is the box's log; the element children of that log are the
            // action groups.
            public void newUpdateArrived(UpdateEvent ue) {
                Precondition.check(ue != null, "Valid update event");
                Precondition.check(ue.update() != null, "Valid update");
                Precondition.check("ElementUpdate".equals(ue.update()
                                                            .getNodeName()), 
                                   "Known update");
                Precondition.check(ue.update().getFirstChild() instanceof
                                    Element, "Valid update");
                String boxId = ue.update().getAttribute("parentElementID");
                Server.log("Logs", "New update arrived from box '" + boxId
                    + "'", ue.update());
                Element logNode = (Element) ue.update().getFirstChild();
                                
                // We are interested in update coming from alive Marvels only.
                String marvelId = IDKnowledge.recallMarvelId(boxId);

                // Updates for a Marvel that is not alive are not stored, but they still clear the
                // box's in-progress mark at the end.
                if (Server.storage().isMarvelAlive(marvelId)) {

                    // The checkpoint edits and the appends happen under the same lock the periodic
                    // saver holds. A log file and the checkpoints file are therefore written as a
                    // matching pair.
                    synchronized (checkpoints) {
                        Element logCheckpoint =
                            checkpoints.getElementById(boxId);

                        // A missing log element drops the box's checkpoint, so the next
                        // GetLogEntries for that box sends neither LastEntryNumber nor
                        // LastTimeStamp.
                        if (null == logNode) { 
                            if (null != logCheckpoint) {
                                // remove checkpoint entry
                                Node parent = logCheckpoint.getParentNode();
                                parent.removeChild(logCheckpoint);
                            }
                        } else {
                            NodeList children = logNode.getChildNodes();

                            // An empty log element leaves both the documents and the checkpoint as
                            // they were.
                            if (children.getLength() != 0) {
                                for (int i = 0; i < children.getLength(); i++) {
    
                                    if (children.item(i) instanceof Element) {
                                        Element actionGroup =
                                            (Element) children.item(i);
    
                                        // getDocument(key) marks the day document dirty, and if
                                        // the day has no file yet it creates and saves an empty
                                        // one. For example, a group for Marvel M stamped on day D
                                        // goes into key "M.D" and file "Logs.M.D.log", which the
                                        // periodic task rewrites later.
                                        Document doc =
                                            logDocuments.getDocument(
                                                logDocuments.createKey(marvelId,
                                                                       getUpdatedDate(
                                                                           actionGroup)));
                                        // The document is locked after checkpoints, the same order
                                        // the periodic saver uses when it serializes the document.
                                        synchronized (doc) {
                                            // A deep import is needed because the group belongs to
                                            // the update's own document.
                                            doc.getDocumentElement()
                                               .appendChild(doc.importNode(
                                                                    actionGroup, 
                                                                    true));
                                        }
                                    }
                                }
                                // The first log from a box creates its checkpoint with an id
                                // attribute, so that getElementById finds it later.
                                if (null == logCheckpoint) {
                                logCheckpoint = 
                                    checkpoints.createElementNS(
                                        checkpointNamespaceURI,
                                        "BoxCheckPoint");
                                logCheckpoint.setAttribute("id", boxId);
                                checkpoints.getDocumentElement()
                                           .appendChild(logCheckpoint);
                                } 
                                // The box's new position is stored only after all of its groups
                                // have been appended to the day documents.
                                logCheckpoint.setAttribute(
                                    lastEntryNumberAttributeName,
                                    logNode.getAttribute(
                                        lastEntryNumberAttributeName));
                                logCheckpoint.setAttribute(
                                    lastTimeStampAttributeName, 
                                    logNode.getAttribute(
                                        lastTimeStampAttributeName));
                            }
                        }
                    }
                }
                // the box has answered, so further requests for it are allowed
                sentLogActionIds.remove(boxId); 
                Server.log("Logs", sentLogActionIds.toString() + 
                    " box(es) still in progress...");
            }
        };
        // Registration comes last, after every field the callback uses has been set.
        Server.updateManager()
              .addUpdateListener("*", "log", updateListener, false);
    }

    /**
     * A GetLogEntries is send only when
     *  - the Marvel of the specified box is live
     *  - no previous GetLogEntries request for the same box 
     *    is still in progress.
     * @param boxID box ID
     */
    public void GetLogEntries(String boxID) {

        // Only boxes whose Marvel the storage reports as live get a request. For any other box
        // nothing is sent and nothing is marked as in progress.
        if (Server.storage().isMarvelLive(IDKnowledge.recallMarvelId(boxID))) {
            String lastEntryNumber = null;
            String lastTimeStamp = null;

            Server.log("Logs", "Log for box '" + boxID 
                       + "' is about retrieving and "
                       + sentLogActionIds.toString() + " box(es) still in progress...");
            // add returns false when the box is already in the set, so a second call made while a
            // request is pending sends nothing. The mark is cleared when the box's update arrives,
            // or by logPollUnsuccessfull.
            if (sentLogActionIds.add(boxID)) {
                // Both attributes are read under the lock, so they come from the same checkpoint
                // state that the listener writes.
                synchronized (checkpoints) {
                    Element logCheckpoint =
                        checkpoints.getElementById(boxID);

                    if (null != logCheckpoint) {
                        lastEntryNumber =
                                logCheckpoint.getAttribute(lastEntryNumberAttributeName);
                        lastTimeStamp =
                                logCheckpoint.getAttribute(lastTimeStampAttributeName);
                    }
                }

                // A box with no checkpoint yet gets an array whose two slots are both null.
                Server.requestManager().sendAction(
                    ServerAction.createAction("GetLogEntries", boxID,
                         new ServerAction.Parameter[]{
                             (null == lastEntryNumber? null: 
                                    new ServerAction.Parameter(
                                        "LastEntryNumber",
                                        lastEntryNumber)),
                             (null == lastTimeStamp? null:
                                 new ServerAction.Parameter(
                                         "LastTimeStamp",
                                         lastTimeStamp))
                         }));
            }
        }
    }

    /**
     * Extract the time stamp information form element attribute and return a date.
     * @param actionGroup - element to be processed
     * @return date; the current one when the time stamp is missing or malformed, so the group
     *         goes to the log of the day it arrived
     */
    private Date getUpdatedDate(Element actionGroup) {
        Date date = extractDate(actionGroup, logTimeStampAttributeName);
        return null != date? date: new Date();
    }

    /**
     * DateFormat.parse(String) reads from the start of the text and may leave trailing text
     * unread, so a longer stamp that begins with a yyyy-MM-dd day gives that day at local
     * midnight. A missing or unreadable value ends in ParseException, and the method returns null.
     */
    private Date extractDate(Element node, String attName) {
        String sdate = node.getAttribute(attName);
        Date date = null;
        try {
            // A new formatter is made for each call because SimpleDateFormat is not thread-safe
            // and this method runs on both the update and action threads.
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);

            date = format.parse(sdate);
        } catch (ParseException ex) {
        }

        return date;
    }

    /**
     * When an GetLogEntries request fails a we allow a futher call 
     * to GetLogEntries for the same box. 
     * Clear control data for box.
     * @param boxId box ID
     */
    public void logPollUnsuccessfull(String boxId) {
        sentLogActionIds.remove(boxId);
    }

    /**
     * Delete all the logs for the Marvel expecified
     * @param marvelId
     */
    public void deleteLogs(String marvelId) {
        // All three removals happen under the lock, so the periodic task cannot write a cached day
        // document back between its removal from the cache and the deletion of its file.
        synchronized (checkpoints) {
            logDocuments.removeDocuments(marvelId);
            logDocuments.removeCheckpointRecords(marvelId);
            logDocuments.deleteLogFiles(marvelId);

            // The checkpoints file is rewritten directly, outside the backup scheme, so that the
            // removed records do not come back at the next load.
            logDocuments.saveDocument(LogDocuments.getCheckpointFile(), checkpoints);
        }
    }

    public ActionList getActionList() {
        // The first call creates the list and starts a daemon thread whose Listener passes each
        // added action to processRequest. Because the thread is a daemon, it does not keep the JVM
        // running.
        if (actionList == null) {
            actionList = new ActionList();

            Thread t = new Thread(new Listener(this, actionList));

            t.setName("Listener on Log Manager's command");
            t.setDaemon(true);
            t.start();
        }

        return actionList;
    }

    /**
     * Runs the action through LogManager.xslt and then completes it. GetLogs gets the Marvel's
     * known days as a parameter, GetLog gets one day document through a URI resolver, and any
     * other action gets the stylesheet alone.
     */
    private void processRequest(ServerAction.ActionBase ab) {
        // pre transformation
        // input parameter
        String marvelId = ab.getMarvelId();
        String actionName = ab.getActionName();

        Server.log("Logs", "Action '" + actionName + "' [" + marvelId + "]" 
                   + " (before)", ab.getActionXml());
        if (actionName.equals("GetLogs")) {
            String logDates = null;
            // getKeys returns null instead of an empty set when the Marvel has no logs; the check
            // below handles that.
            Set logKeys = logDocuments.getKeys(marvelId);
            Server.log("Logs", "Log Keys - '" + logKeys + "'");
            if (logKeys != null) {
                Iterator it = logKeys.iterator();

                while (it.hasNext()) {
                    // Days are joined with single spaces, so keys "M.d1" and "M.d2" give "d1 d2".
                    // They come from a HashSet, so the order is not sorted or fixed.
                    if (null == logDates) {
                        logDates = logDocuments.extractDate((String) it.next());
                    } else {
                        logDates =
                                logDates + " " + logDocuments.extractDate(
                                    (String) it.next());
                    }
                }
            }

            // parameter
            java.util.HashMap params = new java.util.HashMap();

            params.put("logDates", logDates);
            Server.log("Logs", "logDates - '" + logDates + "'");
            // transforamtion
            XMLUtils.transformInto(ab.getActionXml().getOwnerDocument(), 
                                   Server.getServerConfiguration()
                                         .mapDataPath("LogManager.xslt"), 
                                         params);
            Server.log("Logs", "Action '" + actionName + "' [" + marvelId + 
                "]" + " (after)", ab.getActionXml());
        } else if (actionName.equals("GetLog")) {
            // Reads the value attribute of the first LogDate element inside the first Input
            // element of the action.
            Element input = (Element) ab.getActionXml()
                                        .getElementsByTagNameNS(
                                            "http://schemas.amsd.com/mpmu/smlan/logical", "Input")
                                        .item(0);
            Element logDate = (Element) input.getElementsByTagNameNS(
                                            "http://schemas.amsd.com/mpmu/smlan/logical", "LogDate")
                                                .item(0);
            Date sDate = extractDate(logDate, "value");
            // A malformed day names no stored log, so it gets an empty one.
            String key = null == sDate? null: logDocuments.createKey(marvelId, sDate);

            // Holding checkpoints keeps the periodic saver from serializing this document while
            // the stylesheet reads it.
            synchronized (checkpoints) {
                // Passing false leaves the dirty flag as it was. For a day without a file it
                // returns a fresh empty document that is neither saved nor cached, so a read never
                // creates a file.
                Document doc = null == key? LogDocuments.getLogRootDocument():
                                             logDocuments.getDocument(key, false);

                // The document lock keeps the update listener from appending to the document
                // during the transform.
                synchronized (doc) {
                    // The stylesheet reaches the day document through the resolver under a fixed
                    // URN.
                    XMLUtils.transformInto(ab.getActionXml().getOwnerDocument(), 
                                           Server.getServerConfiguration().mapDataPath("LogManager.xslt"), 
                                           new ServerURIResolver(
                                               "urn:amsd.com:mpmu:server:log", 
                                               doc));
                }
            }
        } else {
            XMLUtils.transformInto(ab.getActionXml().getOwnerDocument(), 
                                   Server.getServerConfiguration().mapDataPath("LogManager.xslt"));
        }
        // The action is completed once, after whichever transform ran.
        actionList.complete(ab);
    }

    /**
     * Passes each event raised by the ActionList's action-added source to processRequest, cast to
     * ServerAction.ActionBase.
     */
    private static class Listener extends EventsListener {

        private final LogManager manager;

        public Listener(LogManager manager, ActionList actionList) {
            super(actionList.actionAdded());
            this.manager = manager;
        }

        public void onEvent(final Object event) {
            manager.processRequest((ServerAction.ActionBase) event);
        }
    }


    /**
     * Maps keys of the form "marvelId.day" to cached day documents, and maps each key to its file
     * in the log folder.
     */
    private static class LogDocuments {

        /**
         * Holds only documents that were read or written recently. Every access after construction
         * happens while checkpoints is locked.
         */
        private Map logDocumentsMap = null;

        private static String date2String(Date date) {
            SimpleDateFormat fmt = new SimpleDateFormat(LogManager.dateFormat);

            return fmt.format(date);
        }

        /**
         * For example, Marvel "M7" and a date on day D give the key "M7.D".
         */
        public static String createKey(String marvelID, Date d) {
            return marvelID + "." + date2String(d);
        }

        public static String extractMarvelId(String s) {
            // The key is split at its last dot, because the day part has no dots. So "a.b.D" gives
            // the Marvel id "a.b", and null or a string without a dot gives null.
            return null != s && s.lastIndexOf('.') != -1?
                     s.substring(0, s.lastIndexOf('.')): null;
        }

        public static String extractDate(String s) {
            return null != s && s.lastIndexOf('.') != -1?
                    s.substring(s.lastIndexOf('.') + 1): null;
        }

        private static File getLogFile(String key) {
            return getLogFile(key, false, false);
        }

        private static File getLogBackupFile(String key) {
            return getLogFile(key, false, true);
        }

        private static File getCheckpointFile() {
            return getLogFile(null, true, false);
        }

        private static File getCheckpointBackupFile() {
            return getLogFile(null, true, true);
        }
        
        /**
         * The key is ignored for the checkpoints file. For example, key "M7.D" with isBackup true
         * gives "Logs.M7.D.old.log", and isCheckpoints with isBackup gives "Checkpoints.old.log".
         */
        private static File getLogFile(String key, 
                                      boolean isCheckpoints, boolean isBackup) {
            return Server.getServerConfiguration().mapLogFile(
                (isCheckpoints? LogManager.checkpointFilename: 
                                (LogManager.logFilename + "." + key)) +
                "." + (isBackup? LogManager.backupSuffix + ".": "") +
                LogManager.logFileext);
        }

        private static boolean isLogFile(File f) {
            return isLogFile(f, false, false);
        }
        
        private static boolean isLogFile(File f, 
                boolean isCheckpoints, boolean isBackup) {
            return isLogFilename(f.getAbsoluteFile().getName(), 
                                 isCheckpoints, isBackup);
        }

        private static boolean isLogFilename(String s) {
            return isLogFilename(s, false, false);
        }

        private static boolean isLogFilename(String s, boolean isBackup) {
            return isLogFilename(s, false, isBackup);
        }

        /**
         * Checks only the prefix and the suffix. A backup name such as "Logs.K.old.log" also ends
         * in ".log", so it passes the non-backup test as well, while checkpoints files never start
         * with "Logs.".
         */
        private static boolean isLogFilename(String s, boolean isCheckpoints, boolean isBackup) {
            return s.startsWith(isCheckpoints? LogManager.checkpointFilename: 
                                   (LogManager.logFilename  + ".")) && 
                   s.endsWith((isBackup? "." + LogManager.backupSuffix: "") + 
                              "." + LogManager.logFileext); 
        }

        private static String extractKey(File f) {
            if (null == f) {
                return null;
            } else {
                String s = f.getAbsoluteFile().getName();

                // Strips "Logs." (5 characters) from the front and ".log" (4) from the end, plus
                // ".old" (4) for a backup. So "Logs.M7.D.old.log" and "Logs.M7.D.log" both give
                // "M7.D", and any non-log name gives null.
                return isLogFilename(s)?
                        s.substring(LogManager.logFilename.length() + 1,
                                    s.length() - 
                                      (isLogFilename(s, true)?
                                          1 + 
                                           LogManager.backupSuffix.length(): 
                                           0) - 
                                      (1 + 
                                        LogManager.logFileext.length())): 
                        null;
            }
        }

        public LogDocuments() {
            logDocumentsMap = new HashMap();
            // Recovery and loading of the checkpoints must finish before the task below can save
            // anything.
            loadDocuments();
            // periodically save expired dirty documents and drop expired clean ones
            Server.periodicTasks().addNewTask(
                new Runnable() {

                    public void run() {
                        synchronized (checkpoints) {
                            // Entries are copied to an array first, so removing map entries during
                            // the loop does not disturb iteration.
                            Map.Entry[] entries = 
                                (Map.Entry[]) logDocumentsMap.entrySet()
                                                             .toArray(
                                                                 new Map.Entry[0]);

                            for (int i = 0; i < entries.length; i++) {
                                DocumentInformation di =
                                    (DocumentInformation) entries[i].getValue();

                                // saveDocument also resets the access time when it cleans a
                                // document. An expired dirty document is therefore written now,
                                // stays cached, and is dropped only when it expires again while
                                // clean.
                                if (LogDocuments.isExpired(di.date())) {
                                    if (di.isDirty()) {
                                        Document doc = di.document();

                                        synchronized (doc) {
                                            saveDocument(
                                                    (String) entries[i].getKey(), 
                                                    doc);
                                        }
                                    } else {
                                        logDocumentsMap.remove(entries[i].getKey());
                                    }
                                }
                            }
                        }
                    }
                }, 10000, 100000, true);
        }

        private static boolean isExpired(Date d) {
            // For example, a document last touched 11 minutes ago gives 660000 >= 600000 and is
            // expired, while one touched 9 minutes ago is not.
            return new Date().getTime() - d.getTime() >= 
                LogManager.expirationPeriod;
        }

        private static String getCheckpointsRoot() {
            return LogManager.checkpointsRoot;
        }

        private static String getLogRoot() {
            return LogManager.logRoot;
        }

        /**
         * Parses the template only once. Every call then returns a new document holding an
         * imported copy of its root, so callers never share the cached template.
         */
        private static Document getLogRootDocument() {
            if (LogManager.logRootDocument == null) {
                try {
                    logRootDocument = Server.updateManager()
                                            .documentBuilder()
                                            .parse(new ByteArrayInputStream(getLogRoot().getBytes()), getCheckpointFile().getAbsolutePath());
                } catch (SAXException e) {
                    Server.dumpException(e, "LogDocuments.getLogRootDocument");
                } catch (IOException e) {
                    Server.dumpException(e, "LogDocuments.getLogRootDocument");
                }
            }
            {
                Document doc = Server.updateManager().documentBuilder().newDocument();

                new IdentityMaintenance(doc);
                doc.appendChild(doc.importNode(logRootDocument.getDocumentElement(), 
                                               true));
                return doc;
            }
        }

        /**
         * Returns null when the file cannot be read or parsed; the error is dumped and not thrown.
         */
        private static Document parseXMLFile(File f) {
            Document result = null;

            try {
                result = Server.updateManager()
                               .documentBuilder()
                               .parse(f);
            } catch (SAXException e) {
                Server.dumpException(e, "LogDocuments.parseXMLFile");
            } catch (IOException e) {
                Server.dumpException(e, "LogDocuments.parseXMLFile");
            }
            return result;
        }

        /**
         * Replaces the static checkpoints document only when the file parses, and reports whether
         * it did.
         */
        private static boolean loadCheckpoints() {
            Document doc = parseXMLFile(getCheckpointFile());

            if (null != doc) {
                checkpoints = doc;
                new IdentityMaintenance(checkpoints);
            } 
            return null != doc;
        }

        /**
         * First finishes any interrupted save, then loads the checkpoints or creates them from the
         * template.
         */
        private static void loadDocuments() {
            // try to recuperate from transaction failure
            try {
                // A leftover ".old.log" file means a save was interrupted. A log file that parses
                // is taken as fully written, so its backup is removed; an unparsable log file is
                // removed. endTransaction then drops the remaining backups or restores them.
                if (isEndTrasactionNeeded()) {
                    String key = findKeyInTransaction();

                    if (getLogFile(key).isFile()) {
                        if (null != parseXMLFile(getLogFile(key))) {
                            // Log file contains a valid XML
                            getLogBackupFile(key).delete();
                        } else {
                            getLogFile(key).delete();
                        }
                    }
                    endTransaction(key);
                }
            } catch (Exception ex) {
                // Give up
                Server.log("Unrecoverable log trasaction error.");
                // If recovery throws, for example because of two log backups or a checkpoints
                // backup with no log backup, both checkpoints files are deleted, so fresh
                // checkpoints are built below.
                getCheckpointFile().delete();
                getCheckpointBackupFile().delete();
            }

            // Fresh checkpoints from the template are used when the file is missing or does not
            // parse, and they are written out straight away.
            if (!getCheckpointFile().isFile() || !loadCheckpoints()) {
                try {
                    checkpoints = Server.updateManager().documentBuilder()
                                    .parse(new ByteArrayInputStream(getCheckpointsRoot().getBytes()),
                                           getCheckpointFile().getAbsolutePath());
                } catch (SAXException e) {
                    Server.dumpException(e, "LogDocuments.loadDocuments");
                } catch (IOException e) {
                    Server.dumpException(e, "LogDocuments.loadDocuments");
                }
                new IdentityMaintenance(checkpoints);
                if (!saveDocument(getCheckpointFile(), checkpoints)) {

                }
            }
        }

        /**
         * Save the document to the file as xml.
         * @return false if the file could not be written
         */
        private static boolean saveDocument(File f, Document doc) {
            boolean result = true;
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(f);
                // The document is written as UTF-8 bytes. If writing or closing fails after the
                // file was opened, the partial file is closed and deleted; if opening fails, no
                // file is created.
                fos.write(XMLUtils.xml2String(doc).getBytes(StandardCharsets.UTF_8));
                fos.close();
            } catch (FileNotFoundException ex) {
                result = false;
            } catch (IOException ex) {
                result = false;
                try {
                    fos.close();
                    f.delete();
                } catch (IOException ex2) {
                }
            }
            return result;
        }

        /**
         * Writes one day document and the checkpoints file as a pair. Both files are renamed to
         * their backups first, so a crash during the writes leaves backups that loadDocuments
         * finds at the next start and rolls back through endTransaction.
         */
        private void saveDocument(String s, Document doc) {
            File checkpointsFile = getCheckpointFile();
            File backupCheckpointsFile = getCheckpointBackupFile();
            File logFile = getLogFile(s);
            File backupLogFile = getLogBackupFile(s);
            boolean result = false;
            int attempt = 0;
            
            try { 
                // try to backup the files
                result = logFile.renameTo(backupLogFile);
                if (result) {
                    result = checkpointsFile.renameTo(backupCheckpointsFile);
                }
                if (result) {
                    result = saveDocument(logFile, doc);
                }
                if (result) {
                    result = saveDocument(checkpointsFile, checkpoints);
                }
                // A backup that cannot be deleted is still counted as a success and is left to
                // deleteOnExit.
                if (result) {
                    result = backupCheckpointsFile.delete();
                }
                if (!result) {
                    backupCheckpointsFile.deleteOnExit();
                    result = true; // assume succes
                }
                if (result) {
                    result = backupLogFile.delete();
                }
                if (!result) {
                    backupLogFile.deleteOnExit();
                    result = true;
                }
            } catch (Throwable th) {
                Server.dumpException(th, "LogDocuments.saveDocument");
                if (attempt == 0) {
                    checkpointsFile.delete();
                    logFile.deleteOnExit();
                    result = false;
                }
            }
            // On success the cached entry is marked clean and its access time is reset. Otherwise
            // any backups left behind are rolled back now by endTransaction.
            if (result) {
                ((DocumentInformation) logDocumentsMap.get(s)).clean();
            } else if (isEndTrasactionNeeded()) {
                endTransaction(s);
            }
        }

        /**
         * Check proper transaction behaviour.
         * A checkpoint backup file must come with a backup log file,
         * which gives the key in transaction.
         * @return true if a backup file exists
         */
        private static boolean isEndTrasactionNeeded() {
            // Any file in the log folder ending in ".old.log" counts, including the checkpoints
            // backup.
            File[] files = Server.getServerConfiguration()
                                 .getLogFolder().listFiles(
                                     new FileFilter() {
                                         public boolean accept(File f) {
                                             return f.isFile() && 
                                                    f.getAbsolutePath()
                                                     .endsWith(".old." + 
                                                               LogManager.logFileext);
                                         }
                                     });

            if (files.length == 0) {
                return false;
            } else {
                if (null == findKeyInTransaction() && 
                    getCheckpointBackupFile().isFile()) {
                    throw new IndexOutOfBoundsException(
                        "Transaction violation: " +
                        "checkpoint backup file exist w/o log backup file");
                }
                return true;
            }
        }

        /**
         * Only one log backup may exist at a time: saves of day documents run one by one under the
         * checkpoints lock, and each save removes its backup before the next. More than one backup
         * is reported as an exception.
         */
        private static String findKeyInTransaction() {
            File[] files = Server.getServerConfiguration()
                                 .getLogFolder().listFiles(
                                     new FileFilter() {
                                         public boolean accept(File f) {
                                             return f.isFile() && 
                                                    isLogFile(f, false, true);
                                         }
                                     });
            String key = null;

            if (files.length > 1) {
                throw new IndexOutOfBoundsException("Too many backup log files");
            }
            if (files.length == 1) {
                key = extractKey(files[0]);
            }
            return key;
        }

        /**
         * Ends an interrupted save for the key, looking the key up when none is given. If both the
         * log and the checkpoints files are present, the writes completed and the backups are
         * deleted. Otherwise the originals are put back: the partial log is deleted and both
         * backups are renamed to their original names.
         */
        private static void endTransaction(String key) {
            Precondition.check(isEndTrasactionNeeded(), 
                               "Invoke of endTransaction");
            if (null == key) {
                key = findKeyInTransaction();
            }
            if (null == key && getCheckpointBackupFile().isFile()) {
                throw new IndexOutOfBoundsException(
                    "Transaction violation: checkpoint backup file exist w/o log backup file");
            }
            if (null != key) {
                File checkpointsFile = getCheckpointFile();
                File backupCheckpointsFile = getCheckpointBackupFile();
                
                File logFile = getLogFile(key);
                File backupLogFile = getLogBackupFile(key);

                if (!getLogBackupFile(key).isFile()) {
                    throw new IllegalArgumentException("Backup file for '" + 
                        key + "' not found");
                }
                // For example, after a crash while the checkpoints file was being written, that
                // file was deleted, so this branch is not taken and both files are restored from
                // their backups.
                if (logFile.isFile() && checkpointsFile.isFile()) {
                    // If original log file was save already
                    // delete backups
                    try {
                        if (backupCheckpointsFile.isFile()) {
                            backupCheckpointsFile.delete();
                        }
                        backupLogFile.delete();
                    } catch (Throwable th) {
                        Server.dumpException(th, "LogDocuments.endTransaction");
                    }
                } else {
                    // Restore Original Files
                    try {
                        if (logFile.isFile()) {
                            logFile.delete();
                        }
                        if (backupCheckpointsFile.isFile()) {
                            backupCheckpointsFile.renameTo(checkpointsFile);
                        }
                        backupLogFile.renameTo(logFile);
                    } catch (Throwable th) {
                        Server.dumpException(th, "LogDocuments.endTransaction");
                    }
                }
            }
        }

        /**
         * Find or create log document for given name. 
         * The document will be marked as dirty. 
         * @param key - the key for document
         * @return Document
         */
        public Document getDocument(String key) {
            return getDocument(key, true);
        }

        /**
         * Callers that pass false here only read. A cached document keeps its dirty flag, and a
         * day with no file is not created.
         */
        public Document getDocument(String key, boolean marked) {
            return getDocument(key, true, marked);
        }

        /**
         * Find or create log document for given name. 
         * @param key key for document lookup. 
         * @param markedAsDirty if true the document is marked as dirty
         *        for further update; a document that does not 
         *        exist yet is then also saved and cached, 
         *        otherwise not. 
         * @return Document 
         */
        public Document getDocument(String key, 
                                    boolean create, boolean markedAsDirty) {
            Document doc = null;
            
            synchronized (checkpoints) {
                // touch refreshes the access time and ORs in the dirty flag, so reading a document
                // never clears changes that are waiting to be saved.
                if (logDocumentsMap.containsKey(key)) {
                    DocumentInformation di = 
                        (DocumentInformation) logDocumentsMap.get(key);
                    doc = di.document();
                    di.touch(markedAsDirty);
                } else {
                    // A day found on disk is parsed and cached with the given dirty flag, even for
                    // reads.
                    if (getLogFile(key).isFile()) {
                        try {
                            doc = Server.updateManager()
                                        .documentBuilder()
                                        .parse(getLogFile(key));
                        } catch (SAXException e) {
                            Server.dumpException(e, "LogDocuments.getDocument");
                        } catch (IOException e) {
                            Server.dumpException(e, "LogDocuments.getDocument");
                        }
                        // An unreadable file gives an empty log, as a day without a file does; a
                        // later save overwrites the file.
                        if (null == doc) {
                            // A file that cannot be read gives an empty log, just as a day without
                            // a file does, and a later save overwrites the file.
                            doc = getLogRootDocument();
                        }
                        new IdentityMaintenance(doc);
                        logDocumentsMap.put(key, new DocumentInformation(doc, 
                            markedAsDirty));
                    } else {
                        // A day with no file gets a fresh empty document. It is saved and cached
                        // only when marked dirty, so an append creates the day's file at once and
                        // a read leaves the folder unchanged.
                        doc = getLogRootDocument();
                        new IdentityMaintenance(doc);
                        if (markedAsDirty) {
                            if (!saveDocument(getLogFile(key), doc)) {
                           
                            }
                            logDocumentsMap.put(key, new DocumentInformation(doc, 
                                markedAsDirty));
                        }
                    }
                }
            }
            
            return doc;
        }

        /**
         * Delete all document for specified marvel id
         * from memory cache
         * @param marvelId the marverl id 
         */
        public void removeDocuments(final String marvelId) {
            synchronized (checkpoints) {
                String keys[] = (String[]) logDocumentsMap.keySet()
                                                             .toArray(
                                                                 new String[0]);

                for (int i = 0; i < keys.length; i++) {
                    if (marvelId.equals(LogDocuments.extractMarvelId(keys[i]))) {
                        logDocumentsMap.remove(keys[i]);
                    }
                }
            }
        }

        /** 
         * Delete all checkpoints for specified marvel id
         * @param marvelId the marvel id
         */
        public void removeCheckpointRecords(final String marvelId) {
            synchronized (checkpoints) {
                DocumentTraversal travel = (DocumentTraversal) checkpoints;
                NodeIterator iter =
                    travel.createNodeIterator(checkpoints.getDocumentElement(),
                                             NodeFilter.SHOW_ELEMENT,
                                             new NodeFilter() {

                    public short acceptNode(Node n) {
                        return (!n.getLocalName().equals("Checkpoints") && 
                                marvelId.equals(IDKnowledge.recallMarvelId(((Element) n).getAttribute("id")))? 
                                NodeFilter.FILTER_ACCEPT: 
                                NodeFilter.FILTER_SKIP);
                    }
                }, false);
                Element n = null;

                // A DOM NodeIterator stays usable when its current node is removed, so each match
                // can be removed as soon as it is reached.
                while ((n = (Element) iter.nextNode()) != null) {
                    Node parent = n.getParentNode();

                    parent.removeChild(n);
                }
                iter.detach();
            }
        }

        /**
         * Deletes every file whose key belongs to the Marvel, backups included, because extractKey
         * strips ".old" as well. The checkpoints files give a null key and are never matched.
         */
        public void deleteLogFiles(final String marvelId) {
            synchronized (checkpoints) {
                File[] logfiles = Server.getServerConfiguration().getLogFolder()
                                        .listFiles(
                                            new FileFilter() {
                                                public boolean accept(File f)

                                                    {
                                                        return marvelId.equals(LogDocuments.extractMarvelId(LogDocuments.extractKey(f)));
                                                    }
                                            });

                for (int i = 0; i < logfiles.length; i++) {
                    logfiles[i].delete();
                }
            }
        }

        /**
         * Find all keys with specified marvel id.
         * The retuned set will contains all keys 
         * with specified marvelId from 
         * the in memory cache documents
         * as well as from file cache.
         * @param marvelId specifies the marvelId parameter
         * @return a set of keys, or null if no keys are found. 
         */
        public Set getKeys(final String marvelId) {
            final Set keys = new HashSet();
            String key;
            
            synchronized (checkpoints) {
                for (Iterator it = logDocumentsMap.keySet().iterator(); 
                     it.hasNext();) {
                    key = (String) it.next();
                    if (marvelId.equals(extractMarvelId(key))) {
                        keys.add(key);
                    }
                }
    
                Server.getServerConfiguration().getLogFolder()
                      .listFiles(     new FileFilter() {
                              // The filter adds matching keys itself and always returns false, so
                              // listFiles serves only to walk the folder.
                              public boolean accept(File f) { 
                                  String key = LogDocuments.extractKey(f);
                                  if (marvelId.equals(LogDocuments.extractMarvelId(key))) {
                                      keys.add(key);
                                  }
                                  return false;
                              }
                            });
            }
            return keys.isEmpty()?    null:                     
            keys;
        }

        /**
         * Holds the last access time and dirty flag that the periodic saver uses to decide between
         * saving and dropping a document.
         */
        private static class DocumentInformation {

            private Document document = null;
            private Date lastAccessDate = null;
            private boolean isDirty = false;

            public DocumentInformation(Document doc, boolean dirty) {
                this.document = doc;
                this.lastAccessDate = new Date();
                isDirty = dirty;
            }

            public Document document() {
                return this.document;
            }

            public Date date() {
                return this.lastAccessDate;
            }

            /**
             * The flag is OR-ed in, so only clean() can reset a dirty document.
             */
            public void touch(boolean dirty) {
                this.lastAccessDate = new Date();
                isDirty |= dirty;
            }

            public boolean isDirty() {
                return isDirty;
            }

            /**
             * The access time is reset along with the flag, so a document that was just saved
             * stays cached for another full period.
             */
            public void clean() {
                this.lastAccessDate = new Date();
                this.isDirty = false;
            }
        }
    }

}

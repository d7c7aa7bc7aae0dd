/*
 * Runs a single-instance library that passes commands and their responses between its services
 * over shared queues, and decodes incoming alerts on a separate daemon thread. init builds the one
 * instance. Its constructor wires the network service, core service, response filter, response
 * service, response adapter and action waiter onto five static queues, then init loads the logging
 * and cache settings and starts the services before the instance's own thread. The main loop takes
 * finished commands from the ready queue and counts each one into its action in the shared action
 * table. When all of an action's commands have arrived, the loop hands the action to the response
 * adapter queue. Registered marvel ids are kept in a shared map of subscription states whose IP is
 * learned from alert control commands; the alert thread matches each decoded alert to a state by
 * IP, drops ids repeated within six seconds, then transforms and logs the alert.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.event.Event;
import com.hp.asd.mpmu.event.EventLogger;
import com.hp.asd.mpmu.event.EventManager;
import com.hp.asd.mpmu.event.Priority;
import com.hp.asd.mpmu.server.common.ActionList;
import com.hp.asd.mpmu.server.common.Alert;
import com.hp.asd.mpmu.server.common.AlertList;
import com.hp.asd.mpmu.server.common.ServerConfiguration;
import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.lib.RunnableObject;
import com.hp.asd.mpmu.server.smlanlib.utils.Log;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLDocument;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;
import com.hp.asd.mpmu.server.smlanlib.xml.XPathDocument;
import com.hp.asd.mpmu.server.smlanlib.xml.XSLTransformer;
import com.hp.asd.mpmu.util.Queue;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Owns the service objects of one running library and runs the loop that completes actions; the
 * instance is reached only through the static methods, which also hold the marvel and alert state
 * shared with the alert decoder thread.
 */
public class SMLANLibrary extends RunnableObject
{
    // --------------------------------------------------
    // Instance Data Members
    // --------------------------------------------------
    private static final Queue               m_inCSQueue          =  new Queue(); // Input Core Service Queue
    /**
     * Passed to both the network service in slot 0 and the response filter, linking the two.
     */
    private static final Queue               m_outNSQueue         =  new Queue(); // Output Network Service Queue
    /**
     * Passed to the core service and drained by run, which casts each entry to SimpleCommand.
     */
    private static final Queue               m_readyCmdQueue      =  new Queue(); // Queue for commands ready to be processed
    /**
     * Links the response filter to the response service; both receive it in the constructor.
     */
    private static final Queue               m_filteredNSQueue    =  new Queue(); // Queue for filtered Network Service responses
    /**
     * Receives each completed action array from run; the response adapter is constructed with it.
     */
    private static final Queue               m_responseAdapterQueue =  new Queue(); // Queue for completed actions

    /**
     * Has sixteen slots, but only slot 0 is filled in the constructor; the start and stop loops
     * walk the array until the first null slot.
     */
    private NetworkService[]                 m_arrayNS            =  new NetworkService[16];
    private CoreService                      m_cs                 =  null;        // Core Service
    private ActionWaiterService              m_aw                 =  null;       // ActionWaiterService
    /**
     * Maps an action handle to its Object[] action: slot 1 holds the processed-command count as an
     * Integer, and the commands sit from FIRST_CMD_INDEX on. Shared with the action waiter service
     * and guarded by locking on the map itself.
     */
    private HashMap                          m_actionTable        =  new HashMap();
    /**
     * Each of the three response arrays gets one element in the constructor; start and stop loop
     * over their full length.
     */
    private ResponseFilter[]                 m_arrayRFilter       =  null;
    private ResponseAdapter[]                m_arrayRAdapter      =  null;
    private ResponseService[]                m_arrayRService      =  null;

    // --------------------------------------------------
    // Static Data Members
    // --------------------------------------------------
    private static SMLANLibrary              m_lib                =  null;
    /**
     * Filled by the alert decoder thread only after getAlertList has been called.
     */
    private static final AlertList           m_alertList          =  new AlertList();

    // ----------- Constants ------------
    static final int                         FIRST_CMD_INDEX      =  2; // 1st index is for number of processed
                                                                         // commands; 0 is left empty
    private static final Queue               m_alertQueue         =  new Queue();
    /**
     * Maps marvel id to SubscriptionState. Every access locks the map, because run and the alert
     * thread read it without holding the class lock that the synchronized static methods take.
     */
    private static final HashMap             m_marvels            =  new HashMap();
    /**
     * Set only by getAlertList and never cleared; until then decoded alerts are only logged as
     * events.
     */
    private static boolean m_useAlertList                         =  false;


    // --------------------------------------------------
    // Constructors
    // --------------------------------------------------

    private SMLANLibrary(ActionList actionList, ServerConfiguration config,
            boolean passActionAndCmd2ResponseAdapter)
    {
        setProcessName("smlanlib");
        // Load config into read only cache...
        SMLANLIBConfig.setServerConfiguration(config);

        // Built before the core service and response filter because both are given this same
        // slot-0 instance.
        m_arrayNS[0]      =  new NetworkService(m_outNSQueue);
        m_cs              =  new CoreService(m_inCSQueue, m_readyCmdQueue, m_arrayNS[0]);
        m_arrayRFilter    =  new ResponseFilter[] {new ResponseFilter(m_outNSQueue, m_filteredNSQueue, m_cs, m_arrayNS[0])};
        m_arrayRAdapter   =  new ResponseAdapter[] {new ResponseAdapter(actionList, m_responseAdapterQueue)};
        m_arrayRService   =  new ResponseService[] {new ResponseService(m_filteredNSQueue, m_cs)};
        // Feeds the input core-service queue and shares the action table with run; the flag is
        // passed straight through from init.
        m_aw              =  new ActionWaiterService(actionList, m_actionTable, m_inCSQueue, passActionAndCmd2ResponseAdapter);
    }
    
    
    /**
     * Uses the default event log name and does not pass action and command to the response
     * adapter.
     */
    public static boolean init(ActionList actionList, ServerConfiguration config)
    {
        return init(actionList, config, false, "SMLANLib.events");
    }
    
    /**
     * Default value for logFileName = "SMLANLib.events"
     * 
     * @param actionList
     * @param config
     * @param passActionAndCmdToResponseAdapter
     * @param logFileName
     */
    public static boolean init(ActionList actionList, ServerConfiguration config,
            boolean passActionAndCmdToResponseAdapter, String logFileName)
    {
        Precondition.check(actionList != null, "Non-null actionList");
        Precondition.check(config != null, "Non-null serverConfiguration");

        // A second init while an instance exists fails and leaves the running instance untouched.
        if(m_lib != null)
        {
            return false;
        }

        m_lib = new SMLANLibrary(actionList, config, passActionAndCmdToResponseAdapter);

        // initLog runs first so the cache and alert flags are set before any service starts; the
        // && skips start when the configuration file cannot be read.
        if(!(m_lib.initLog(logFileName) && m_lib.start()))
        {
            // Clearing the singleton lets a later init build a fresh instance.
            m_lib = null;
            return false;
        }

        return true;
    }


    /**
     * Opens the error log, reads the XML server configuration and applies its event-log priority,
     * internal cache and alert-response settings; returns false when that file cannot be loaded,
     * otherwise true.
     */
    private boolean initLog(String defaultLogFile)
    {
        // open log
        Log.openLog(SMLANLIBConfig.getServerConfiguration().mapLogPath("SMLANLib.errors.log"));

        XPathDocument xpath = new XPathDocument();
        if(!xpath.createFromFile(SMLANLIBConfig.getServerConfiguration().mapDataPath(SMLANLIBConfig.getXMLServerConfigurationFileName())))
            return false;

        xpath.addNamespace("sc", SMLANLIBConfig.m_serverConfigurationURI);

        // log
        String priority = xpath.getValueJaxen("/sc:ServerConfiguration/sc:SMLANLibrary/sc:EventLogger/sc:Priority/@value");
        // Subscribes a file event logger at the configured priority, listening on its own thread.
        EventManager.getEventManagerInstance().getNewEventSubscription().startListeningInSeparateThread(
            EventLogger.createEventLogger(SMLANLIBConfig.getServerConfiguration().mapLogPath(defaultLogFile),
                Priority.get(priority)));

        // cache
        SimpleCommand.m_isCacheble = "true".equals(xpath.getValueJaxen("/sc:ServerConfiguration/sc:SMLANLibrary/sc:Cache/sc:Internal/@value"));
        // alert responses
        ResponseFilter.m_AlertResponseDisable = "true".equals(xpath.getValueJaxen("/sc:ServerConfiguration/sc:SMLANLibrary/sc:Alerts/sc:ResponseDisable/@value"));
        
        // Both flags above are true only for the exact text true, so a missing attribute reads as
        // off. These events record the version and the cache setting in effect.
        EventLib.collectVersionEvent();
        EventLib.collectInformationEvent("message", "InternalCache: " + (SimpleCommand.m_isCacheble ? "on" : "off"));
        return true;
    }

    
//   Main thread loop
    // --------------------------------------------------
    // Start
    // --------------------------------------------------
    public void run()
    {
        // run returns at once when checkThread from RunnableObject fails.
        if(!checkThread())
            return;
        
        Thread.currentThread().setName(getProcessName());
        Object[] action =  null;
        // Started once per run. The decoder is a daemon that loops forever, and _stop does not
        // touch it.
        createAlertDecoderThread();
        EventLib.collectProccesEvent("process.start", EventLib.createSource("smlanlib"),
                getProcessName());

        // m_stopThreadFlag comes from RunnableObject; the services are stopped only after this
        // loop ends.
        while(!m_stopThreadFlag)
        {
            // Here is commands
            SimpleCommand command = (SimpleCommand)m_readyCmdQueue.dequeue();
            // A null from dequeue is skipped and the loop polls again.
            if(command != null)
            {
                if(command instanceof AlertControlCommand)
                {
                    // Runs before the action lookup, so the marvel's IP is recorded even when no
                    // action is waiting for this command.
                    updateMarvelSubscriptionState((AlertControlCommand)command);
                }
                
                synchronized (m_actionTable)
                {
                    action = (Object[])m_actionTable.get(command.getActionHandle());
                }
                // A command whose handle is not in the table is dropped, for example after its
                // action has already been removed.
                if(action == null)
                    continue;

                // Merge this command
                // 2nd int of Object[] is counter
                int counter = ((Integer)action[1]).intValue();
                // The action completes when the count equals the array length. With three commands
                // at indexes 2, 3 and 4 the length is 5, so the count reaches 5 on the third merge
                // only if it started at FIRST_CMD_INDEX.
                counter++;
                action[1] = new Integer(counter);
                // If this is the last command close Action
                if(((Integer)action[1]).intValue() == action.length)
                {
                    // action is complete
                    for(int i = FIRST_CMD_INDEX; i < action.length; i++)
                    {
                        ((SimpleCommand)action[i]).printStatus();
                    }
                    // The table lock is released between the lookup above and this removal.
                    synchronized (m_actionTable)
                    {
                        m_actionTable.remove(command.getActionHandle()); //remove this action from table waiting for responses
                    }
                    // The whole array, counter and commands included, goes to the response adapter
                    // queue.
                    m_responseAdapterQueue.enqueue(action); //add complited action to queue
                }
            }

        }
        // Stops the services this instance started once the stop flag ends the loop.
        _stop();
        EventLib.collectProccesEvent("process.stop", EventLib.createSource("smlanlib"),
                getProcessName());
    }



    /**
     * Fails if this thread is already running or network service 0 cannot be initialised; only
     * slot 0 is initialised here.
     */
    private boolean _init()
    {
        // Check
        if(isAlive())
            return false;
        // Initialize Network Services
        if(!m_arrayNS[0].init(null))
            return false;


        return true;
    }


    /**
     * DataTransformer, the core service and the action waiter must all start, or everything is
     * stopped. Then the response services, filters, adapters and network services are started;
     * each of these loops stops at its first failure without failing start. The own thread starts
     * last.
     */
    public boolean start()
    {
        if(!_init())
            return false;
        //Start all singletons
        if(   !(
             DataTransformer.init()
               && m_cs.start()
               && m_aw.start()
                ))
        {
            // _stop calls stop on each service object, including ones that were never started.
            _stop();
            return false;
        }

        // Run others when initialized
        for(int i = 0; i < m_arrayRService.length; i++)
        {
            if(!m_arrayRService[i].start()) break;
        }

        for(int i = 0; i < m_arrayRFilter.length; i++)
        {
            if(!m_arrayRFilter[i].start()) break;
        }

        for(int i = 0; i < m_arrayRAdapter.length; i++)
        {
            if(!m_arrayRAdapter[i].start()) break;
        }

        // Stops at the first empty slot, which after construction is slot 1.
        for(int i = 0; i < m_arrayNS.length; i++)
        {
            if(m_arrayNS[i] == null || !m_arrayNS[i].start()) break;
        }

        // Start as last
        if(!super.start() || !isAlive())
        {
            // A thread that is not alive right after starting also counts as a failure.
            _stop();
            return false;
        }

        return true;
    }


    /**
     * Stops the core service, the action waiter, the network services, the response services, the
     * filters and the adapters, in that order; the network and response-service loops end at the
     * first null slot.
     */
    private void _stop()
    {
        m_cs.stop();

        m_aw.stop();

        for(int i = 0; i < m_arrayNS.length; i++)
        {
            if(m_arrayNS[i] == null) break;
            m_arrayNS[i].stop();
        }

        for(int i = 0; i < m_arrayRService.length; i++)
        {
            if(m_arrayRService[i] == null) break;
            m_arrayRService[i].stop();
        }

        for(int i = 0; i < m_arrayRFilter.length; i++)
        {
            m_arrayRFilter[i].stop();
        }

        for(int i = 0; i < m_arrayRAdapter.length; i++)
        {
            m_arrayRAdapter[i].stop();
        }
    }



    /**
     * Creates an empty subscription state for a new id. The id must translate to an IP, but that
     * IP is not stored here, so alerts match only after an alert control command records the
     * address. Registering an id again keeps its existing state.
     */
    public static synchronized void registerMarvel(String marvelId)
    {
        Precondition.check(marvelId != null, "Non-null marvelIs");
        Precondition.check(m_lib != null, "Non-null m_lib");
        Precondition.check(m_alertList != null, "Non-null m_alertList");

        String marvelIp = SMLANLIBConfig.getServerConfiguration().getAddressTranslationService().translateMarvelId(marvelId);
        Assertion.check(marvelIp != null, "Non-null marvelIp");

        SubscriptionState state = null;
        synchronized (m_marvels)
        {
            state = (SubscriptionState) m_marvels.get(marvelId);
        }
        if(state == null)
        {
            // The map lock is released between the lookup and the put; the class lock held by this
            // method keeps register and unregister from interleaving here.
            synchronized(m_marvels)
            {
                m_marvels.put(marvelId, new SubscriptionState(marvelId));
            }
        }
    }

    /**
     * @param marvelId is server Id
     */
    public static synchronized void unregisterMarvel(String marvelId)
    {
        Precondition.check(marvelId != null, "Non-null marvelId");
        Precondition.check(m_lib != null, "Non-null m_lib");

        SubscriptionState state = null;
        synchronized (m_marvels)
        {
            state = (SubscriptionState) m_marvels.get(marvelId);
        }

        // Unregistering an unknown id fails this assertion instead of being ignored.
        Assertion.check(state != null && state.marvelId.equals(marvelId), "Invalid marvelId");

        synchronized(m_marvels)
        {
            m_marvels.remove(marvelId);
        }
    }

    /**
     * The first call switches on collection of decoded alerts; alerts decoded before that are not
     * in the list.
     */
    public static synchronized AlertList getAlertList()
    {
        m_useAlertList = true;
        return m_alertList;
    }


    /**
     * Reads the single MarvelRef in the command's XML. A registered id gets the command's
     * destination IP when the command succeeded or was already subscribed; unregistered ids are
     * ignored.
     */
    private static void updateMarvelSubscriptionState(AlertControlCommand command)
    {
        NodeList list = command.getCmdXMLDocument().getElementsByTagName("MarvelRef");
        Assertion.check(list.getLength() == 1, "Only one MarvelRef in action XML");

        String marvelId = ((Element)list.item(0)).getAttribute("marvelId");
        Assertion.check(!"".equals(marvelId), "Valid marvelId from MarvelRef");

        SubscriptionState state = null;
        synchronized (m_marvels)
        {
            state = (SubscriptionState) m_marvels.get(marvelId);
        }
        if(null != state)
        {
            synchronized(state)
            {
                Assertion.check(null != command.m_destIP, "Valid destination IP");
                // A false first argument leaves any earlier IP in place, so a failed subscription
                // does not lose a known address.
                state.update(command.isAlreadySubcribed() || command.goodStatus(), command.m_destIP);
            }
        }
    }


    /**
     * Loads the XSD-based decoder and the XSLT spec once, then starts a thread that reuses them
     * and one XMLDocument for every alert; only that thread uses them.
     */
    private static void createAlertDecoderThread()
    {
        // prepare XMLTransformator
        final XMLTransformer xml = new XMLTransformer();
        Assertion.check(xml.load(SMLANLIBConfig.getXSDSpecFilePath()), "XSDSpecFile");
        final XSLTransformer xslt = new XSLTransformer();
        Assertion.check(xslt.load(SMLANLIBConfig.getXSLTSpecFilePath()), "XSLTSpecFile");
        xslt.setURIResolver(SMLANLIBConfig.createURIResolver());

        final XMLDocument xmlDoc = new XMLDocument();

        // create alert decoder
        Thread alertDecoder = new Thread(new Runnable()
        {
            // Each queue entry is an Object[]: slot 0 is the BinaryResponse, slot 1 the decode
            // code and slot 3 the decimal id used for duplicate checks; slot 2 is not read here.
            @Override
            public void run()
            {
                Object[] responce = null;
                BinaryResponse transportResponce = null;
                String code = null;
                String alertXML = null;
                String matchedMarvelId = null;

                SubscriptionState[] subStates = null;
                long serverId;
                boolean dup = false;
                Document xslResult = null;
                StringBuffer errors = null;
                Event event = null;
                String timeStamp;
                String uniqueTag;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                Thread.currentThread().setName("AlertDecoder");
                EventLib.collectProccesEvent("process.start", EventLib.createSource("smlanlib"),
                        Thread.currentThread().getName());

                while(true)
                {

                    responce = (Object[]) m_alertQueue.dequeue();
                    if (responce == null) continue;

                    transportResponce = (BinaryResponse) responce[0];
                    code = (String) responce[1];

                    // prepare Auto Decoder
                    transportResponce.setAltXmlTransformer(xml);
                    // Clears the decoder state left from the previous alert before each decode.
                    xml.clearAutoDecoder();

                    // decode
                    alertXML = transportResponce.genXMLResponseByCode(code);

                    // A null result means the datagram could not be decoded for this code; it is
                    // then logged as illegal_format with the decoder's output.
                    if(null != alertXML)
                    {
                        //match source of Alert with Marvel
                        subStates = null;
                        synchronized (m_marvels)
                        {
                            // Copying the states into an array lets the loop run without holding
                            // the map lock.
                            subStates = (SubscriptionState[])m_marvels.values().toArray(new SubscriptionState[0]);
                        }
                        matchedMarvelId = null;
                        dup = false;

                        for(int i = 0; i < subStates.length; i++)
                        {
                            synchronized (subStates[i])
                            {
                                // Only states that have learned an IP can match. The first IP
                                // match ends the search, whether its id is new or a duplicate.
                                if(subStates[i].marvelIp != null &&
                                        transportResponce.getIpAddress().compareTo(subStates[i].marvelIp) == 0)
                                {
                                    // check id
                                    serverId = Long.parseLong((String)responce[3]);
                                    // check4new records the id and returns false when the same id
                                    // is still within its six-second window.
                                    dup = !subStates[i].check4new(serverId);

                                    if(!dup)
                                    {
                                        matchedMarvelId = subStates[i].marvelId;
                                    }
                                    break;
                                }
                            }
                        }

                        // Unmatched alerts are either duplicates or come from an IP that no
                        // registered state holds.
                        if(matchedMarvelId != null)
                        {
                            // set attributes, marvelId, uniqueTag, timeStamp
                            Document doc = xmlDoc.createDocument(alertXML);
                            timeStamp = sdf.format(new Date(transportResponce.m_timeStamp));
                            // uniqueTag is the compact timestamp followed directly by the id, so
                            // the same id at a different millisecond gives a different tag.
                            uniqueTag = sdf2.format(new Date(transportResponce.m_timeStamp)) + ((String)responce[3]);

                            doc.getDocumentElement().setAttribute("marvelId", matchedMarvelId);
                            doc.getDocumentElement().setAttribute("timeStamp", timeStamp);
                            doc.getDocumentElement().setAttribute("uniqueTag", uniqueTag);

                            // A null transform result is treated as an illegal alert and logged
                            // with the XSLT errors.
                            xslResult = xslt.transformDoc2Doc(doc);
                            if(null != xslResult)
                            {
                                event = EventLib.createRequestEvent(
                                    "alert",
                                    "smlanlib",
                                    alertXML,
                                    transportResponce.getIpAddress(),
                                    transportResponce.getBinaryDataAsHex());

                                event.setAttribute("event", EventLib.createData(xslResult));

                                // log event
                                EventLib.collect(event);

                                // Only alerts that transformed successfully reach the alert list.
                                if(m_useAlertList)
                                    m_alertList.add(new MarvelAlert(xslResult.getDocumentElement()));
                            }
                            else
                            {
                                // log alert
                                errors = new StringBuffer();
                                xslt.getErrorsStringBuffer(errors);

                                event = EventLib.createRequestEvent(
                                    "alert.illegal",
                                    "smlanlib",
                                    alertXML,
                                    transportResponce.getIpAddress(),
                                    transportResponce.getBinaryDataAsHex());
                                event.setPriority(Priority.PRIORITY_WARNING);
                                event.setAttribute("message", errors.toString());
                                // log event
                                EventLib.collect(event);
                            }

                        }
                        else
                        {
                            if(dup)
                                event = EventLib.createRequestEvent("alert.duplicated", "smlanlib",
                                    alertXML, transportResponce.getIpAddress(),
                                    transportResponce.getBinaryDataAsHex());
                            else
                                event = EventLib.createRequestEvent("alert.unexpected", "smlanlib",
                                    alertXML, transportResponce.getIpAddress(),
                                    transportResponce.getBinaryDataAsHex());
                            event.setPriority(Priority.PRIORITY_WARNING);
                            // log event
                            EventLib.collect(event);
                        }// if matchedMarvelId != null
                    }
                    else
                    {
                        // log event
                        event = EventLib.createEvent("alert.illegal_format", "smlanlib", Priority.PRIORITY_WARNING);
                        event.setAttribute("pmuAddress", transportResponce.getIpAddress());
                        event.setAttribute("datagram", transportResponce.getBinaryDataAsHex());
                        event.setAttribute("message", xml.getDecodedXml());
                        EventLib.collect(event);
                    }
                }// while
            }
        });

        // As a daemon it does not keep the JVM alive, and nothing else stops its endless loop.
        alertDecoder.setDaemon(true);
        alertDecoder.start();
    }

    /**
     * Package-private so other classes of this package can enqueue alerts for the decoder thread.
     */
    static Queue getAlertQueue()
    {
        return m_alertQueue;
    }

    /**
     * Wraps the transformed alert's root element for the shared AlertList.
     */
    private static class MarvelAlert implements Alert
    {
        private Element m_element;

        MarvelAlert(Element element)
        {
            m_element = element;
        }

        @Override
        public Element getAlertXml()
        {
            return m_element;
        }
    }



    /**
     * Holds, per marvel id, the learned IP and a six-second window of recent alert ids used to
     * drop repeated alerts; the callers in this class lock the object before update and check4new.
     */
    private static class SubscriptionState
    {
        String marvelId;
        String marvelIp = null;
        /**
         * entryMap maps each id to its expiry time and keeps the ids sorted; entryList holds the
         * same ids in insertion order, so its head expires first.
         */
        TreeMap entryMap = new TreeMap();
        LinkedList entryList = new LinkedList();

        SubscriptionState(String marvelId)
        {
            this.marvelId = marvelId;
        }

        void update(boolean subsribed, String ip)
        {
            if(subsribed)
            {
                marvelIp = ip;
            }
        }

        /**
         * Drops expired ids from the head of the list and stops at the first one still live.
         * Expiry is insertion time plus 6000 ms, so the ids after that one are live too.
         */
        private void up2date()
        {
            long now = System.currentTimeMillis();
            Long head;
            Long time;
            while(entryList.size() != 0)
            {
                head = (Long) entryList.removeFirst();
                time = (Long) entryMap.get(head);
                // A head with no map entry is put back and ends the pruning, as is an unexpired
                // head.
                if(time == null || time >= now)
                {
                    entryList.addFirst(head);
                    break;
                }
                entryMap.remove(head);
            }
        }

        private void insertNewId(Long id)
        {
            entryList.addLast(id);
            // Each id stays in the window for 6000 ms after insertion.
            entryMap.put(id, new Long(System.currentTimeMillis() + 6000));
        }

        /**
         * @param rawId
         * @return true if this identifier wasn't in list
         */
        boolean check4new(long rawId)
        {
            // Suppose the stored ids are 10, 11 and 13. Then 14 is new and appended, 11 is a
            // duplicate, and 12 is new and added. An id of 5 is below the smallest, so the window
            // is cleared and 5 starts a new window.
            up2date();
            Long id = new Long(rawId);
            synchronized (this)
            {
                if(entryList.size() == 0)
                {
                    insertNewId(id);
                    return true;
                }
                if(rawId > ((Long) entryMap.lastKey()).longValue())
                {
                    //insert at the end
                    insertNewId(id);
                    return true;
                }
                // An id lower than every stored one clears the window, so ids above it are no
                // longer treated as seen.
                if(rawId < ((Long) entryMap.firstKey()).longValue())
                {
                    entryList.clear();
                    entryMap.clear();
                    insertNewId(id);
                    return true;
                }
                if(entryMap.get(id) != null)
                    return false;
                else
                {
                    insertNewId(id);
                    return true;
                }
            }
        }
    }
}

package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.ServerAction.ActionBase;
import com.hp.asd.mpmu.server.ServerAction.Parameter;
import com.hp.asd.mpmu.server.common.ActionList;
import com.hp.asd.mpmu.server.common.Alert;
import com.hp.asd.mpmu.server.common.AlertList;
import com.hp.asd.mpmu.server.common.EventsListener;
import com.hp.asd.mpmu.server.smlanlib.SMLANLibrary;
import com.hp.asd.mpmu.server.utils.XPathTaskExecution;
import com.hp.asd.mpmu.server.utils.XPathTaskFactory;
import com.hp.asd.mpmu.util.error.Assertion;

/**
 * <p>
 * Request manager is intended to route requests between clients and services (
 * {@link LogManager}, {@link Storage} or {@link SMLANLibrary }).
 * RequestManager
 * suports update requests from {@link RequestListener} clients.
 * The typical use of sending request to Marvel management
 * unit is following:
 * 
 * <ul>
 * <li> Client Object (which implements {@link RequestListener} interface)
 * calls
 * a method in RequestManager to get specific information about an agent.
 * <li> RequestManager creates the correspondent to the request
 * {@link ServerAction}
 * , fills all necessary parameters and insert it into correspondent queue -
 * to {@link LogManager} queue,{@link Storage} queue or {@link SMLANLibrary }.
 * queue.
 * <li> The service executes a request and sends {@link Action} object back to
 * Request manager. Request manager extracts an initial {@link ServerAction}
 * object from a response and lets
 * {@code ServerAction.processResponse()} handle it.
 * </ul>
 * In the architecture Request manager plays a role of dispetcher for SMLAN
 * library which supports asyncronous processing - in a different thread and
 * offline topology processor which was created to supply offline clients with
 * topology information.
 * </p>
 */
public class RequestManager {

    /**
     * Singleton obejct.
     */
    private static RequestManager requestManager = null;

    /**
     * RequestManager provide support for asynchronous model of Actions
     * processing.
     * ActionList object is used to support this mechanism - requests are stored
     * in the ActionList and SMLAN library set result to
     * the same ActionList object to notify RequestMaager about completition
     * request. ServerAction object has the same complition mechanism for
     * ClientByMarvel object as ActionList has for RequestManager object.
     */
    private ActionList smlanActionList = null;

    /**
     * RequestManager support offline views of Marvel systems information -
     * offline topology, environment and so on. A request from a Marvel client
     * to information about a Marvel system can gets replied even when Marvel
     * software is not run on the target Marvel system, i.e. system is not
     * live.
     */
    private ActionList offlineActionList = null;

    /**
     * Returns the singleton object, creating it on first use.
     */
    static synchronized RequestManager requestManager() {
        // The constructor starts threads and calls Server.storage() and Server.logManager(), so
        // those must be usable before the first call. Synchronization ensures that only one
        // instance, and one set of listener threads, is ever created.
        if (null == requestManager) requestManager = new RequestManager();

        return requestManager;
    }

    /**
     * Initialization of RequestManager singleton object.
     */
    private RequestManager() {
        smlanActionList = new ActionList();
        // The listener on the live queue is started before SMLANLibrary.init receives the same
        // ActionList. From then on, every completion the library signals already has a thread
        // waiting to route it back through processResponse.
        Thread thread = new Thread(new Listener(this, smlanActionList));
        thread.setName("Listener on SMLAN Library's response");
        // All four listener threads are daemons, so none of them keeps the JVM alive on its own;
        // nothing in this class stops or joins them.
        thread.setDaemon(true);
        thread.start();
        // If init reports false, Assertion.check fails the construction, and the offline processor
        // and the remaining listeners are never started.
        Assertion.check(SMLANLibrary.init(smlanActionList, Server.getServerConfiguration()), "SMLAN Library must be started.");
        offlineActionList = new ActionList();
        thread = new Thread(new Listener(this, offlineActionList));
        thread.setName("Listener on Offline Storage's response");
        thread.setDaemon(true);
        thread.start();
        // The offline processor receives both queues, so it can only run once the live queue
        // exists and SMLAN init has succeeded. Its own listener is started just before it, so its
        // completions are consumed from the start.
        Server.storage().offlineConfigurationProccessorStart(offlineActionList, smlanActionList);

        // Log actions complete on the log manager's own list, not on either queue held here. This
        // third listener is what returns getLogs and getLog responses.
        thread = new Thread(new Listener(this, Server.logManager().getActionList()));
        thread.setName("Listener on Log Manager's response");
        thread.setDaemon(true);
        thread.start();
        thread = new Thread(new AlertsListener(this, SMLANLibrary.getAlertList()));
        thread.setName("Alerts Listener");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The id is first mapped through IDKnowledge.recallMarvelId, so callers may pass an agent id
     * rather than the Marvel id itself.
     */
    private static boolean isMarvelLive(String clientByMarvel) {
        return Server.storage().isMarvelLive(IDKnowledge.recallMarvelId(clientByMarvel));
    }

    /**
     * The route is decided on every call and never cached. Actions for a system that has become
     * live go to the SMLAN queue from the next call on; actions for a system that is not live go
     * to the offline queue.
     */
    private ActionList getActionList(String marvelId) {
        return isMarvelLive(marvelId) ? smlanActionList : offlineActionList;
    }
    
    /**
     * Putting the requested action into the corresponded queue. 
     */
    void sendAction(ServerAction action) {
        // The queue is chosen from the Marvel id carried by the action, not from anything the
        // caller passes.
        ActionList receiver = getActionList(action.getAction().getMarvelId());
        // The step is recorded before the action enters the queue, so it always comes before the
        // "Action received." step that a listener thread adds.
        action.getAction().AddProcessingStep( "Action (practically) sended." );
        receiver.add(action.getAction());
    }
 
    /**
     * Putting the requested action into the corresponded queue only if it wasn't posted there before. 
     */
    void sendActionIfNotExist(ServerAction action) {
        ActionList receiver = getActionList(action.getAction().getMarvelId());
        // An action already present in the chosen queue is dropped without adding a processing
        // step. The check runs against the same queue the action would have been added to.
        if (!receiver.isExist(action)) {
            action.getAction().AddProcessingStep( "Action (practically) sended." );
            receiver.add(action.getAction());
        }
    }
    
    static void sendAction(final String action, String clientByMarvel) {
        sendAction(action, clientByMarvel, null);
    }
    
    /**
     * Posts an action by name for the system behind clientByMarvel. Three names are handled here
     * rather than by ServerAction. The two "GetAll..." names fan out into one action per box found
     * in that system's configuration, and "GetLogEntries" is passed straight to the log manager.
     * Any other name becomes a single action, with clientByMarvel as its agent id. previousAction
     * may be null; it is passed unchanged to every action created.
     */
    @SuppressWarnings("serial")
    static void sendAction(final String action, String clientByMarvel,
            final ServerAction previousAction) {
        // The Marvel id is only needed for the box queries; the other branches pass clientByMarvel
        // on unchanged.
        String marvelId = IDKnowledge.recallMarvelId(clientByMarvel);

        // A null action throws NullPointerException here.
        if (action.equals("GetAllBoxConfigurations")) {
            // Each XPathTaskExecution is run on the calling thread. The factory receives the id of
            // each selected element, and its task posts one request for that id. System boxes are
            // requested first, then IO boxes, then combo boxes, and each kind uses its own action
            // name.
            new XPathTaskExecution(marvelId,
                    "/mv:Marvel/mv:Racks/mv:Rack/mv:SystemBox",
                    new XPathTaskFactory() {
                        public Runnable newTask(final String agentId) {
                            return new Runnable() {
                                public void run() {
                                    Server.requestManager().sendAction(
                                            ServerAction.createAction("GetSystemBoxConfiguration", agentId, previousAction));
                                }
                            };
                        }
                    }).run();

            new XPathTaskExecution(marvelId,
                    "/mv:Marvel/mv:Racks/mv:Rack/mv:IOBox",
                    new XPathTaskFactory() {
                        public Runnable newTask(final String agentId) {
                            return new Runnable() {
                                public void run() {
                                    Server.requestManager().sendAction(
                                            ServerAction.createAction("GetIOBoxConfiguration", agentId, previousAction));
                                }
                            };
                        }
                    }).run();

            new XPathTaskExecution(marvelId,
                    "/mv:Marvel/mv:Racks/mv:Rack/mv:ComboBox",
                    new XPathTaskFactory() {
                        public Runnable newTask(final String agentId) {
                            return new Runnable() {
                                public void run() {
                                    Server.requestManager().sendAction(
                                            ServerAction.createAction("GetComboBoxConfiguration", agentId, previousAction));
                                }
                            };
                        }
                    }).run();

        } else if (action.equals("GetAllBoxAttentionIndicators")) {
            // A single union query covers all three box kinds, because they all take the same
            // "GetAttentionIndicators" action.
            new XPathTaskExecution(
                    marvelId,
                    "/mv:Marvel/mv:Racks/mv:Rack/mv:SystemBox "
                            + "|/mv:Marvel/mv:Racks/mv:Rack/mv:IOBox "
                            + "|/mv:Marvel/mv:Racks/mv:Rack/mv:ComboBox",
                    new XPathTaskFactory() {
                        public Runnable newTask(final String agentId) {
                            return new Runnable() {
                                public void run() {
                                    Server.requestManager().sendAction(
                                            ServerAction.createAction("GetAttentionIndicators", agentId, previousAction));
                                }
                            };
                        }
                    }).run();

        } else if (action.equals("GetLogEntries")) {
            // This branch bypasses both queues and ignores previousAction.
            Server.logManager().GetLogEntries(clientByMarvel);

        } else {
            Server.requestManager().sendAction(
                    ServerAction.createAction(action, clientByMarvel, previousAction));
        }
    }

    /*
     * Processing result from all ServerAction's. Runned in listener thread.
     */
    private void processResponse(ServerAction sAction) {
        // Runs on the listener thread of the list the action completed on. The processing step is
        // recorded before the ServerAction handles its response.
        sAction.getAction().AddProcessingStep( "Action received." );
        sAction.processResponse();
    }

    /*
     * Processing alerts retrieved from SMLAN library. Runned in listener thread.
     */
    private void processResponse(Alert alert) {
        // Alerts go to ServerAlert on the alerts listener thread; no ServerAction is involved.
        ServerAlert.alertProcess(alert);
    }

    /**
     * Send update request of given type without a listener.
     * Requests of type environment and indications are ignored.
     *
     * @param   agentID     agent id
     * @param   type        type of request (physical, environment, indications, 
     *                      cabling, logical, ipconnections)
     * @param   forced      whether we should update the agent or wait for the
     *                      cache to expire 
     * @param   vip         if this request is flagged as important
     **/
    public void update(String agentID, String type, boolean forced,
            boolean vip) {
        // Unlike the six-argument update, a null or unknown type is silently ignored here rather
        // than rejected. No request id or listener is attached, so the response reaches no
        // per-request callback.
        if ("physical".equals(type)) {
            updatePhysical(null, null, agentID, forced, vip);

        } else if (("environment".equals(type)) || ("indications".equals(type))) {
            // nothing is requested for these types

        } else if ("cabling".equals(type)) {
            updateCabling(null, null, agentID, forced, vip);

        } else if ("logical".equals(type)) {
            updateLogical(null, null, agentID, forced, vip);

        } else if ("ipconnections".equals(type)) {
            updateIPConnections(null, null, agentID, forced, vip);

        }
    }

    /**
     * Send update request for agent of given type.
     *
     * @param requestId if it is not massive request it should be {@code null}
     * @param requestListener if it is not massive request it should be {@code null} 
     * @param agentId string representation of IP address. 
     * @param type possible values "physical", "environment", "indications", "cabling", "logical", "ipconnections"
     */
    public void update(String requestId, RequestListener requestListener, String agentId,
            String type, boolean forced, boolean vip) {
        if ("physical".equals(type)) {
            updatePhysical(requestId, requestListener, agentId, forced, vip);
            
        } else if ("environment".equals(type)) {
            // "environment" is sent only when the system is live. Otherwise the call does nothing,
            // and the listener never gets a response for it.
            if (isMarvelLive(agentId))
                updateEnvironment(requestId, requestListener, agentId, forced, vip);
            
        } else if ("indications".equals(type)) {
            updateIndications(requestId, requestListener, agentId, forced, vip);

        } else if ("cabling".equals(type)) {
            updateCabling(requestId, requestListener, agentId, forced, vip);
            
        } else if ("logical".equals(type)) {
            updateLogical(requestId, requestListener, agentId, forced, vip);
            
        } else if ("ipconnections".equals(type)) {
            updateIPConnections(requestId, requestListener, agentId, forced, vip);
            
        } else {
            // A null or unrecognised type ends up here.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Send update request.
     *
     * @param agentId agent id
     */
    @SuppressWarnings("serial")
    private void updatePhysical(String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        getTopology(requestId, requestListener, agentId, forced, vip);
    }

    /**
     * Send update request.
     *
     * @param agentId agent id
     */
    @SuppressWarnings("serial")
    private void updateEnvironment(String requestId, final RequestListener requestListener, final String agentId, final boolean forced,
            final boolean vip) {
        // A non-null requestId marks a massive request. requestListener must then be a
        // MassiveRequestListener, or the cast throws ClassCastException. requestId itself is never
        // sent: each selected element takes a fresh id from getNextRequestId.
        if (requestId != null) {
            final MassiveRequestListener massiveRequestListener =
                (MassiveRequestListener)requestListener;
            // startMassiveRequests is called before the first getNextRequestId, and before any
            // sub-request is posted.
            massiveRequestListener.startMassiveRequests();

            // Environment is requested for each box and also for each DualCPUModule inside system
            // and combo boxes. The caller's agentId only selects the Marvel system and gets no
            // request of its own. Example: one system box holding two CPU modules, plus one IO
            // box, gives four requests and four ids.
            new XPathTaskExecution(IDKnowledge.recallMarvelId(agentId),
                    "/mv:Marvel/mv:Racks/mv:Rack/mv:SystemBox "
                            + "|/mv:Marvel/mv:Racks/mv:Rack/mv:SystemBox/mv:DualCPUModule "
                            + "|/mv:Marvel/mv:Racks/mv:Rack/mv:IOBox "
                            + "|/mv:Marvel/mv:Racks/mv:Rack/mv:ComboBox "
                            + "|/mv:Marvel/mv:Racks/mv:Rack/mv:ComboBox/mv:DualCPUModule",
                    new XPathTaskFactory() {
                        public Runnable newTask(final String agentId) {
                            return new Runnable() {
                                public void run() {
                                    getEnvironment(massiveRequestListener.getNextRequestId(),
                                            requestListener, agentId, forced, vip);
                                }
                            };
                        }
                    }).run();
        } else {
            // requestId is null on this path, so getEnvironment takes the overload without a
            // listener and requestListener is not attached.
            getEnvironment(requestId, requestListener, agentId, forced, vip);
        }
    }

    @SuppressWarnings("serial")
    private void updateIndications(final String requestId, final RequestListener requestListener, final String agentId,
            final boolean forced, final boolean vip) {
        // The same massive-request rule as updateEnvironment applies: requestListener must be a
        // MassiveRequestListener, and every sub-request gets its own id.
        if (requestId != null) {
            final MassiveRequestListener massiveRequestListener =
                (MassiveRequestListener)requestListener;
            massiveRequestListener.startMassiveRequests();

            new XPathTaskExecution(IDKnowledge.recallMarvelId(agentId),
                    "/mv:Marvel/mv:Racks/mv:Rack/mv:SystemBox "
                            + "|/mv:Marvel/mv:Racks/mv:Rack/mv:IOBox "
                            + "|/mv:Marvel/mv:Racks/mv:Rack/mv:ComboBox",
                    new XPathTaskFactory() {
                        public Runnable newTask(final String agentId) {
                            return new Runnable() {
                                public void run() {
                                    // Two ids are taken per box, attention indicators first and
                                    // then intrusions. Example: three boxes plus the switch
                                    // request below use seven ids.
                                    getAttentionIndicators(
                                            massiveRequestListener.getNextRequestId(),
                                            requestListener, agentId, forced, vip);

                                    getIntrusions(
                                            massiveRequestListener.getNextRequestId(),
                                            requestListener, agentId, forced, vip);
                                }
                            };
                        }
                    }).run();

            // The switch is requested only once, for the caller's agentId, after all boxes have
            // been handled, so it takes the last id.
            getSwitch(
                    massiveRequestListener.getNextRequestId(), requestListener,
                    agentId, forced, vip);
        } else {
            // With requestId null, all three requests use the overload without a listener, so
            // requestListener is not attached.
            getAttentionIndicators(requestId, requestListener, agentId, forced, vip);
            getIntrusions(requestId, requestListener, agentId, forced, vip);
            getSwitch(requestId, requestListener, agentId, forced, vip);
        }
    }

    /**
     * Send update request.
     *
     * @param agentId agent id
     */

    private void updateCabling(String requestId, RequestListener requestListener, final String agentId, final boolean forced,
            final boolean vip) {
        getCabling(requestId, requestListener, agentId, forced, vip);
    }

    /**
     * Send update request.
     *
     * @param agentId agent id
     */
    private void updateLogical(String requestId, RequestListener requestListener, final String agentId, final boolean forced,
            final boolean vip) {
        getPartitioning(requestId, requestListener, agentId, forced, vip);
    }

    /**
     * Send update request.
     *
     * @param agentId agent id
     */
    private void updateIPConnections(String requestId, RequestListener requestListener, final String agentId,
            final boolean forced, final boolean vip) {
        getIPConnections( requestId, requestListener, agentId, forced, vip);
    }

    /**
     * Send getTopology(physical) request.
     *
     * @param requestId id of the request this parameter can be {@code null}.
     * @param requestListener to the appropriate callback method for response, the parameter can be {@code null}.
     * @param agentId IP address in string representation.  
     */
    private void getTopology( String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        // A null requestId selects the createAction overload that has no request id and no
        // listener, so a non-null requestListener is dropped. The other private get methods below
        // follow the same rule.
        if ( requestId != null ) sendAction(ServerAction.createAction("GetTopology", requestId, requestListener, agentId, forced, vip));
        else sendAction(ServerAction.createAction("GetTopology", agentId, forced, vip));
    }

    /**
     * Send GetPCISlotInfo request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response. Can not be {@code null}.
     * @param agentId IP address in string representation.  
     */
    public void getPCISlotInfo( String requestId, RequestListener requestListener, String agentId ) {
        sendAction(ServerAction.createAction("GetPCISlotInfo", requestId, requestListener, agentId));
    }
    
    /**
     * Send GetEnvironment(environment) request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response, the parameter can be {@code null}.
     * @param agentId IP address in string representation.  
     */
    private void getEnvironment(String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        if ( requestId != null ) sendAction(ServerAction.createAction("GetEnvironment", requestId, requestListener, agentId, forced, vip));
        else sendAction(ServerAction.createAction("GetEnvironment", agentId, forced, vip));
    }

    /**
     * Send GetAttentionIndicators request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response, the parameter can be {@code null}.
     * @param agentId IP address in string representation.  
     */
    private void getAttentionIndicators(String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        if ( requestId != null ) sendAction(ServerAction.createAction("GetAttentionIndicators", requestId, requestListener, agentId, forced, vip));
        else sendAction(ServerAction.createAction("GetAttentionIndicators", agentId, forced, vip));
    }

    /**
     * Send GetIntrusions request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response, the parameter can be {@code null}.
     * @param agentId IP address in string representation.  
     */
    private void getIntrusions(String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        if ( requestId != null ) sendAction(ServerAction.createAction("GetIntrusions", requestId, requestListener, agentId, forced, vip));
        else sendAction(ServerAction.createAction("GetIntrusions", agentId, forced, vip));
    }

    /**
     * Send GetSwitch request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response, the parameter can be {@code null}.
     * @param agentId IP address in string representation.  
     */
    private void getSwitch(String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        if ( requestId != null ) sendAction(ServerAction.createAction("GetSwitch", requestId, requestListener, agentId, forced, vip));
        else sendAction(ServerAction.createAction("GetSwitch", agentId, forced, vip));
    }

    /**
     * Send GetFirmwareVersions request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response. Can not be {@code null}.
     * @param agentId IP address in string representation.  
     */
    public void getFirmwareVersions( String requestId, RequestListener requestListener, String agentId ) {
        sendAction(ServerAction.createAction("GetFirmwareVersions", requestId, requestListener, agentId));
    }

    /**
     * Send GetFRUs request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response. Can not be {@code null}.
     * @param agentId IP address in string representation.  
     */
    public void getFRUs( String requestId, RequestListener requestListener, String agentId ) {
        sendAction(ServerAction.createAction("GetFRUs", requestId, requestListener, agentId));
    }

    /**
     * Send GetCabling request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response, the parameter can be {@code null}.
     * @param agentId IP address in string representation.  
     */
    private void getCabling(String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        if ( requestId != null ) sendAction(ServerAction.createAction("GetCabling", requestId, requestListener, agentId, forced, vip));
        else sendAction(ServerAction.createAction("GetCabling", agentId, forced, vip));
    }

    /**
     * Send GetIPConnections request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response, the parameter can be {@code null}.
     * @param agentId IP address in string representation.  
     */
    private void getIPConnections(String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        if ( requestId != null ) sendAction(ServerAction.createAction("GetIPConnections", requestId, requestListener, agentId, forced, vip));
        else sendAction(ServerAction.createAction("GetIPConnections", agentId, forced, vip));
    }

    /**
     * Send GetPartitioning request.
     *
     * @param requestId id of the request.
     * @param requestListener corresponded callback method for response, the parameter can be {@code null}.
     * @param agentId IP address in string representation.  
     */
    private void getPartitioning(String requestId, RequestListener requestListener, String agentId, boolean forced,
            boolean vip) {
        if ( requestId != null ) sendAction(ServerAction.createAction("GetPartitioning", requestId, requestListener, agentId, forced, vip));
        else sendAction(ServerAction.createAction("GetPartitioning", agentId, forced, vip));
    }

    /**
     * Send GetLogs request.
     * @param   agentId     string representation of IP address.
     * @param   requestId   id of the request parameter can be {@code null}. 
     * @param   requestListener corresponded callback method for response. Can not be {@code null}.
     */
    public void getLogs( String requestId, RequestListener requestListener, String agentId ) {
        // Log requests skip the live/offline routing and the processing step. They go to the log
        // manager's list whether or not the system is live.
        ServerAction action = ServerAction.createAction("GetLogs", requestId, requestListener, agentId);
        Server.logManager().getActionList().add(action.getAction());
    }

    /**
     * Send GetLog request for given date.
     * @param   agentId     string representation of IP address.
     * @param   requestId   id of the request parameter can be {@code null}. 
     * @param   requestListener corresponded callback method for response. Can not be {@code null}.
     * @param   date string representation of log date.
     */
    public void getLog(String requestId, RequestListener requestListener, String agentId, String date) {
        ServerAction action = ServerAction.createAction("GetLog", requestId, requestListener, agentId,
                new Parameter[] { new Parameter("LogDate", date) });
        Server.logManager().getActionList().add(action.getAction());
    }

    /**
     * Send ReconfigureCabling request.
     *
     * @param agentID agent id
     */
    public void ReconfigureCabling(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("ReconfigureCabling", requestId, requestListener, agentID));
    }

    /**
     * Send SetFanSpeed request.
     *
     * @param agentID agent id
     */
    public void SetFanSpeed(String requestId, RequestListener requestListener, String agentID, int fanSpeedLevel) {
        sendAction(ServerAction.createAction("SetFanSpeed", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("FanSpeedLevel", fanSpeedLevel) }));
    }

    /**
     * Send SetVoltages request.
     *
     * @param agentID agent id
     * @param cpuVoltage CPUVoltage
     * @param terminatorVoltage TerminatorVoltage
     * @param rimmVoltage RIMMVoltage
     */
    public void SetVoltages(String requestId, RequestListener requestListener, String agentID, String cpuVoltage,
            String terminatorVoltage, String rimmVoltage) {
        sendAction(ServerAction.createAction("SetVoltages", requestId, requestListener, agentID, new Parameter[] {
                new Parameter("CPUVoltage", cpuVoltage),
                new Parameter("TerminatorVoltage", terminatorVoltage),
                new Parameter("RIMMVoltage", rimmVoltage) }));
    }

    /**
     * Send SetFrequency request.
     *
     * @param agentID agent id
     */
    public void SetFrequency(String requestId, RequestListener requestListener, String agentID, int cpuFrequency,
            String ipRatio, String ioRatio, String zBoxRatio) {
        sendAction(ServerAction.createAction("SetFrequency", requestId, requestListener, agentID, new Parameter[] {
                new Parameter("CPUFrequency", cpuFrequency),
                new Parameter("IPRatio", ipRatio),
                new Parameter("IORatio", ioRatio),
                new Parameter("ZBoxRatio", zBoxRatio) }));
    }

    /**
     * Send SetOCPDisplay request.
     *
     * @param agentID agent id
     */
    public void SetOCPDisplay(String requestId, RequestListener requestListener, String agentID, String ocpText) {
        sendAction(ServerAction.createAction("SetOCPDisplay", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("OCPText", ocpText) }));
    }

    /**
     * Send TurnOnAttentionIndicator request.
     *
     * @param agentID agent id
     */
    public void TurnOnAttentionIndicator(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("TurnOnAttentionIndicator", requestId, requestListener, agentID));
    }

    /**
     * Send TurnOffAttentionIndicator request.
     *
     * @param agentID agent id
     */
    public void TurnOffAttentionIndicator(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("TurnOffAttentionIndicator", requestId, requestListener, agentID));
    }

    /**
     * Send TurnOnIPCableLEDs request.
     *
     * @param agentID agent id
     */
    public void TurnOnIPCableLEDs(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("TurnOnIPCableLEDs", requestId, requestListener, agentID));
    }

    /**
     * Send TurnOffIPCableLEDs request.
     *
     * @param agentID agent id
     */
    public void TurnOffIPCableLEDs(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("TurnOffIPCableLEDs", requestId, requestListener, agentID));
    }

    /**
     * Send TurnOnIOCableLEDs request.
     *
     * @param agentID agent id
     */
    public void TurnOnIOCableLEDs(String requestId, RequestListener requestListener, String agentID, String ioRiserEnd) {
        // The riser end is sent as a one-element array, not as a plain string; TurnOffIOCableLEDs
        // does the same.
        sendAction(ServerAction.createAction("TurnOnIOCableLEDs", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("IORiserEnd", new String[] { ioRiserEnd }) }));
    }

    /**
     * Send TurnOffIOCableLEDs request.
     *
     * @param agentID agent id
     */
    public void TurnOffIOCableLEDs(String requestId, RequestListener requestListener, String agentID, String ioRiserEnd) {
        sendAction(ServerAction.createAction("TurnOffIOCableLEDs", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("IORiserEnd", new String[] { ioRiserEnd }) }));
    }

    /**
     * Send TurnOnAllCableLEDs request.
     *
     * @param agentID agent id
     */
    public void TurnOnAllCableLEDs(String requestId, RequestListener requestListener, String agentID, int testInterval) {
        sendAction(ServerAction.createAction("TurnOnAllCableLEDs", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("TestInterval", testInterval) }));
    }

    /**
     * Send TurnOffAllCableLEDs request.
     *
     * @param agentID agent id
     */
    public void TurnOffAllCableLEDs(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("TurnOffAllCableLEDs", requestId, requestListener, agentID));
    }

    /**
     * Send UpgradeFirmware request; empty address or file name is left out.
     *
     * @param agentID agent id
     */
    public void UpgradeFirmware(String requestId, RequestListener requestListener, String agentID, String tftpServerAddress,
            String moduleFileName) {
        // An empty string yields a null entry rather than a shorter array, so the array always has
        // two slots. A null string is not "" and still produces a parameter.
        sendAction(ServerAction.createAction("UpgradeFirmware", requestId, requestListener, agentID, new Parameter[] {
                "".equals(tftpServerAddress) ? null : new Parameter("TFTPServerAddress", tftpServerAddress),
                "".equals(moduleFileName) ? null : new Parameter("ModuleFileName", moduleFileName) }));
    }

    /**
     * Send LoadTestFirmware request; empty address or file name is left out.
     *
     * @param agentID agent id
     */
    public void LoadTestFirmware(String requestId, RequestListener requestListener, String agentID, String tftpServerAddress,
            String moduleFileName) {
        // The same parameter rule applies as in UpgradeFirmware: empty strings become null
        // entries.
        sendAction(ServerAction.createAction("LoadTestFirmware", requestId, requestListener, agentID, new Parameter[] {
                "".equals(tftpServerAddress) ? null : new Parameter("TFTPServerAddress", tftpServerAddress),
                "".equals(moduleFileName) ? null : new Parameter("ModuleFileName", moduleFileName) }));
    }

    /**
     * Send DisableTestFirmware request.
     *
     * @param agentID agent id
     */
    public void DisableTestFirmware(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("DisableTestFirmware", requestId, requestListener, agentID));
    }

    /**
     * Send CreateHardPartition request.
     *
     * @param agentID agent id
     */
    public void CreateHardPartition(String requestId, RequestListener requestListener, String agentID, String partitionName,
            int maximumCPUs, String subPartitionType, String striping) {
        sendAction(ServerAction.createAction("CreateHardPartition", requestId, requestListener, agentID, new Parameter[] {
                new Parameter("PartitionName", partitionName),
                new Parameter("MaximumCPUs", maximumCPUs),
                new Parameter("SubPartitionType", subPartitionType),
                new Parameter("Striping", striping) }));
    }

    /**
     * Send CreateSubPartition request.
     *
     * @param agentID agent id
     */
    public void CreateSubPartition(String requestId, RequestListener requestListener, String agentID, String partitionName) {
        sendAction(ServerAction.createAction("CreateSubPartition", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("PartitionName", partitionName) }));
    }

    /**
     * Send DestroyHardPartition request.
     *
     * @param agentID agent id
     */
    public void DestroyHardPartition(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("DestroyHardPartition", requestId, requestListener, agentID));
    }

    /**
     * Send DestroySubPartition request.
     *
     * @param agentID agent id
     */
    public void DestroySubPartition(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("DestroySubPartition", requestId, requestListener, agentID));
    }

    /**
     * Send SetHardPartitionAttributes request.
     *
     * @param agentID agent id
     */
    public void SetHardPartitionAttributes(String requestId, RequestListener requestListener, String agentID, byte maximumCPUs,
            String subPartitionType, String striping) {
        // maximumCPUs is a byte here, so only values from -128 to 127 can be passed, whereas
        // CreateHardPartition takes an int.
        sendAction(ServerAction.createAction("SetHardPartitionAttributes", requestId, requestListener, agentID,
                new Parameter[] {
                    new Parameter("MaximumCPUs", maximumCPUs),
                    new Parameter("SubPartitionType", subPartitionType),
                    new Parameter("Striping", striping) }));
    }

    /**
     * Send AssignLogicalCPUs request.
     *
     * @param agentID agent id
     */
    public void AssignLogicalCPUs(String requestId, RequestListener requestListener, String agentID, String[] logicalCPUs,
            String currentlyAssignedTo) {
        // CurrentlyAssignedTo is wrapped in a one-element array, while LogicalCPUs is passed as
        // the caller's array.
        sendAction(ServerAction.createAction("AssignLogicalCPUs", requestId, requestListener, agentID, new Parameter[] {
                new Parameter("LogicalCPUs", logicalCPUs),
                new Parameter("CurrentlyAssignedTo", new String[] { currentlyAssignedTo }) }));
    }

    /**
     * Send AssignMemory request.
     *
     * @param agentID agent id
     */
    public void AssignMemory(String requestId, RequestListener requestListener, String agentID, int size) {
        sendAction(ServerAction.createAction("AssignMemory", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("Size", size) }));
    }

    /**
     * Send AssignIOPort request.
     *
     * @param agentID agent id
     */
    public void AssignIOPort(String requestId, RequestListener requestListener, String agentID, String logicalCPU) {
        sendAction(ServerAction.createAction("AssignIOPort", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("LogicalCPU", logicalCPU) }));
    }

    /**
     * Send PowerOnHardPartition request.
     *
     * @param agentID agent id
     */
    public void PowerOnHardPartition(String requestId, RequestListener requestListener, String agentID, String levelToStart) {
        sendAction(ServerAction.createAction("PowerOnHardPartition", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("LevelToStart", levelToStart) }));
    }

    /**
     * Send PowerOffHardPartition request.
     *
     * @param agentID agent id
     */
    public void PowerOffHardPartition(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("PowerOffHardPartition", requestId, requestListener, agentID));
    }

    /**
     * Send ResetHardPartition request.
     *
     * @param agentID agent id
     */
    public void ResetHardPartition(String requestId, RequestListener requestListener, String agentID, String levelToStart) {
        sendAction(ServerAction.createAction("ResetHardPartition", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("LevelToStart", levelToStart) }));
    }

    /**
     * Send StartSubPartition request.
     *
     * @param agentID agent id
     */
    public void StartSubPartition(String requestId, RequestListener requestListener, String agentID, String levelToStart) {
        sendAction(ServerAction.createAction("StartSubPartition", requestId, requestListener, agentID,
                new Parameter[] { new Parameter("LevelToStart", levelToStart) }));
    }

    /**
     * Send HaltOnSubPartition request.
     *
     * @param agentID agent id
     */
    public void HaltOnSubPartition(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("HaltOnSubPartition", requestId, requestListener, agentID));
    }

    /**
     * Send HaltOffSubPartition request.
     *
     * @param agentID agent id
     */
    public void HaltOffSubPartition(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("HaltOffSubPartition", requestId, requestListener, agentID));
    }

    /**
     * Send SaveHardPartitionAssignments request.
     *
     * @param agentID agent id
     */
    public void SaveHardPartitionAssignments(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("SaveHardPartitionAssignments", requestId, requestListener, agentID));
    }

    /**
     * Send SaveAllHardPartitionAssignments request.
     *
     * @param agentID agent id
     */
    public void SaveAllHardPartitionAssignments(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("SaveAllHardPartitionAssignments", requestId, requestListener, agentID));
    }

    /**
     * Send SaveEntirePartitionDatabase request.
     *
     * @param agentID agent id
     */
    public void SaveEntirePartitionDatabase(String requestId, RequestListener requestListener, String agentID) {
        sendAction(ServerAction.createAction("SaveEntirePartitionDatabase", requestId, requestListener, agentID));
    }

    /**
     * Send SaveCDL request.
     *
     * @param agentID agent id
     */
    public void SaveCDL(String requestId, RequestListener requestListener, String agentID, String fileName, String entryName,
            String marketingModel) {
        sendAction(ServerAction.createAction("SaveCDL", requestId, requestListener, agentID, new Parameter[] {
                new Parameter("FileName", fileName),
                new Parameter("EntryName", entryName),
                new Parameter("MarketingModel", marketingModel) }));
    }

    /**
     * Size of the live Marvel action queue.
     */
    public int smLibraryActionQueueSize() {
        // Counts only the live SMLAN queue; the offline and log queues are not included.
        return smlanActionList.size();
    }

    public String toString() {
        // Reports the live queue and the SMLAN alert list; the offline queue does not appear.
        return new StringBuffer().append("Live Marvel's queue state - ")
                .append(smlanActionList.toString())
                .append(". Alert's queue state - ")
                .append(SMLANLibrary.getAlertList()).toString();
    }

    /**
     * Feeds each alert from the SMLAN alert list to processResponse(Alert) on its own thread.
     */
    private static class AlertsListener extends EventsListener {

        private final RequestManager manager;

        public AlertsListener(RequestManager manager, AlertList list) {
            // Subscribes to the list's alertRetrived event. Every event object must be an Alert,
            // or onEvent throws ClassCastException.
            super(list.alertRetrived());
            this.manager = manager;
        }

        public void onEvent(Object object) {
            manager.processResponse((Alert) object);
        }
    }

    /**
     * Returns completed actions from one ActionList to RequestManager. One instance exists per
     * list, each running on its own thread.
     */
    private static class Listener extends EventsListener {

        private final RequestManager manager;

        public Listener(RequestManager manager, ActionList list) {
            super(list.actionCompleted());
            this.manager = manager;
        }

        public void onEvent(Object object) {
            // Every event object must be an ActionBase. Its ServerAction is the object that
            // handles the response.
            manager.processResponse(((ActionBase) object).getServerAction());
        }
    }
}

/*
 * Wraps one remote adapter action. It builds the action's XML request document, records the
 * requests and listeners waiting on it, and runs a chain of response steps once a Result arrives.
 * A static table maps each action name to an ActionDescription, which lists its ResponseProcess
 * steps. processResponse picks steps by action name and by whether the result succeeded, then runs
 * them in order until one returns false. Steps rewrite the action document in place, update server
 * storage, configuration and state, and issue follow-up actions through RequestManager. Equality
 * uses the action name, the destination and, for control actions, the first request id; mergeInto
 * appends another equal action's requests so its listeners are notified too.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.common.Action;
import com.hp.asd.mpmu.server.common.Mergeable;
import com.hp.asd.mpmu.server.common.SeparateIdentity;
import com.hp.asd.mpmu.server.common.SeparateObject;
import com.hp.asd.mpmu.server.smlanlib.ActionResultConstants;
import com.hp.asd.mpmu.server.utils.MessageListener;
import com.hp.asd.mpmu.server.utils.ServerURIResolver;
import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.mpmu.server.utils.XPathExecution;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a remote adapter action and all it's related objects: initiator listener, intermediate interpreter etc.
 * <p/>
 * <ul>There are common steps for most actions, encapsulated in ResponseProcess s:<li>FillInID</li>
 * <li>CreateUpdate</li>
 * <li>ConnectLogical2Physical</li>
 * <li>...</li>
 * </ul>
 * <ul>ConfigurationManager has focused steps:
 * <li>CreateHardPartition</li>
 * <li>DestroyHardPartition</li>
 * <li>...</li>
 * </ul>
 * <p/>
 * Designed to encapsulate initiator listener, so ServerAction can be processed asynchronously.
 * <p/>
 */
public class ServerAction implements Mergeable, SeparateObject {

    //////////////////////////
    // Static Definitions //
    //////////////////////////

    private static Map descriptions = new HashMap();
    /**
     * Maps an element local name to either one action name (String) or several (String[]).
     * CreateDescendant looks up each element matched by its XPath here and sends every listed
     * action for that element's id.
     */
    private static Map name2action = new HashMap();

    /**
     * Namespace for every element created in an action document. getResult also searches this
     * namespace for the Result element.
     */
    private static final String smlanNamespace = "http://schemas.amsd.com/mpmu/smlan/logical";
    /**
     * Element names are built as smlanPrefix + localName. While it is empty, the constructor
     * declares the namespace as the default xmlns. With a non-empty prefix, a trailing colon is
     * stripped only for the xmlns declaration; element names still use the prefix exactly as
     * given.
     */
    private static final String smlanPrefix = "";

    /**
     * Holds the action document, its name, destination, marvel id, forced flag and step timings;
     * created once in each constructor.
     */
    private ActionBase action;
    /**
     * Priority flag. It is set by the caller in the first constructor and copied from the previous
     * action in the chained one.
     */
    private boolean vip = false;
    /**
     * Owns the list of request id / listener pairs that are notified when this action's response
     * is processed.
     */
    private RequestProcessor requestProcessor;

    /**
     * Registration order matters: ActionDescription(String groupName) copies an already-registered
     * entry and fails its precondition otherwise. Every group ("__...", "_...") must therefore be
     * put before any action that names it.
     */
    static
    {
        //
        // Add group definitions
        //

        descriptions.put("__Error", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent(),
        }, false));

        // Prepended to the step list of every successful action; it is currently empty.
        descriptions.put("__First", new ActionDescription(new ResponseProcess[]{
        }));

        // Appended after an action's own steps on success when that description's
        // isProcessLastActions is true, which is the default for the constructors without that
        // flag. Order: fill in ids, publish the update, log timings.
        descriptions.put("__Last", new ActionDescription(new ResponseProcess[]{
            new FillInID(),
            new CreateUpdate(),
            new PrintActionTimings()
        }));

        // Default in case missing action processing definitions.
        descriptions.put("__Default", new ActionDescription(new ResponseProcess[]{
        }));

        // Uses in pMPU specific definitions
        descriptions.put("_LogicalActions", new ActionDescription(true, new ResponseProcess[]{
            new CreatePartitioning(),
            new SendRequestEvent(),
        }, false));

        // Group for control actions whose only response handling is notifying listeners. It skips
        // "__Last", so these responses never produce an update.
        descriptions.put("_RequestCompletedActions", new ActionDescription(true, new ResponseProcess[]{
            new SendRequestEvent(),
        }, false));

        //
        // Action processing definitions
        //

        descriptions.put("GetTopology", new ActionDescription(new ResponseProcess[]{
            new SetUpMarvelType(),
            new CreateIPConnections(true),
            new FillInID(),
            new CreatePMUAgentAddress(),
            new CreateAlertSupport(),
            new CreateDescendant(
                "/*/*/mv:Racks/mv:Rack/mv:SystemBox" +
                "|/*/*/mv:Racks/mv:Rack/mv:IOBox" +
                "|/*/*/mv:Racks/mv:Rack/mv:ComboBox" +
                "|/*/*/mv:Racks/mv:Rack/mv:SystemBox/mv:DualCPUModule" +
                "|/*/*/mv:Racks/mv:Rack/mv:ComboBox/mv:DualCPUModule"),
            new MergeWithConfiguration(),
            new SendRequestEvent("physical")}));

        // Uses the one-argument constructor, so on success the run is ConnectLogical2Physical,
        // FillInID, CreateUpdate, PrintActionTimings. On failure it falls back to "__Error",
        // because errorSelfProcess defaults to false.
        descriptions.put("GetSystemBoxConfiguration", new ActionDescription(new ResponseProcess[]{
            new ConnectLogical2Physical()}));

        // Same chain as GetSystemBoxConfiguration: map logical to physical, then the "__Last"
        // steps.
        descriptions.put("GetComboBoxConfiguration", new ActionDescription(new ResponseProcess[]{
            new ConnectLogical2Physical()}));

        // Notifies listeners under the "cabling" category, then the "__Last" steps publish the
        // update.
        descriptions.put("GetCabling", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("cabling")}));

        // Category "indications" is shared with GetIntrusions, so listeners receive both under one
        // category.
        descriptions.put("GetAttentionIndicators", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("indications")}));

        descriptions.put("GetIntrusions", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("indications")}));

        // Flags (true, true): "__Last" runs on success, and on failure these same steps run
        // instead of "__Error". On failure SetUpMarvelStatus still records timeout or error and
        // SendRequestEvent still notifies under "logical". The other three steps check
        // isResultSuccess and do nothing.
        descriptions.put("GetPartitioning", new ActionDescription(new ResponseProcess[]{
            new CreateIPConnections(true),
            new SetUpMarvelStatus(),
            new MergeWithConfiguration(),
            new ConnectLogical2Physical(),
            new SendRequestEvent("logical")}, true, true));

        // SetUpLogicalCPUs stores the CPU layout, then CreatePartitioning requests
        // GetPartitioning. GetPartitioning's own CreateIPConnections(true) only asks for
        // GetIPConnections again when no logical configuration exists yet.
        descriptions.put("GetIPConnections", new ActionDescription(new ResponseProcess[]{
            new SetUpLogicalCPUs(),
            new CreatePartitioning(),
            new SendRequestEvent("ipconnections")}));

        // Notifies listeners under "environment" before the "__Last" steps.
        descriptions.put("GetEnvironment", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("environment")}));

        // The "explicit" category is shared by several one-off queries below.
        descriptions.put("GetPCISlotInfo", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("explicit")}));

        descriptions.put("GetFirmwareVersions", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("explicit")}));

        descriptions.put("GetFRUs", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("explicit")}));

        // Flags (false, true): "__Last" is not appended, so FillInID never runs, but its own list
        // repeats CreateUpdate and PrintActionTimings. Failures also run this list, and there
        // LogPollUnsuccessfullCheck reports the failed poll while CreateUpdate skips itself.
        descriptions.put("GetLogEntries", new ActionDescription(new ResponseProcess[]{
            new LogPollUnsuccessfullCheck(),
            new CreateUpdate(),
            new PrintActionTimings()}, false, true));

        // Plain "explicit" notification followed by "__Last".
        descriptions.put("GetLogs", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("explicit")}));

        // Plain "explicit" notification followed by "__Last".
        descriptions.put("GetLog", new ActionDescription(new ResponseProcess[]{
            new SendRequestEvent("explicit")}));

        // The three alert actions set errorSelfProcess, so their single step sees both successful
        // and failed results. They skip "__Last", so no update is published for them.
        descriptions.put("AlertsOnError", new ActionDescription(new ResponseProcess[]{
            new ProcessAlertsOnError()}, false, true));

        // Handled by ProcessAlertsOn for both outcomes.
        descriptions.put("AlertsOn", new ActionDescription(new ResponseProcess[]{
            new ProcessAlertsOn()}, false, true));

        // Handled by ProcessAlertsRenew for both outcomes.
        descriptions.put("AlertsRenew", new ActionDescription(new ResponseProcess[]{
            new ProcessAlertsRenew()}, false, true));

        // A control action: getKey and hashCode include the first request id, so two separate
        // power-on requests to the same target stay distinct and are never merged.
        descriptions.put("PowerOnComponent", new ActionDescription(true, new ResponseProcess[]{
            new SendRequestEvent(),
        }, false));

        // Control action with the same behaviour as PowerOnComponent.
        descriptions.put("PowerOffComponent", new ActionDescription(true, new ResponseProcess[]{
            new SendRequestEvent(),
        }, false));

        // On success CreateCabling sends GetCabling, and the no-argument CreateIPConnections
        // always sends GetIPConnections. Listeners are then notified with a null category.
        descriptions.put("ReconfigureCabling", new ActionDescription(true, new ResponseProcess[]{
            new CreateCabling(),
            new CreateIPConnections(),
            new SendRequestEvent(),
        }, false));

        // The group constructor copies the flags and shares the same step list object from
        // "_RequestCompletedActions".
        descriptions.put("SetFanSpeed", new ActionDescription("_RequestCompletedActions"));
        // Same group as SetFanSpeed.
        descriptions.put("SetVoltages", new ActionDescription("_RequestCompletedActions"));

        // Control action written out in full rather than through the group; its behaviour matches
        // "_RequestCompletedActions".
        descriptions.put("SetFrequency", new ActionDescription(true, new ResponseProcess[]{
            new SendRequestEvent(),
        }, false));

        // Group copy of "_RequestCompletedActions".
        descriptions.put("SetOCPDisplay", new ActionDescription("_RequestCompletedActions"));

        // Control action that only notifies listeners.
        descriptions.put("TurnOnAttentionIndicator", new ActionDescription(true, new ResponseProcess[]{
            new SendRequestEvent(),
        }, false));

        // Control action that only notifies listeners.
        descriptions.put("TurnOffAttentionIndicator", new ActionDescription(true, new ResponseProcess[]{
            new SendRequestEvent(),
        }, false));

        // This run of cable LED and firmware actions all share the "_RequestCompletedActions"
        // steps and flags.
        descriptions.put("TurnOnIPCableLEDs", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("TurnOffIPCableLEDs", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("TurnOnIOCableLEDs", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("TurnOffIOCableLEDs", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("TurnOnAllCableLEDs", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("TurnOffAllCableLEDs", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("UpgradeFirmware", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("LoadTestFirmware", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("DisableTestFirmware", new ActionDescription("_RequestCompletedActions"));

        // Partition-changing actions share "_LogicalActions": on success they request
        // GetPartitioning for the whole platform, then notify listeners.
        descriptions.put("CreateHardPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("CreateSubPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("DestroyHardPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("DestroySubPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("SetHardPartitionAttributes", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("AssignLogicalCPUs", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("AssignMemory", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("AssignIOPort", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("PowerOnHardPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("PowerOffHardPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("ResetHardPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("StartSubPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("HaltOnSubPartition", new ActionDescription("_LogicalActions"));
        // Group copy of "_LogicalActions".
        descriptions.put("HaltOffSubPartition", new ActionDescription("_LogicalActions"));
        // Save actions only notify listeners and do not refresh partitioning.
        descriptions.put("SaveHardPartitionAssignments", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("SaveAllHardPartitionAssignments", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("SaveEntirePartitionDatabase", new ActionDescription("_RequestCompletedActions"));
        // Group copy of "_RequestCompletedActions".
        descriptions.put("SaveCDL", new ActionDescription("_RequestCompletedActions"));
    }

    /**
     * Fills name2action, used only by CreateDescendant; keys must equal the local names its XPath
     * can select, or its assertion fails.
     */
    static
    {
        // Each SystemBox element found in a GetTopology result triggers these seven actions, all
        // addressed to that element's id attribute.
        name2action.put("SystemBox", new String[]{
            "GetSystemBoxConfiguration",
            "GetSystemPowerSupplies",
            "GetSystemPowerInterfaces",
            "GetEnvironment",
            "GetAttentionIndicators",
            "GetIntrusions",
            "GetLogEntries"});
        // Each DualCPUModule found under a SystemBox or ComboBox triggers these two actions.
        name2action.put("DualCPUModule", new String[]{
            "GetFrequency",
            "GetEnvironment"});
        // IOBox gets the same set as ComboBox, without a CPU-specific query.
        name2action.put("IOBox", new String[]{
            "GetIOBoxConfiguration",
            "GetInternalPowerSupplies",
            "GetEnvironment",
            "GetAttentionIndicators",
            "GetIntrusions",
            "GetLogEntries"});
        // Stored as a single String rather than an array; CreateDescendant handles both shapes.
        name2action.put("IORiser", "GetPCISlotInfo");

        // Each ComboBox triggers these six actions.
        name2action.put("ComboBox", new String[]{
            "GetComboBoxConfiguration",
            "GetInternalPowerSupplies",
            "GetEnvironment",
            "GetAttentionIndicators",
            "GetIntrusions",
            "GetLogEntries"});
    }

    public ActionBase getAction()
    {
        return action;
    }

    /**
     * method to provide the object uses as identity than by separate one
     * @return the object itself by default
     */
    public Object getObjectFromIdentity()
    {
        // The identity object is the ActionBase, while ActionBase.getIdentityObject returns this
        // ServerAction, so each object identifies the other.
        return getAction();
    }

    /**
     * Method should be overwritten for classes that need more complicated behavior
     * @param object
     * @return  true if this implement Mergeable and object is another action (merging an action
     * into itself would copy its requests without end)
     */
    public boolean isMergableInto(Object object)
    {
        return object instanceof ServerAction && object != this;
    }

    /**
     * Method to perform merging, will be called only if isMergableInto returns true
     * INVARIANT - false == object.isMergableInto(this)
     * @param object ServerAction where should be merge in
     */
    public void mergeInto(Object object)
    {
        // Fails through Precondition when given anything but a ServerAction.
        Precondition.check(object instanceof ServerAction, "Valid o");
        ServerAction serverAction = (ServerAction) object;
        // Appends copies of the other action's request entries, which keep their ids and
        // listeners, so when this action's response is processed the other action's listeners are
        // notified too. Merging the same action twice adds its entries twice.
        requestProcessor.addAllRequest(serverAction.getRequestProcessor());
    }

    private RequestProcessor getRequestProcessor()
    {
        return requestProcessor;
    }

    /**
     * Each listener translates its stored raw id through getRequestId, so the array has one entry
     * per request, in merge order.
     */
    public String [] getRequestIds ()
    {
        return requestProcessor.getRequestIds ();
    }

    public ArrayList getListenersFinishRequested ()
    {
        return requestProcessor.getListenersFinishRequested ();
    }

    public void requestCompletelyProcessed (ArrayList requests)
    {
        requestProcessor.requestCompletelyProcessed (requests);
    }

    /**
     * Returned to the update manager by CreateUpdate. Every method delegates to this action at
     * call time instead of copying values, so the source reflects the document and requests as
     * they are when the update reads them.
     */
    public UpdateSource getUpdateSource()
    {
        return new UpdateSource()
        {
            public org.w3c.dom.Element getSourceXml()
            {
                return getAction().getActionXml();
            }

            public String getMarvelId()
            {
                return getAction().getMarvelId();
            }

            public String getSourceName()
            {
                return getAction().getActionName();
            }

            public void AddProcessingStep(String stepDescriptionWithMessage)
            {
                getAction().AddProcessingStep(stepDescriptionWithMessage);
            }

            public String[] getRequestIds()
            {
                return ServerAction.this.getRequestIds();
            }

            public ArrayList getListenersFinishRequested ()
            {
                return ServerAction.this.getListenersFinishRequested ();
            }

            public void requestCompletelyProcessed (ArrayList requests)
            {
                ServerAction.this.requestCompletelyProcessed (requests);
            }

            public boolean isRequestFinished(String requestId)
            {
                return ServerAction.this.isRequestFinished(requestId);
            }
        };
    }

    /**
     * Always starts with exactly one request entry, even when requestId and requestListener are
     * null; getKey relies on index 0 existing.
     */
    protected ServerAction(String actionName, String requestId, RequestListener requestListener, String destinationId, Parameter[] parameters, boolean forced, boolean vip)
    {
        action = new ActionBase(actionName, destinationId, parameters, forced);
        requestProcessor = new RequestProcessor (requestId, requestListener);
        this.vip = vip;
    }

    /**
     * Used for follow-up actions. With no previous action it is forced, not vip, and holds one
     * empty request entry. Otherwise it inherits forced and vip, and each previous listener issues
     * a fresh request id for the new action.
     */
    protected ServerAction(String actionName, String destinationId, Parameter[] parameters, ServerAction previousAction)
    {
        if (previousAction == null) {
            action = new ActionBase(actionName, destinationId, parameters, true);
            requestProcessor = new RequestProcessor (null, null);
            vip = false;
        } else {
            action = new ActionBase(actionName, destinationId, parameters, previousAction.getAction().getForced());
            // The copy constructor casts every non-null listener to MassiveRequestListener to
            // obtain the next id, so chained actions need listeners of that type.
            requestProcessor = new RequestProcessor (previousAction.requestProcessor);
            vip = previousAction.vip;
        }
    }

    /**
     * Expects the Result element to be present in the action document already, because getResult
     * and the result checks read it and call getAttribute on it. Returns true when every chosen
     * step returned true.
     */
    public boolean processResponse()
    {
        boolean result;
        boolean isOK;

        // Timing entries bracket the run so PrintActionTimings can show how long the steps took.
        getAction().AddProcessingStep("Action is processing.");
        // Counts both complete (OK) and partial (OK_MIX) results as success.
        isOK = getAction().isResultSuccess();
        // Builds e.g. "GetCabling[D1] response completed successfully", or on failure
        // "GetCabling[D1] response completed unsuccessfully with error: 'E', 'text'" from the
        // Result's error and desc attributes.
        String message = getAction().getActionName() + "[" +
            getAction().getDestinationId() + "] response completed " +
            (isOK ? "" : "un") + "successfully" +
            (isOK ? "" : " with error: '" +
            getAction().getResultError() + "', '" + getAction().getResultErrorDescription() + "'");
        // Successes go to the info log and failures to the main log.
        if (isOK) {
            Server.logInfo (message);
        } else {
            Server.log (message);
        }

        Vector processes = new Vector();
        // pickup appropriate processes according to action processing description
        if (getAction().isResultSuccess())
        {
            ActionDescription actionDescription;

            // Names missing from the table use "__Default", which is empty but keeps the default
            // flag, so they still get "__Last". For example, GetAlertSupport or
            // GetPMUAgentAddress, sent by steps below but not registered, run FillInID,
            // CreateUpdate and PrintActionTimings on success.
            if (descriptions.containsKey(getAction().getActionName()))
            {
                actionDescription = (ActionDescription) descriptions.get(getAction().getActionName());
            }
            else
            {
                actionDescription = (ActionDescription) descriptions.get("__Default");
            }
            // Order is "__First", then the action's own steps, then optionally "__Last"; steps
            // later in the list see the document as rewritten by earlier ones.
            processes.addAll(((ActionDescription) descriptions.get("__First")).getProcesses());
            processes.addAll(actionDescription.getProcesses());
            if (actionDescription.isProcessLastActions())
            {
                processes.addAll(((ActionDescription) descriptions.get("__Last")).getProcesses());
            }
        }
        else
        {
            // Action error description
            ActionDescription actionDescription = null;

            // The assignment inside the condition fetches the description only when the name is
            // registered. Only descriptions with errorSelfProcess run their own steps on failure,
            // and then without "__First" or "__Last".
            if (descriptions.containsKey(getAction().getActionName()) &&
                (actionDescription = (ActionDescription) descriptions.get(getAction().getActionName())).isErrorSelfProcess())
            {
                processes.addAll(actionDescription.getProcesses());
            }
            else
            {
                // All other failures, including unregistered names, only notify listeners with a
                // null category, so no update is created.
                processes.addAll(((ActionDescription) descriptions.get("__Error")).getProcesses());
            }
        }

        // The result is false only if some step returned false; every step shown here returns
        // true.
        result = process(processes);
        getAction().AddProcessingStep("Action processed.");

        return result;
    }

    /**
     * The empty-bodied loop stops at the first step that returns false and leaves result holding
     * that step's return value. An empty collection returns false.
     */
    private boolean process(Collection processes)
    {
        boolean result = false;

        for (Iterator iterator = processes.iterator(); iterator.hasNext() &&
            (result = ((ResponseProcess) iterator.next()).process(this)); )
        {
        }

        return result;
    }

    /**
     * Combines the same parts as getKey, so equal actions hash equally. Example: two GetCabling
     * actions to D1 XOR the same two hashes; control actions also fold in the first request id,
     * which mergeInto never changes because it only appends.
     */
    public int hashCode()
    {
        return getAction().getActionName().hashCode() ^
            getAction().getDestinationId().hashCode() ^
            (isControlAction() ? ((RequestProcessor.RequestInfoImpl)requestProcessor.requests.get(0)).getRequestId ().hashCode () : 0);
    }

    /**
     * Same name and destination, plus the same first request id for control actions, makes two
     * actions equal regardless of their document contents or the rest of their requests.
     */
    public boolean equals(Object second)
    {
        //
        // Detect equal from target external ID (identifying) rather then definition of equal (just to save overhead)
        // In the definition: equal means equal, then identifying is not equal but in the require behavior
        // in the first case it's required to be identify as equal, in the second go to the infinite loop
        return (second instanceof ServerAction) &&
               getKey().equals(((ServerAction) second).getKey());
    }

    /**
     * Example: "GetCabling:D1" for a query. For a control action the first request id is appended
     * with no separator, e.g. "PowerOnComponent:D1" followed by that id.
     */
    private String getKey ()
    {
        return getAction().getActionName() + ":" + getAction().getDestinationId() +
                (isControlAction() ? ((RequestProcessor.RequestInfoImpl)requestProcessor.requests.get(0)).getRequestId () : "");
    }

    /**
     * Unregistered action names count as non-control actions.
     */
    private boolean isControlAction ()
    {
        ActionDescription description = (ActionDescription)descriptions.get (getAction().getActionName());
        return description == null ? false : description.isControlAction();
    }

    public boolean isVip ()
    {
        return vip;
    }

    /**
     * The category tells listeners what kind of data the Result carries; it is null for
     * uncategorized notifications.
     */
    public void sendRequestEvent (String category)
    {
        requestProcessor.sendRequestEvent (category);
    }

    public boolean isRequestFinished (String requestId)
    {
        return requestProcessor.isRequestFinished (requestId);
    }

    /**
     * These three factories create an action with no request id or listener, so notifying
     * listeners does nothing. The first two use forced true and vip false.
     */
    public static ServerAction createAction(String actionName, String destinationId)
    {
        return new ServerAction(actionName, null, null, destinationId, null, true, false);
    }

    public static ServerAction createAction(String actionName, String destinationId, Parameter[] parameters)
    {
        return new ServerAction(actionName, null, null, destinationId, parameters, true, false);
    }

    public static ServerAction createAction(String actionName, String destinationId, boolean forced, boolean vip)
    {
        return new ServerAction(actionName, null, null, destinationId, null, forced, vip);
    }

    /**
     * Caller chooses forced and vip explicitly for a listener-backed request.
     */
    public static ServerAction createAction(String actionName, String requestId, RequestListener requestListener, String destinationId, boolean forced, boolean vip)
    {
        return new ServerAction(actionName, requestId, requestListener, destinationId, null, forced, vip);
    }

    /**
     * Chained factory with no parameters; see the second constructor for what is inherited.
     */
    public static ServerAction createAction(String actionName, String destinationId, ServerAction previousAction)
    {
        return new ServerAction(actionName, destinationId, null, previousAction);
    }

    /**
     * Requests with a listener default to forced and vip both true.
     */
    public static ServerAction createAction(String actionName, String requestId, RequestListener requestListener, String destinationId)
    {
        return new ServerAction(actionName, requestId, requestListener, destinationId, null, true, true);
    }

    public static ServerAction createAction(String actionName, String requestId, RequestListener requestListener, String destinationId, Parameter[] parameters)
    {
        return new ServerAction(actionName, requestId, requestListener, destinationId, parameters, true, true);
    }

    //////////////////////
    // Nested Classes //
    //////////////////////
    public static class Parameter
    {
        /**
         * A single value is written as the "value" attribute of the parameter element.
         */
        public Parameter(String name, String value)
        {
            parameterName = name;
            parameterValue = value;
        }

        /**
         * Stores the decimal string form, e.g. 3 becomes "3".
         */
        public Parameter(String name, int value)
        {
            parameterName = name;
            parameterValue = new Integer(value).toString();
        }

        /**
         * An array of ids is written as child elements that IDKnowledge parses from each id.
         */
        public Parameter(String name, String[] values)
        {
            parameterName = name;
            parameterValues = values;
        }

        /**
         * Creates a parameter with no value; createInputParameter asserts unless setValue is
         * called before it.
         */
        protected Parameter(String name)
        {
            parameterName = name;
        }

        /**
         * Clearing the array keeps the single value in charge, since createInputParameter checks
         * the single value first.
         */
        protected void setValue(String value)
        {
            parameterValue = value;
            parameterValues = null;
        }

        /**
         * Creates the element in the action's own document so it can be appended to its Input
         * element. Example: Parameter("Speed", 3) produces a Speed element in the smlan namespace
         * with value="3".
         */
        public org.w3c.dom.Element createInputParameter(Action action)
        {
            Element result =
                    action.getActionXml().getOwnerDocument().
                            createElementNS(smlanNamespace, smlanPrefix + parameterName);

            if (parameterValue != null)
            {
                result.setAttribute(parameterValueAttributeName, parameterValue);
            }
            else if (parameterValues != null)
            {
                // A fragment collects every parsed id so a single appendChild moves all of them
                // under the parameter element in order.
                DocumentFragment f = action.getActionXml().getOwnerDocument().createDocumentFragment();

                for (int i = 0; i < parameterValues.length; ++i)
                {
                    IDKnowledge.parseIDTo(f, parameterValues[i]);
                }
                result.appendChild(f);
            }
            else
            {
                // Reached only when neither a value nor an array was set.
                Assertion.check(false, "Known parameter's type.");
            }

            return result;
        }

        /**
         * Attribute name used for single-valued parameters.
         */
        private String parameterValueAttributeName = "value";
        private String parameterName;
        private String parameterValue;
        private String[] parameterValues;
    }

    /**
     * Non-static inner class: each ActionBase belongs to the ServerAction that created it, and
     * getServerAction returns that owner.
     */
    public class ActionBase
        implements Action, SeparateIdentity
    {
        //////////////
        // Fields //
        //////////////
        private Document actionDocument = null;
        private String actionName;
        private String destinationId;
        private String marvelId;
        private boolean forced;
        /**
         * Each entry is an Object[] of {Date, step text}, appended in call order and read back by
         * stepsTiming.
         */
        private List processingTimes;

        ///////////////////
        // Constructor //
        ///////////////////
        private ActionBase(String actionName, String destinationId, Parameter[] parameters, boolean forced)
        {
            this.actionName = actionName;
            this.destinationId = destinationId;
            // The marvel id is derived from the destination once, here; steps use it to address
            // the whole platform rather than the single destination.
            marvelId = IDKnowledge.recallMarvelId(destinationId);
            this.forced = forced;
            processingTimes = new ArrayList();
            // Recorded before the document is built so the timing log covers construction.
            AddProcessingStep("Action is creating.");
            // A fresh document per action; response steps later transform this same document in
            // place.
            actionDocument = Server.updateManager().documentBuilder().newDocument();
            org.w3c.dom.Element inputElement;
            {
                // The root element is named after the action itself, e.g. GetCabling in the smlan
                // namespace.
                org.w3c.dom.Element action = actionDocument.createElementNS(smlanNamespace, smlanPrefix + actionName);

                // With no prefix the namespace is declared as the default xmlns on the root.
                if (smlanPrefix.length() == 0)
                {
                    action.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", smlanNamespace);
                }
                else
                {
                    // Example: prefix "sm:" declares xmlns:sm, because the trailing colon is
                    // dropped only for the declaration name.
                    String prefix = smlanPrefix;

                    if (smlanPrefix.charAt(smlanPrefix.length() - 1) == ':')
                    {
                        prefix = smlanPrefix.substring(0, smlanPrefix.length() - 1);
                    }
                    action.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, smlanNamespace);
                }
                // Input holds the destination followed by the parameters.
                inputElement = actionDocument.createElementNS(smlanNamespace, smlanPrefix + "Input");
                // appendChild returns the appended node, so the chain nests them as root, then
                // Input, then the destination element parsed from destinationId.
                actionDocument.appendChild(action).
                        appendChild(inputElement).
                        appendChild(IDKnowledge.parseIDToDestination(actionDocument, destinationId));
            }
            // Parameters are appended after the destination, inside Input.
            setInputParameters(inputElement, parameters);
            Server.logInfo (actionName + "[" + destinationId + "] action");
            AddProcessingStep("Action created.");
        }

        ////////////////////////////////
        // Properties and Operations //
        ////////////////////////////////
        public String getActionName()
        {
            return actionName;
        }

        public String getDestinationId()
        {
            return destinationId;
        }

        public String getMarvelId()
        {
            return marvelId;
        }

        public boolean getForced()
        {
            return forced;
        }

        public void SetForcedOn()
        {
            forced = true;
        }

        public void AddProcessingStep(String stepDescriptionWithMessage)
        {
            // Stamps the current time; the text is stored as given.
            processingTimes.add(new Object[]{new Date(), stepDescriptionWithMessage});
        }

        /**
         * Produces a header line, then one line per step of the form tab, timestamp, then the
         * quoted description, in the order the steps were added.
         */
        public String stepsTiming()
        {
            StringBuffer result = new StringBuffer();
            int index;

            result.append("Action '" + actionName + "' steps timing:\n");
            for (index = 0; index < processingTimes.size(); ++index)
            {
                Object[] step = (Object[]) processingTimes.get(index);
                result.append("\t" + Server.getDefaultDateTimeStamp((Date) step[0]) + "'" + step[1] + "'\n");
            }

            return result.toString();
        }

        /**
         * Null arrays and null entries are skipped, so optional parameters can be passed as null
         * slots.
         */
        protected void setInputParameters(org.w3c.dom.Element input, Parameter[] parameters)
        {
            if (parameters != null)
            {
                for (int i = 0; i < parameters.length; ++i)
                {
                    Parameter p = parameters[i];

                    if (p != null)
                    {
                        input.appendChild(p.createInputParameter(this));
                    }
                }
            }
        }

        public org.w3c.dom.Element getResult()
        {
            // Returns the first Result element in the smlan namespace anywhere in the document, or
            // null when no response has been merged in yet.
            return (Element) actionDocument.getElementsByTagNameNS(smlanNamespace, "Result").item(0);
        }

        public String getResultError()
        {

            // DOM getAttribute returns an empty string for a missing attribute, so a Result
            // without an error attribute is neither OK nor OK_MIX.
            return getResult().getAttribute("error");
        }

        public String getResultErrorDescription()
        {
            return getResult().getAttribute("desc");
        }

        /**
         * Treats partial success as success; steps that need a fully clean result call
         * isResultCompletelySuccess instead.
         */
        public boolean isResultSuccess()
        {
            return isResultCompletelySuccess() || isResultPartiallySuccess();
        }

        public boolean isResultCompletelySuccess()
        {
            return ActionResultConstants.OK.equals(getResultError());
        }

        public boolean isResultPartiallySuccess()
        {
            return ActionResultConstants.OK_MIX.equals(getResultError());
        }

        /**
         * Compares the Result's status attribute with the literal "0005"; the alert steps use it
         * to turn off alert support.
         */
        public boolean isInvalidCommandCodeStatus()
        {
            return "0005".equals (getResult ().getAttribute ("status"));
        }

        public ServerAction getServerAction()
        {
            return ServerAction.this;
        }

        /**
         * Steps pass this root's owner document to transforms that rewrite the whole document.
         */
        public org.w3c.dom.Element getActionXml()
        {
            return actionDocument.getDocumentElement();
        }

        public boolean isVip ()
        {
            return getServerAction().isVip ();
        }

        /**
         * Points back to the owning ServerAction; see getObjectFromIdentity for the reverse link.
         */
        public Object getIdentityObject ()
        {
            return getServerAction ();
        }
    }

    /**
     * Request processor to hide from ServerAction API
     */
    private class RequestProcessor
    {
        /**
         * Entries are RequestInfoImpl objects. Index 0 is the original request, which getKey and
         * hashCode use for control actions.
         */
        private List requests = new ArrayList ();

        /**
         * Always adds one entry, even when both arguments are null.
         */
        public RequestProcessor (String requestId, RequestListener requestListener)
        {
            requests.add (new RequestInfoImpl (requestId, requestListener));
        }

        /**
         * Does not copy ids: each listener is asked for a new id, so the chained action reports
         * under its own request ids.
         */
        public RequestProcessor (RequestProcessor original)
        {
            for (int i = 0; i < original.requests.size (); i++)
            {
                RequestInfoImpl requestInfo = (RequestInfoImpl)original.requests.get (i);
                addAdditionalRequest (requestInfo.getRequestListener ());
            }
        }

        /**
         * Entries without a listener keep a null id and are skipped by notification and finish
         * checks that test the listener.
         */
        private void addAdditionalRequest (RequestListener requestListener)
        {
            String additionalRequestId = null;

            if (requestListener != null)
            {
                additionalRequestId = ((MassiveRequestListener)requestListener).getNextRequestId ();
            }
            requests.add (new RequestInfoImpl (additionalRequestId, requestListener));
        }

        /**
         * Copies each entry's id and listener into new entries created in this processor, so their
         * getServerAction returns this processor's action, not the merged one.
         */
        public void addAllRequest (RequestProcessor processor)
        {
            for (int i = 0; i < processor.requests.size (); i++)
            {
                RequestInfoImpl requestInfo = (RequestInfoImpl)processor.requests.get (i);
                requests.add (new RequestInfoImpl (requestInfo));
            }
        }

        /**
         * Each entry with a listener receives its own event carrying that entry and the current
         * Result element, together with the category.
         */
        public void sendRequestEvent (String category)
        {
            if (requests.size () == 0)
            {
                // Do nothing
                return;
            }
            for (int i = 0; i < requests.size (); i++)
            {
                RequestInfoImpl requestInfo = (RequestInfoImpl)requests.get (i);
                RequestListener requestListener = requestInfo.getRequestListener ();
                if (requestListener != null)
                {
                    requestListener.requestFinished (
                            new RequestEvent (requestInfo, ServerAction.this.getAction ().getResult ()), category);
                }
            }
        }

        /**
         * Calls getRequestId on every entry's listener, so every entry here needs a non-null
         * listener.
         */
        public String[] getRequestIds ()
        {
            String [] requestIds = new String [requests.size ()];
            for (int i = 0; i < requests.size (); i++)
            {
                RequestInfoImpl requestInfo = (RequestInfoImpl)requests.get (i);
                requestIds [i] = requestInfo.getRequestListener ().getRequestId (requestInfo.getRequestId ());
            }
            return requestIds;
        }

        /**
         * The first entry whose raw id equals requestId decides the answer; no match gives false.
         * requestId must be non-null because equals is called on it.
         */
        public boolean isRequestFinished (String requestId)
        {
            boolean result = false;
            for (int i = 0; i < requests.size (); i++)
            {
                RequestInfoImpl requestInfo = (RequestInfoImpl)requests.get (i);
                if (requestId.equals (requestInfo.getRequestId ()))
                {
                    if (requestInfo.getRequestListener ().isRequestFinished (new RequestEvent (requestInfo, null)))
                    {
                        result = true;
                    }
                    break;
                }
            }
            return result;
        }

        /**
         * Returns the entries themselves, not their listeners, so the list can be passed straight
         * to requestCompletelyProcessed.
         */
        public ArrayList getListenersFinishRequested ()
        {
            ArrayList result = new ArrayList ();
            for (int i=0; i<requests.size (); i++)
            {
                RequestInfoImpl requestInfo = (RequestInfoImpl)requests.get (i);
                RequestListener requestListener = requestInfo.getRequestListener ();
                if (requestListener != null && requestListener.isFinishUpdateBatchRequested (new RequestEvent (requestInfo, null)))
                {
                    result.add (requestInfo);
                }
            }
            return result;
        }

        /**
         * The parameter shadows the requests field, so this iterates only the list passed in,
         * normally the one from getListenersFinishRequested. Each element needs a non-null
         * listener.
         */
        public void requestCompletelyProcessed (ArrayList requests)
        {
            for (int i=0; i<requests.size (); i++)
            {
                RequestInfo requestInfo = (RequestInfo)requests.get (i);
                requestInfo.getRequestListener ().requestCompletelyProcessed (new RequestEvent (requestInfo, null));
            }
        }

        //
        // Nested classes
        //

        private class RequestInfoImpl implements RequestInfo
        {
            /**
             * Raw id as issued by the listener; getRequestIds converts it for reporting.
             */
            private String requestId;
            private RequestListener requestListener;

            /**
             * Shares the original's listener object and copies its id string reference.
             */
            public RequestInfoImpl (RequestInfo original)
            {
                this.requestId = original.getRequestId ();
                this.requestListener = original.getRequestListener ();
            }

            public RequestInfoImpl (String requestId, RequestListener requestListener)
            {
                this.requestId = requestId;
                this.requestListener = requestListener;
            }

            public String getRequestId ()
            {
                return requestId;
            }

            public RequestListener getRequestListener ()
            {
                return requestListener;
            }

            /**
             * Resolves to the action that owns the processor in which this entry was created,
             * which after a merge is the action merged into.
             */
            public ServerAction getServerAction ()
            {
                return ServerAction.this;
            }
        }

    }

    /**
     * Concrete action processing description, contains all processing steps that required to performs the action.
     * All known from documentation actions covered by this class instances.
     */
    private static class ActionDescription
    {
        /**
         * Control actions are told apart by their first request id in equality and hashing.
         */
        private boolean isControlAction = false;
        /**
         * Fixed-size list from Arrays.asList; group copies share this same list.
         */
        private List processes;
        // If the flag is <code>true</code> the __Last actions list will be added to this list, otherwise
        // just this list will be returned.
        private boolean wouldProcessLastActions = true;
        /**
         * When true, a failed response runs this list alone instead of "__Error".
         */
        private boolean errorSelfProcess = false;

        /**
         * The group must already be registered; its flags and step list are copied, so later group
         * edits are not seen apart from the shared list.
         */
        public ActionDescription (String groupName)
        {
            Precondition.check (descriptions.containsKey (groupName), "Known action description group");
            ActionDescription description = (ActionDescription)descriptions.get (groupName);
            isControlAction = description.isControlAction ();
            processes = (List)description.getProcesses ();
            wouldProcessLastActions = description.isProcessLastActions ();
            errorSelfProcess = description.isErrorSelfProcess ();
        }

        /**
         * Defaults: not a control action, "__Last" appended, failures go to "__Error".
         */
        public ActionDescription(ResponseProcess[] processes)
        {
            this.processes = Arrays.asList(processes);
        }

        /**
         * Used only by "__Error", which sets the last flag to false.
         */
        public ActionDescription(ResponseProcess[] processes, boolean wouldProcessLastActions)
        {
            this.processes = Arrays.asList(processes);
            this.wouldProcessLastActions = wouldProcessLastActions;
        }

        /**
         * Control action constructor; errorSelfProcess stays false.
         */
        public ActionDescription(boolean isControlAction, ResponseProcess[] processes, boolean wouldProcessLastActions)
        {
            this.isControlAction = isControlAction;
            this.processes = Arrays.asList(processes);
            this.wouldProcessLastActions = wouldProcessLastActions;
        }

        /**
         * The only constructor that can set errorSelfProcess.
         */
        public ActionDescription(ResponseProcess[] processes, boolean wouldProcessLastActions, boolean errorSelfProcess)
        {
            this.processes = Arrays.asList(processes);
            this.wouldProcessLastActions = wouldProcessLastActions;
            this.errorSelfProcess = errorSelfProcess;
        }

        public boolean isControlAction ()
        {
            return isControlAction;
        }

        public Collection getProcesses()
        {
            return processes;
        }

        public boolean isProcessLastActions()
        {
            return wouldProcessLastActions;
        }

        public boolean isErrorSelfProcess()
        {
            return errorSelfProcess;
        }
    }

    //////////////////////////////////////////////////
    // Common steps for all request job's processes //
    //////////////////////////////////////////////////
    private interface ResponseProcess
    {
        /**
         * Processes required response step, being associated with concrete action.
         *
         * @param owner action's container
         * @return step's completion status code
         */
        public boolean process(ServerAction owner);
    }

    /**
     * Notifies every listener of the action; a null category comes from the no-argument form.
     */
    private static class SendRequestEvent implements ResponseProcess
    {
        private String category = null;

        public SendRequestEvent ()
        {
        }

        public SendRequestEvent (String category)
        {
            this.category = category;
        }

        /**
         * Always returns true, so later steps keep running.
         */
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("SendRequestEvent started.");
            owner.sendRequestEvent (category);
            owner.getAction().AddProcessingStep("SendRequestEvent ended.");

            return true;
        }
    }

    /**
     * Rewrites ids in the action document using the marvel type last stored for this platform,
     * which GetTopology sets through SetUpMarvelType before its own FillInID runs.
     */
    private static class FillInID implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("FillInID started.");
            if (owner.getAction().isResultSuccess())
            {
                IDKnowledge.FillInID(owner.getAction().getActionXml().getOwnerDocument(),
                    Server.storage().getMarvelType(owner.getAction().getMarvelId()));
            }
            owner.getAction().AddProcessingStep("FillInID ended.");

            return true;
        }
    }

    /**
     * Publishes the live update source, so the update reads the document as rewritten by the
     * earlier steps.
     */
    private static class CreateUpdate implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("CreateUpdate started.");
            if (owner.getAction().isResultSuccess())
            {
                Server.updateManager().createNewUpdate(owner.getUpdateSource());
            }
            owner.getAction().AddProcessingStep("CreateUpdate ended.");

            return true;
        }
    }

    /**
     * Applies an XSLT to the action document in place; the resolver exposes the storage document
     * under the given URN so the stylesheet can look up physical data.
     */
    private static class ConnectLogical2Physical implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("ConnectLogical2Physical started.");
            if (owner.getAction().isResultSuccess())
            {
                XMLUtils.transformInto(
                    owner.getAction().getActionXml().getOwnerDocument(),
                    Server.getServerConfiguration().mapDataPath("ConnectLogical2Physical.xslt"),
                    new ServerURIResolver("urn:amsd.com:mpmu:server:storage",
                        Server.storage().getMarvels().getOwnerDocument()));
            }
            owner.getAction().AddProcessingStep("ConnectLogical2Physical ended.");

            return true;
        }
    }

    /**
     * Merges stored configuration into the response only for a successful result on a platform the
     * configuration manager reports as alive.
     */
    private static class MergeWithConfiguration implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("MergeWithConfiguration started.");
            if (owner.getAction().isResultSuccess() &&
                Server.configurationManager().isMarvelAlive(owner.getAction().getMarvelId()))
            {
                // Records whether the transform emitted "Invalid Configuration". Returning true
                // for that message tells the caller it was handled, and the flag makes
                // isTransformIntoProceeding false.
                MessageListener messageListener = new MessageListener()
                {
                    private boolean fConfigurationFailed = false;

                    public boolean messageArrived(String message)
                    {
                        boolean invalidConfiguration = "Invalid Configuration".equals(message);

                        fConfigurationFailed |= invalidConfiguration;

                        return invalidConfiguration;
                    }

                    public boolean isTransformIntoProceeding()
                    {
                        return !fConfigurationFailed;
                    }
                };
                // Builds a separate document holding the platform configurations so the stylesheet
                // can reach it through the resolver URN.
                Document configurationDocument
                    =
                    Server.updateManager().documentBuilder().newDocument();

                configurationDocument.appendChild(Server.configurationManager().getMarvelConfigurations(
                    configurationDocument));
                // Logs both inputs under "MergeConfiguration" before the transform changes the
                // action document.
                Server.log("MergeConfiguration",
                    "Action '" + owner.getAction().getActionName() + "'",
                    owner.getAction().getActionXml());
                Server.log("MergeConfiguration", "Configuration", configurationDocument.getDocumentElement());
                // First attempt merges with configuration and reports messages to the listener.
                XMLUtils.transformInto(
                    owner.getAction().getActionXml().getOwnerDocument(),
                    Server.getServerConfiguration().mapDataPath("MergeConfiguration.xslt"),
                    new ServerURIResolver("urn:amsd.com:mpmu:server:configuration", configurationDocument),
                    messageListener);
                // When the configuration was reported invalid, the stylesheet is run again on the
                // same document with MergeWithoutConfiguration=true and no listener.
                if (!messageListener.isTransformIntoProceeding())
                {
                    // try to merge again w/o configuration
                    HashMap parameters = new HashMap();

                    parameters.put("MergeWithoutConfiguration", "true");
                    XMLUtils.transformInto(
                        owner.getAction().getActionXml().getOwnerDocument(),
                        Server.getServerConfiguration().mapDataPath("MergeConfiguration.xslt"),
                        parameters,
                        new ServerURIResolver("urn:amsd.com:mpmu:server:configuration", configurationDocument));
                }
            }
            owner.getAction().AddProcessingStep("MergeWithConfiguration ended.");

            return true;
        }
    }

    /**
     * Fans out per-component queries: every element matched by the XPath triggers the actions
     * listed for its local name in name2action.
     */
    private static class CreateDescendant implements ResponseProcess
    {
        private String xPathExpr;

        public CreateDescendant(String xPathExpr)
        {
            this.xPathExpr = xPathExpr;
        }

        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("CreateDescendant started.");

            // Failed results send nothing but still return true so later steps run.
            if (!owner.getAction().isResultSuccess())
            {
                owner.getAction().AddProcessingStep("CreateDescendant ended w/o processing.");
                return true;
            }

            // Collect resources from document
            XPathExecution xPathExecution = new XPathExecution(xPathExpr, XPathExecution.defaultMarvelPrefixMapping);
            // Evaluates the XPath over the whole action document with the default marvel prefix
            // mapping.
            Iterator resources = xPathExecution.execute(owner.getAction().getActionXml().getOwnerDocument());
            Assertion.check(resources != null, "Valid NodeIterator");

            while (resources.hasNext())
            {
                Node resource = (Node)resources.next();
                Assertion.check(resource instanceof Element, "Process only elements");
                Element resourceElement = (Element)resource;

                // The local name must be a name2action key, and the id attribute supplies the
                // destination for every request sent for that element.
                Assertion.check(name2action.containsKey(resourceElement.getLocalName()), "Valid xPath expression");
                Assertion.check(resourceElement.getAttribute("id") != null, "Valid element from xPath expression");

                // The value is either a String or a String[]; any other type fails the assertion
                // below.
                Object actionNames = name2action.get(resourceElement.getLocalName());
                if (actionNames instanceof String)
                {
                    // Send request to server
                    RequestManager.sendAction((String)actionNames, resourceElement.getAttribute("id"), owner);
                }
                else if (actionNames instanceof String[])
                {
                    // Send all requests (just in case there are several for one element)
                    for (int i = 0; i < ((String[])actionNames).length; i++)
                    {
                        // Every name in the array is sent for the same element id, in array order.
                        RequestManager.sendAction(((String[])actionNames)[i], resourceElement.getAttribute("id"), owner);
                    }
                }
                else
                {
                    Assertion.check(false, "String or String[] only valid for action(s) name.");
                }

            }

            owner.getAction().AddProcessingStep("CreateDescendant ended.");
            return true;
        }
    }

    /**
     * Requests GetCabling for the whole platform (the marvel id), not only the destination.
     */
    private static class CreateCabling implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("CreateCabling started.");

            if (owner.getAction().isResultSuccess())
            {
                RequestManager.sendAction("GetCabling", owner.getAction().getMarvelId(), owner);
            }

            owner.getAction().AddProcessingStep("CreateCabling ended.");
            return true;
        }
    }

    /**
     * fForce true always requests GetIPConnections; false requests it only while the platform has
     * no logical configuration.
     */
    private static class CreateIPConnections implements ResponseProcess
    {
        boolean fForce;
        public CreateIPConnections()
        {
            fForce = true;
        }
        /**
         * Example: CreateIPConnections(true) sets fForce false, so on GetTopology a platform that
         * already has logical configurations does not request GetIPConnections again.
         */
        public CreateIPConnections(boolean onlyIfUnconfigured)
        {
            fForce = !onlyIfUnconfigured;
        }

        /**
         * Requires a successful result; the configuration manager is consulted only when fForce is
         * false.
         */
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("CreateIPConnections started.");

            /**
             * Create a IP Connection only if it does not exists.
             */
            if (owner.getAction().isResultSuccess() &&
                (fForce || !Server.configurationManager().isLogicalConfigurationsExist(owner.getAction().getMarvelId())))
            {
                RequestManager.sendAction("GetIPConnections", owner.getAction().getMarvelId(), owner);
            }

            owner.getAction().AddProcessingStep("CreateIPConnections ended.");
            return true;
        }
    }

    /**
     * Requests GetPartitioning for the platform after a successful result.
     */
    private static class CreatePartitioning implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("CreatePartitioning started.");

            if (owner.getAction().isResultSuccess())
            {
                RequestManager.sendAction("GetPartitioning", owner.getAction().getMarvelId(), owner);
            }

            owner.getAction().AddProcessingStep("CreatePartitioning ended.");
            return true;
        }
    }

    /**
     * GetAlertSupport is not registered in the table, so its response runs "__Default" plus
     * "__Last".
     */
    private static class CreateAlertSupport implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("CreateAlertSupport started.");
            if (owner.getAction().isResultSuccess())
            {
                RequestManager.sendAction("GetAlertSupport", owner.getAction().getMarvelId(), owner);
            }
            owner.getAction().AddProcessingStep("CreateAlertSupport ended.");

            return true;
        }
    }

    /**
     * GetPMUAgentAddress is also unregistered and is handled the same way.
     */
    private static class CreatePMUAgentAddress implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("CreatePMUAgentAddress started.");
            if (owner.getAction().isResultSuccess())
            {
                RequestManager.sendAction("GetPMUAgentAddress", owner.getAction().getMarvelId(), owner);
            }
            owner.getAction().AddProcessingStep("CreatePMUAgentAddress ended.");

            return true;
        }
    }

    /**
     * Acts only on failure, which it sees because GetLogEntries processes its own errors; success
     * does nothing here.
     */
    private static class LogPollUnsuccessfullCheck implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("LogPollUnsuccessfullCheck started.");
            if (!owner.getAction().isResultSuccess())
            {
                Server.logManager().logPollUnsuccessfull(owner.getAction().getDestinationId());
            }
            owner.getAction().AddProcessingStep("LogPollUnsuccessfullCheck ended.");

            return true;
        }
    }

    /**
     * Derives the logical CPU layout from the IP connections response and stores it with the
     * configuration manager.
     */
    private static class SetUpLogicalCPUs implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("SetUpLogicalCPUs started.");
            if (owner.getAction().isResultSuccess())
            {
                // Pass the marvel type to the CreateLogical transformation
                String marvelType = Server.storage().getMarvelType(owner.getAction().getMarvelId());
                HashMap marvelTypeParameter = new HashMap();

                // The platformType parameter is omitted when no type has been stored, leaving the
                // stylesheet's default in effect.
                if (marvelType != null)
                {
                    marvelTypeParameter.put("platformType", marvelType);
                }

                Document document = Server.updateManager().documentBuilder().newDocument();
                // The transform returns a node from another document, so its first child is
                // deep-imported before it becomes the root of the new one.
                Node root = document.importNode(
                    XMLUtils.transform(
                        owner.getAction().getActionXml().getOwnerDocument(),
                        Server.getServerConfiguration().mapDataPath("CreateLogical.xslt"),
                        marvelTypeParameter).
                        getFirstChild(),
                    true);

                document.appendChild(root);
                Server.configurationManager().setUpLogicalCPUs(owner.getAction().getMarvelId(), document);
            }
            owner.getAction().AddProcessingStep("SetUpLogicalCPUs ended.");

            return true;
        }
    }

    /**
     * Any result that is not a complete success, including a partial one, sets the platform to
     * timeout or error; only a clean OK sets it to OK.
     */
    private static class SetUpMarvelStatus implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("SetUpMarvelStatus started.");
            if (!owner.getAction().isResultCompletelySuccess())
            {
                // Error code 1 is treated as a timeout
                if (ActionResultConstants.TIMEOUT.equals(owner.getAction().getResultError()))
                {
                    Server.updateManager().setMarvelStateTimeOut(owner.getAction().getMarvelId());
                }
                else
                {
                    Server.updateManager().setMarvelStateError(owner.getAction().getMarvelId());
                }
            }
            else
            {
                Server.updateManager().setMarvelStateOK(owner.getAction().getMarvelId());
            }
            owner.getAction().AddProcessingStep("SetUpMarvelStatus ended.");

            return true;
        }
    }

    /**
     * The logged timings include this step's own start entry but not its end entry.
     */
    private static class PrintActionTimings implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("PrintActionTimings started.");
            Server.log("ActionTimings",
                "=============================================================\n" +
                owner.getAction().stepsTiming() +
                Server.getDefaultDateTimeStamp() +
                "=============================================================");
            owner.getAction().AddProcessingStep("PrintActionTimings ended.");

            return true;
        }
    }

    /**
     * Any SystemBox element anywhere in the response marks the platform as "8P System"; otherwise
     * it is stored as "2P System".
     */
    private static class SetUpMarvelType implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction().AddProcessingStep("SetUpMarvelType started.");
            if (owner.getAction().isResultSuccess())
            {
                String type =
                    XPathExecution.evaluateBoolean(
                    "//mv:SystemBox",
                    owner.getAction().getActionXml(),
                    XPathExecution.defaultMarvelPrefixMapping) ?
                    "8P System" : "2P System";
                Server.storage().setMarvelType(owner.getAction().getMarvelId(), type);
            }
            owner.getAction().AddProcessingStep("SetUpMarvelType ended.");

            return true;
        }
    }

    /**
     * Whether a SubscriptionId element is present decides the branch, not the result code. A
     * subscription means the platform answered again, so its state returns to OK and its data is
     * refreshed.
     */
    private static class ProcessAlertsOnError implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction ().AddProcessingStep ("ProcessAlertsOnError started.");
            String marvelId = owner.getAction().getMarvelId();
            Element resultElement = owner.getAction().getActionXml ();
            // getElementsByTagName matches the qualified name, which equals the local name while
            // smlanPrefix is empty.
            NodeList nodeList = resultElement.getElementsByTagName ("SubscriptionId");
            if (nodeList.getLength () > 0)
            {
                // Retrieve Subscription ID if the action was successful
                Assertion.check (1 == nodeList.getLength (), "There cannot be more than one SubscriptionId element");
                Element element = (Element)nodeList.item (0);
                // Stores the value attribute of the single SubscriptionId element.
                Server.updateManager ().setMarvelAlertSubscriptionId (marvelId, element.getAttribute ("value"));

                Server.updateManager().setMarvelStateOK(marvelId);
                Server.log(owner.getAction().getActionName() + "[" +
                    owner.getAction().getDestinationId() + "] platform state returned to OK - refreshing...");

                // Waits half a second before the refresh requests are sent.
                try {
                    Thread.sleep (500);
                } catch (InterruptedException e) {
                    // ignore
                }

                // Refresh the platform data
                RequestManager.sendAction("GetTopology", marvelId, owner);
                // The refresh covers topology, cabling, partitioning and IP connections, each
                // addressed to the marvel id.
                RequestManager.sendAction("GetCabling", marvelId, owner);
                RequestManager.sendAction("GetPartitioning", marvelId, owner);
                RequestManager.sendAction("GetIPConnections", marvelId, owner);
            }
            else
            {
                // No subscription: drop the stored id, and disable alert support only when the
                // status attribute is "0005".
                Server.updateManager ().removeMarvelAlertSubscriptionId (marvelId);
                Assertion.check (!owner.getAction ().isResultCompletelySuccess (), "Action should be failed");
                // Set alert support to false - future alerts won't be supported for this marvel
                if (owner.getAction ().isInvalidCommandCodeStatus ())
                {
                    Server.updateManager ().setMarvelAlertSupport (marvelId, false);
                }
            }

            owner.getAction ().AddProcessingStep ("ProcessAlertsOnError ended.");
            return true;
        }
    }

    /**
     * Like ProcessAlertsOnError, but a missing subscription also moves the platform state to
     * timeout or error, and success triggers no refresh.
     */
    private static class ProcessAlertsOn implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction ().AddProcessingStep ("ProcessAlertsOn started.");
            String marvelId = owner.getAction().getMarvelId();
            Element resultElement = owner.getAction().getActionXml ();
            NodeList nodeList = resultElement.getElementsByTagName ("SubscriptionId");
            if (nodeList.getLength () > 0)
            {
                // Retrieve Subscription ID if the action was successful
                Assertion.check (1 == nodeList.getLength (), "There cannot be more than one SubscriptionId element");
                Element element = (Element)nodeList.item (0);
                Server.updateManager ().setMarvelAlertSubscriptionId (marvelId, element.getAttribute ("value"));
            }
            else
            {
                // Removed before the checks, so a failed AlertsOn always leaves the platform
                // without a stored subscription id.
                Server.updateManager ().removeMarvelAlertSubscriptionId (marvelId);

                Assertion.check (!owner.getAction ().isResultCompletelySuccess (), "Action should be failed");
                // Set alert support to false - future alerts won't be supported for this marvel
                if (owner.getAction ().isInvalidCommandCodeStatus ())
                {
                    Server.updateManager ().setMarvelAlertSupport (marvelId, false);
                }

                // Error code 1 is treated as a timeout
                if (ActionResultConstants.TIMEOUT.equals(owner.getAction().getResultError()))
                {
                    Server.updateManager().setMarvelStateTimeOut(marvelId);
                    Server.log (owner.getAction ().getActionName () + "[" +
                            owner.getAction ().getDestinationId () + "] platform state changed to timeout");
                }
                else
                {
                    Server.updateManager().setMarvelStateError(marvelId);
                    Server.log (owner.getAction ().getActionName () + "[" +
                            owner.getAction ().getDestinationId () + "] platform state changed to error");
                }
            }

            owner.getAction ().AddProcessingStep ("ProcessAlertsOn ended.");
            return true;
        }
    }

    /**
     * The result code decides the branch here; the existing comment below covers partial results.
     */
    private static class ProcessAlertsRenew implements ResponseProcess
    {
        public boolean process(ServerAction owner)
        {
            owner.getAction ().AddProcessingStep ("ProcessAlertsRenew started.");
            String marvelId = owner.getAction().getMarvelId();
            Element resultElement = owner.getAction().getActionXml ();
            // Here success means error code "0" alone, so a partial result ("10") drops the
            // subscription like any failure. On success exactly one SubscriptionId element must be
            // present.
            if (!owner.getAction ().isResultCompletelySuccess ())
            {
                // Alert support is turned off only for the "0005" status; any other failure just
                // drops the subscription id.
                Server.updateManager ().removeMarvelAlertSubscriptionId (marvelId);
                // Set alert support to false - future alerts won't be supported for this marvel
                if (owner.getAction ().isInvalidCommandCodeStatus ())
                {
                    Server.updateManager ().setMarvelAlertSupport (marvelId, false);
                }
            }
            else
            {
                // Retrieve Subscription ID since the call is successful
                NodeList nodeList = resultElement.getElementsByTagName ("SubscriptionId");
                // Fails the assertion unless exactly one SubscriptionId is present; the remaining
                // lines then read item 0.
                Assertion.check (1 == nodeList.getLength (), "There should be exactly one SubscriptionId parameter");
                Element element = (Element)nodeList.item (0);
                Server.updateManager ().setMarvelAlertSubscriptionId (marvelId, element.getAttribute ("value"));
            }
            
            owner.getAction ().AddProcessingStep ("ProcessAlertsRenew ended.");
            return true;
        }
    }

}

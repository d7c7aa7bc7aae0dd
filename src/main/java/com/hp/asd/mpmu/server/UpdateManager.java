/*
 * Keeps a single process-wide registry of update listeners and pushes XML update elements to them.
 * The registry maps a marvel id, or "*" for all marvels, to category names, and each category to a
 * Vector of listeners. addUpdateListener enforces the category dependencies and sends a one-time
 * root snapshot to a listener new to that marvel. createNewUpdate turns an UpdateSource's XML into
 * individual update elements and routes each one by category or by explicit request id. The state
 * and alert setters broadcast attribute directives to every listener of a marvel. When a removal
 * leaves a marvel with no subscriptions, the marvel is disconnected on a background thread and
 * threads blocked in waitForMarvelRemoved are woken.
 */
package com.hp.asd.mpmu.server;

import com.hp.asd.mpmu.server.utils.XMLUtils;
import com.hp.asd.mpmu.util.error.Assertion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Passes itself as the event source for state directives and root snapshots; its three RequestInfo
 * getters at the end each return null.
 */
public class UpdateManager
    implements RequestInfo
{
    /**
     * Created by the first constructor call and shared through documentBuilder() by every
     * directive and snapshot builder.
     */
    private static DocumentBuilderSynchronized documentBuilder = null;
    /**
     * Lazily created by updateManager(); the constructor is private, so this is the only instance.
     */
    private static UpdateManager updateManager = null;

    /* this map is non-synchronized, so, sync explicitly to access */
    private Map subscriptions;

    /* category -> category the listener must already be subscribed to */
    private Map categoryDependency;

    /**
     * Values written to the marvel element's state attribute: "unknown" appears only in the root
     * snapshot, and the others arrive later as AttributeUpdate directives.
     */
    private static final String marvelStateAttributeName = "state";
    private static final String marvelStateAttributeOKValue = "ok";
    private static final String marvelStateAttributeTOValue = "noResponse";
    private static final String marvelStateAttributeERValue = "error";
    private static final String marvelStateAttributeUKValue = "unknown";
    private static final String marvelStateAttributeRMValue = "removed";
    /**
     * Alert attribute names; the subscription id one is set or deleted, and the support one
     * carries "true" or "false".
     */
    private static final String marvelAlertSubscriptionIdAttributeName =
        "alertSubscriptionId";
    private static final String marvelAlertSupportIdAttributeName =
        "alertSupport";

    /**
     * Monitor for the handshake between waitForMarvelRemoved and removeSubscription. It is
     * separate from this, so a waiter blocks without holding the manager's monitor, which every
     * removal path holds when it reaches removeSubscription.
     */
    private Object marvelRemovedCompletionPoint = new Object();

    /**
     * Marvel id a waiter is blocked on; only one id is held, set by a waiter while it is null and
     * cleared in removeSubscription, which then wakes every waiter to check its own marvel again.
     */
    private String marvelIdOfMarvelRemovedCompletionPoint;

    /**
     * Synchronized on the class so that concurrent first calls cannot create two managers.
     */
    static synchronized UpdateManager updateManager ()
    {
        if (updateManager == null)
            updateManager = new UpdateManager ();
        return updateManager;
    }

    /**
     * Builds the shared document builder only if none exists yet, then fills the category
     * dependency table.
     */
    private UpdateManager ()
    {
        if (documentBuilder == null)
            documentBuilder = new DocumentBuilderSynchronized ();

        // Example: subscribing a listener to "cabling" for a marvel is accepted only if that same
        // listener is already under "physical" for the same marvel id; "ipconnections" needs
        // "logical".
        categoryDependency = new HashMap ();
        categoryDependency.put ("environment", "physical");
        categoryDependency.put ("indications", "physical");
        categoryDependency.put ("cabling", "physical");
        categoryDependency.put ("ipconnections", "logical");
    }

    public DocumentBuilderSynchronized documentBuilder ()
    {
        return documentBuilder;
    }

    /**
     * Builds the snapshot a listener receives on its first subscription to a marvel: an
     * ElementUpdate root, with parentElementID "MVS", that wraps a copy of the marvel root taken
     * from storage, marked state "unknown", with empty Logs and Events children.
     */
    private Element createRootElementUpdate (String marvelId)
    {
        Document doc = documentBuilder ().newDocument ();

        Element elModelUpdate =
            doc.createElementNS (
                Server.namespaceURIUpdate, "ElementUpdate");
        // An empty prefix declares the update namespace as the default xmlns; otherwise the prefix
        // is declared under the standard xmlns namespace.
        if (Server.namespacePrefixUpdate.length () == 0)
            elModelUpdate.setAttributeNS (
                "http://www.w3.org/2000/xmlns/",
                "xmlns",
                Server.namespaceURIUpdate);
        else
        {
            String p = Server.namespacePrefixUpdate;
            // The configured prefix may end with a colon because createUpdateDirective
            // concatenates it with the type name. Example: "upd:" is declared as "xmlns:upd", and
            // the directive is named "upd:AttributeUpdate".
            if (p.charAt (p.length () - 1) == ':')
                p = p.substring (0, p.length () - 1);
            elModelUpdate.setAttributeNS (
                "http://www.w3.org/2000/xmlns/",
                "xmlns:" + p,
                Server.namespaceURIUpdate);
        }

		elModelUpdate.setAttribute("parentElementID",
				"MVS");

        // appendChild returns the node now in the tree, so later steps work on that node.
        elModelUpdate = (Element)(doc.appendChild (elModelUpdate));
        // importNode with deep set to false copies the element and its attributes but none of its
        // children, so the snapshot carries only the root's own attributes.
        Element elMarvelRoot =
            (Element)(elModelUpdate.appendChild (doc.importNode (
                Server.storage().getMarvelRoot(marvelId),
                false)));
        // Later setMarvelState* directives overwrite this initial "unknown".
        elMarvelRoot.setAttribute (
            marvelStateAttributeName,
            marvelStateAttributeUKValue);
        // Simple stub to keep only elements of general namespace
        // - attrs and content should be cut too
        Element el =
            doc.createElementNS (
                "http://schemas.amsd.com/mpmu/marvel/general",
                "Logs");
        // Logs and Events are added empty, in the general namespace, as the only children of the
        // copied root.
        elMarvelRoot.appendChild (el);
        el =
            doc.createElementNS (
                "http://schemas.amsd.com/mpmu/marvel/general",
                "Events");
        elMarvelRoot.appendChild (el);
        
		// Runs only after the whole snapshot tree is built, so it sees every element added above.
		IDKnowledge.FillInID(doc);
		
        // Returns the ElementUpdate wrapper, not the marvel root inside it.
        return doc.getDocumentElement ();
    }

    /**
     * Each directive gets its own new document. The element is created and returned but never
     * appended, so it belongs to that document without being its root.
     */
    private Element createUpdateDirective (
        String typeName,
        String parentNodeID)
    {
        Document doc = documentBuilder ().newDocument ();
        Element elModelUpdate =
            doc.createElementNS (
                Server.namespaceURIUpdate,
                Server.namespacePrefixUpdate + typeName);
        if (Server.namespacePrefixUpdate.length () == 0)
            elModelUpdate.setAttributeNS (
                "http://www.w3.org/2000/xmlns/",
                "xmlns",
                Server.namespaceURIUpdate);
        else
        {
            String p = Server.namespacePrefixUpdate;
            if (p.charAt (p.length () - 1) == ':')
                p = p.substring (0, p.length () - 1);
            elModelUpdate.setAttributeNS (
                "http://www.w3.org/2000/xmlns/",
                "xmlns:" + p,
                Server.namespaceURIUpdate);
        }

        // Every caller in this class passes the marvel id, so directives always target the marvel
        // root element.
        elModelUpdate.setAttribute (
            "parentElementID",
            parentNodeID); // marvelId

        return elModelUpdate;
    }

    /**
     * An AttributeUpdate directive carries both the name and the new value.
     */
    private Element createAttributeUpdateDirective (
        String parentNodeID,
        String attributeName,
        String attributeValue)
    {
        Element el =
            createUpdateDirective (
                "AttributeUpdate",
                parentNodeID);
        el.setAttribute ("name", attributeName);
        el.setAttribute ("value", attributeValue);

        return el;
    }

    /**
     * An AttributeDelete directive carries only the attribute name.
     */
    private Element createAttributeDeleteDirective (
        String parentNodeID,
        String attributeName)
    {
        Element el =
            createUpdateDirective (
                "AttributeDelete",
                parentNodeID);
        el.setAttribute ("name", attributeName);

        return el;
    }

    /**
     * Synchronized on this so the listener lookup cannot interleave with subscription changes. It
     * reaches only the listeners of this exact marvel id, not those under "*", and hands the same
     * element to each in a fresh UpdateEvent.
     */
    private synchronized void sendMarvelUpdate (
        String marvelId,
        Element elUpdate)
    {
		Server.log("Updates", "sendMarvelUpdate ()", elUpdate);
		
        Vector listeners = getListeners (marvelId);

        // getListeners returns null rather than an empty Vector, so both checks guard the same
        // empty case.
        if ((listeners != null) && !listeners.isEmpty ())
        {
            Set listenersSet = new HashSet ();
            // Example: a listener under both "physical" and "environment" appears twice in the
            // flattened Vector but is notified once. Delivery order follows HashSet iteration and
            // is unspecified.
            listenersSet.addAll (listeners); // to remove duplicates

            Iterator it = listenersSet.iterator ();
            while (it.hasNext ())
                ((UpdateListener)it.next ()).newUpdateArrived (
                    new UpdateEvent (this, elUpdate));
        };
    }

    //--------------------------- external API

    public void setMarvelStateOK (String marvelId)
    {
        // State setters send nothing for a marvel that storage does not report alive; the three
        // setters differ only in the value sent.
        if (Server.storage().isMarvelAlive (marvelId))
            sendMarvelUpdate (
                marvelId,
                createAttributeUpdateDirective (
                    marvelId,
                    marvelStateAttributeName,
                    marvelStateAttributeOKValue));
    }

    /**
     * Same as setMarvelStateOK, with the value "noResponse".
     */
    public void setMarvelStateTimeOut (String marvelId)
    {
        if (Server.storage().isMarvelAlive (marvelId))
            sendMarvelUpdate (
                marvelId,
                createAttributeUpdateDirective (
                    marvelId,
                    marvelStateAttributeName,
                    marvelStateAttributeTOValue));
    }

    /**
     * Same as setMarvelStateOK, with the value "error".
     */
    public void setMarvelStateError (String marvelId)
    {
        if (Server.storage().isMarvelAlive (marvelId))
            sendMarvelUpdate (
                marvelId,
                createAttributeUpdateDirective (
                    marvelId,
                    marvelStateAttributeName,
                    marvelStateAttributeERValue));
    }

    /**
     * Has no alive check, so the "removed" state is still broadcast after storage stops reporting
     * the marvel alive.
     */
    public void sendRemoveMarvelUpdate (String marvelId)
    {
        sendMarvelUpdate (
            marvelId,
            createAttributeUpdateDirective (
                marvelId,
                marvelStateAttributeName,
                marvelStateAttributeRMValue));
    }

    /**
     * Has no alive check; the subscription id is sent exactly as given.
     */
    public void setMarvelAlertSubscriptionId (
        String marvelId,
        String subscriptionId)
    {
        sendMarvelUpdate (
            marvelId,
            createAttributeUpdateDirective (
                marvelId,
                marvelAlertSubscriptionIdAttributeName,
                subscriptionId));
    }

    /**
     * Deletes the attribute rather than blanking it.
     */
    public void removeMarvelAlertSubscriptionId (String marvelId)
    {
        sendMarvelUpdate (
            marvelId,
            createAttributeDeleteDirective (
                marvelId,
                marvelAlertSubscriptionIdAttributeName));
    }

    /**
     * The boolean is sent as the literal strings "true" or "false".
     */
    public void setMarvelAlertSupport (String marvelId, boolean supportAlert)
    {
        sendMarvelUpdate (
            marvelId,
            createAttributeUpdateDirective (
                marvelId,
                marvelAlertSupportIdAttributeName,
                supportAlert ? "true" : "false"));
    }

    /**
     * Blocks until no subscription entry remains for marvelId, and returns at once if there is
     * none. The loop re-checks after every wake-up because removeSubscription wakes all waiters
     * whenever any marvel entry is dropped. Interrupts are swallowed and the wait resumes.
     */
    public void waitForMarvelRemoved (String marvelId)
    {
        synchronized (marvelRemovedCompletionPoint)
        {
            // The check and the wait happen under the same monitor that removeSubscription takes,
            // so a removal cannot slip in between them and leave this thread waiting with no
            // notify to come.
            while (getSubscription (marvelId) != null)
            {
                // Only one id is recorded. A later waiter whose id is not recorded still wakes on
                // the next removal, and on its next pass it may record its own id.
                if (marvelIdOfMarvelRemovedCompletionPoint == null)
                    marvelIdOfMarvelRemovedCompletionPoint = marvelId;
                try
                {
                    // wait releases the monitor, which lets removeSubscription enter and notify.
                    marvelRemovedCompletionPoint.wait ();
                }
                catch (InterruptedException e)
                {
                }
            };
        };
    }

    /*---------------------------------implementation*/

    private Map getSubscription (String marvelId)
    {
        // Returns the category map for the id, or null. "*" is an ordinary key here. As a side
        // effect it creates the top-level map, so any path that calls it first leaves
        // subscriptions non-null.
        Server.debug (
            "UpdateManager.getSubscription w/ marvelId = '" + marvelId + "'");

        // addListener relies on this lazy creation, because it puts into subscriptions right after
        // calling this method.
        if (subscriptions == null)
            subscriptions = new HashMap ();
        Map specificMarvelIDSubscription = null;
        if (subscriptions.containsKey (marvelId))
            specificMarvelIDSubscription = (Map)subscriptions.get (marvelId);
        return specificMarvelIDSubscription;
    }

    /**
     * Flattens every category's Vector into a new Vector, keeping duplicates. It returns null for
     * a null map or when no listener is found, so callers test only for null.
     */
    private Vector getListeners (Map specificMarvelIDSubscription)
    {
        Server.debug (
            "UpdateManager.getListeners w/ subscription = '"
                + specificMarvelIDSubscription
                + "'");

        Vector listeners = new Vector ();
        if (specificMarvelIDSubscription != null)
            for (Iterator i =
                specificMarvelIDSubscription.keySet ().iterator ();
                i.hasNext ();
                )
                listeners.addAll (
                    (Vector)specificMarvelIDSubscription.get (i.next ()));
        return listeners.isEmpty () ? null : listeners;
    }

    /**
     * Looks up the marvel's map and flattens it through the overload above.
     */
    private Vector getListeners (String marvelId)
    {
        Server.debug (
            "UpdateManager.getListeners w/ marvelId = '" + marvelId + "'");

        return getListeners (getSubscription (marvelId));
    }

    /**
     * Returns the stored Vector itself, not a copy, so addListener and removeListener change the
     * subscription through it.
     */
    private Vector getListeners (
        Map specificMarvelIDSubscription,
        String category)
    {
        Server.debug (
            "UpdateManager.getListeners w/ subscription = '"
                + specificMarvelIDSubscription
                + "'"
                + " & category = '"
                + category
                + "'");

        if (specificMarvelIDSubscription != null
            && specificMarvelIDSubscription.containsKey (category))
            return (Vector)specificMarvelIDSubscription.get (category);
        else
            return null;
    }

    /**
     * Combines the id lookup with the category lookup; the result is null if either level is
     * missing.
     */
    private Vector getListeners (String marvelId, String category)
    {
        Server.debug (
            "UpdateManager.getListeners w/ marvelId = '"
                + marvelId
                + "'"
                + " & category = '"
                + category
                + "'");

        return getListeners (getSubscription (marvelId), category);
    }

    /**
     * Creates the per-marvel map and the category Vector on demand. It does not check for
     * duplicates; addUpdateListener checks before calling it.
     */
    private void addListener (
        String marvelId,
        String category,
        UpdateListener listener)
    {
        Map specificMarvelIDSubscription = getSubscription (marvelId);
        if (specificMarvelIDSubscription == null)
        {
            specificMarvelIDSubscription = new HashMap ();
            // subscriptions is non-null here because the getSubscription call above created it.
            subscriptions.put (marvelId, specificMarvelIDSubscription);
        };

        Vector listeners =
            getListeners (specificMarvelIDSubscription, category);
        if (listeners == null)
        {
            listeners = new Vector ();
            specificMarvelIDSubscription.put (category, listeners);
        };

        // The same listener object may end up in several categories of one marvel, but only once
        // per category.
        listeners.add (listener);
    }

    /**
     * Drops the whole marvel entry and wakes the waiters whenever one is recorded, whichever marvel
     * it waits for.
     */
    private void removeSubscription (String marvelId)
    {
        // Removing under the waiters' monitor makes the removal and waitForMarvelRemoved's check
        // atomic relative to each other.
        synchronized (marvelRemovedCompletionPoint)
        {
            subscriptions.remove (marvelId);
            // Notifies only if a waiter has recorded an id. Clearing the id lets the next waiter
            // record its own.
            if (marvelIdOfMarvelRemovedCompletionPoint != null)
            {
                marvelIdOfMarvelRemovedCompletionPoint = null;
                marvelRemovedCompletionPoint.notifyAll ();
            }
        };
    }

    /**
     * Drops a category together with all its listeners. If the marvel's map becomes empty, the
     * whole entry is removed, so no empty per-marvel map is left behind; removeUpdateListener
     * relies on this when it tests for null.
     */
    private void removeCategory (String marvelId, String category)
    {
        Map specificMarvelIDSubscription = getSubscription (marvelId);
        if (specificMarvelIDSubscription != null)
        {
            specificMarvelIDSubscription.remove (category);
            if (specificMarvelIDSubscription.isEmpty ())
                removeSubscription (marvelId);
        }
    }

    /**
     * Vector.remove drops the first equal element. An emptied category cascades to removeCategory
     * and possibly to removeSubscription.
     */
    private void removeListener (
        String marvelId,
        String category,
        UpdateListener listener)
    {
        Vector listeners = getListeners (marvelId, category);
        if (listeners != null)
        {
            listeners.remove (listener);
            if (listeners.isEmpty ())
                removeCategory (marvelId, category);
        }
    }

    /**
     * Membership is tested with Vector.contains, so it uses the listener's equals.
     */
    public synchronized boolean isListenerExist (
        String marvelId,
        String category,
        UpdateListener updateListener)
    {
        Server.debug (
            "UpdateManager.isListenerExist w/ marvelId = '"
                + marvelId
                + "'"
                + " & category = '"
                + category
                + "'"
                + " & updateListener = '"
                + updateListener
                + "'");

        Vector listeners = getListeners (marvelId, category);
        Server.debug ("listeners = " + listeners);
        return (listeners != null && listeners.contains (updateListener));
    }

    /**
     * True if the listener is present in any category of this marvel. It calls the public overload
     * per category, which re-reads the same map each time.
     */
    private boolean isListenerExist (
        String marvelId,
        UpdateListener updateListener)
    {
        boolean ret = false;
        Map specificMarvelIDSubscription = getSubscription (marvelId);

        if (specificMarvelIDSubscription != null)
            for (Iterator i =
                specificMarvelIDSubscription.keySet ().iterator ();
                i.hasNext ();
                )
                if (isListenerExist (
                    marvelId,
                    (String)(i.next ()),
                    updateListener))
                {
                    ret = true;
                    break;
                };
        return ret;
    }

    /**
     * True if the listener is present under any marvel id, including "*".
     */
    private boolean isListenerExist (UpdateListener updateListener)
    {
        boolean ret = false;
        // The map is created by the first getSubscription, so it may not exist yet.
        if (subscriptions != null && !subscriptions.isEmpty ())
            for (Iterator i = subscriptions.keySet ().iterator (); i.hasNext ();)
                if (isListenerExist ((String)(i.next ()), updateListener))
                {
                    ret = true;
                    break;
                };
        return ret;
    }

    /**
     * Defaults to sending the root snapshot when the listener is new to the marvel.
     */
    public synchronized void addUpdateListener (
        String marvelId,
        String category,
        UpdateListener updateListener)
    {
        Server.debug (
            "UpdateManager.addUpdateListener w/ marvelId = '"
                + marvelId
                + "'"
                + " & category = '"
                + category
                + "'"
                + " & updateListener = '"
                + updateListener
                + "'");

        addUpdateListener (marvelId, category, updateListener, true);
    }

    /**
     * Order matters here. The snapshot decision is taken before the listener is added, because
     * afterwards the listener would always already exist for the marvel.
     */
    public synchronized void addUpdateListener (
        String marvelId,
        String category,
        UpdateListener updateListener,
        boolean sendRoot)
    {
        Server.debug (
            "UpdateManager.addUpdateListener w/ marvelId = '"
                + marvelId
                + "'"
                + " & category = '"
                + category
                + "'"
                + " & updateListener = '"
                + updateListener
                + "'"
                + " & isRootUpdateDesirable = '"
                + sendRoot
                + "'");

        // "*" subscribes to updates from every marvel. It skips the alive check and never gets a
        // snapshot.
        boolean isAllMarvels = "*".equals (marvelId);

        // Subscribing to a marvel that is not alive is silently ignored, with no error.
        if (!isAllMarvels && !Server.storage().isMarvelAlive (marvelId))
            return ;

        /* A category with a dependency can only be subscribed to when the
         * listener is already subscribed to the category it depends on.
         */
        if (categoryDependency.containsKey (category)
            && !isListenerExist (
                marvelId,
                (String)categoryDependency.get (category),
                updateListener))
            return ;

        /*
         * if specific marvel ID specified and updateListener has never
         * been added for any categories of this marvel ID, 
         * we send the DOM as update. 
         */
        boolean isReallyRootUpdateDesirable =
            !isAllMarvels
                && sendRoot
                && !isListenerExist (marvelId, updateListener);

        // Example: L subscribes to "physical" on marvel M. There is no dependency, L is new to M,
        // so L is added and gets the snapshot. L then subscribes to "environment" on M: "physical"
        // is present, so it is accepted, but L already exists on M, so no snapshot is sent.
        if (!isListenerExist (marvelId, category, updateListener))
            addListener (marvelId, category, updateListener);

        if (isReallyRootUpdateDesirable)
        {
            Assertion.check (
                !"*".equals (marvelId),
                "Certain Marvel specified.");
            // Storage is asked to connect the marvel before the snapshot is built from its root.
            Server.storage().connectMarvel(marvelId);
            // The snapshot goes only to the subscribing listener, not to the marvel's other
            // listeners.
            updateListener.newUpdateArrived (
                new UpdateEvent (this, createRootElementUpdate (marvelId)));
        };
    }

    /**
     * Does nothing if the listener is not under that category. The disconnect runs on a new
     * thread, so this synchronized method returns without waiting for it.
     */
    public synchronized void removeUpdateListener (
        String marvelId,
        String category,
        UpdateListener updateListener)
    {
        if (isListenerExist (marvelId, category, updateListener))
        {
            removeListener (marvelId, category, updateListener);
            // A null map means the last category of this marvel was just removed, by the cascade
            // in removeListener and removeCategory.
            if (getSubscription (marvelId) == null)
                new Thread (new Runnable ()
                {
                    public void run ()
                    {
                        Server.storage().disconnectMarvel (marvelId);
                    }
                }).start ();
        }
    }

    /**
     * Keys are copied to an array first, because each removal can delete entries from this key set
     * and a live HashMap iterator would fail with ConcurrentModificationException.
     */
    public synchronized void removeUpdateListener (
        String marvelId,
        UpdateListener updateListener)
    {
        Map specificMarvelIDSubscription = getSubscription (marvelId);
        if (specificMarvelIDSubscription != null)
        {
            String[] keys =
                (String[])specificMarvelIDSubscription.keySet ().toArray (
                    new String[] {});
            for (int i = 0; i < keys.length; i++)
            {
                if (isListenerExist (marvelId, keys[i], updateListener))
                {
                    removeUpdateListener (marvelId, keys[i], updateListener);
                };
            };
        }
    }

    /**
     * Copies the marvel ids for the same reason; each per-marvel removal may drop entries from
     * subscriptions.
     */
    public synchronized void removeUpdateListener (UpdateListener updateListener)
    {
        if (isListenerExist (updateListener))
        {
            String[] keys = (String[])subscriptions.keySet ().toArray (new String[] {});
            for (int i = 0; i < keys.length; i++)
            {
                if (isListenerExist (keys[i], updateListener))
                    removeUpdateListener (keys[i], updateListener);
            }
        }
    }

    /**
     * By default, requests that listeners report as finished are completed.
     */
    public void createNewUpdate (UpdateSource source)
    {
        createNewUpdate (source, true);
    }

    /**
     * The XSLT transform runs outside the lock. Under the lock, each element child of the result
     * is routed: by its category attribute, or for "explicit" by the source's request ids used as
     * category keys. The lookups cover both the marvel's own map and the "*" map.
     */
    public void createNewUpdate (
        UpdateSource source,
        boolean completeUnsubscribeRequest)
    {
        source.AddProcessingStep ("Creating new update started.");

        source.AddProcessingStep ("Creating new update preliminary stage.");
        // The first child of the transform result is taken as the container whose element children
        // are the individual updates.
        Element updatesSet =
            (Element)XMLUtils.transform (
                source.getSourceXml ().getOwnerDocument (),
                Server
                    .getServerConfiguration ()
                    .mapDataPath ("UpdateCreator.xslt")).getFirstChild ();

        // The lock covers only lookup, delivery and cleanup; the transform above runs without it.
        synchronized (this)
        {
            String marvelId = source.getMarvelId ();
            boolean byExplicitRequestId = false;

            Map listenersSpecificMarvelIDSubscription =
                getSubscription (marvelId);
            Map listenersAllMarvelsSubscription =
                getSubscription ("*");

            // With neither map present, nothing is delivered and no finished requests are
            // reported.
            if (listenersSpecificMarvelIDSubscription != null
                || listenersAllMarvelsSubscription != null)
            {
                source.AddProcessingStep (
                    "Creating new update main stage.");

                // Collects finished-request listeners across all updates, so each is reported
                // once.
                Set finishedRequests = new HashSet ();

                for (Node update = updatesSet.getFirstChild ();
                    update != null;
                    update = update.getNextSibling ())
                {
                    // Skips text and comment nodes between the update elements.
                    if (update.getNodeType () != Node.ELEMENT_NODE)
                        continue;

                    Element changedNode = (Element)update;

                    Server.log(
						"Updates", 
						source.getSourceName(), 
						changedNode);

                    // DOM getAttribute returns an empty string when the attribute is absent, so
                    // such an update is looked up under the category "".
                    String category =
                        changedNode.getAttribute ("category");

                    String[] requestIds = null;
                    try
                    {
                        // The routing attribute is stripped before delivery, and a DOMException
                        // from the removal is ignored.
                        changedNode.removeAttribute ("category");
                    }
                    catch (DOMException e)
                    {
                    }

                    // Example: request ids {"r1","r2"} deliver to listeners stored under the
                    // categories "r1" and "r2". With a single id, category is set to it too, but
                    // routing still goes through the request-id loop because requestIds is
                    // non-null.
                    if ("explicit".equals (category))
                    {
                        requestIds = source.getRequestIds ();
                        if (requestIds.length == 1)
                            category = requestIds[0];
                        byExplicitRequestId = true;
                    }
                    // A set, so a listener found in both the marvel map and the "*" map, or under
                    // several request ids, receives the update once.
                    HashSet receivingListeners = new HashSet ();
                    if (requestIds == null)
                    {
                        Vector listeners =
                            getListeners (
                                listenersSpecificMarvelIDSubscription,
                                category);
                        if (null != listeners)
                            receivingListeners.addAll (listeners);
                        listeners =
                            getListeners (
                                listenersAllMarvelsSubscription,
                                category);
                        if (null != listeners)
                            receivingListeners.addAll (listeners);
                    }
                    else
                        for (int i = 0; i < requestIds.length; i++)
                        {
                            Vector listeners =
                                getListeners (
                                    listenersSpecificMarvelIDSubscription,
                                    requestIds[i]);
                            if (null != listeners)
                                receivingListeners.addAll (listeners);
                            listeners =
                                getListeners (
                                    listenersAllMarvelsSubscription,
                                    requestIds[i]);
                            if (null != listeners)
                                receivingListeners.addAll (listeners);
                        };

                    if (!receivingListeners.isEmpty ())
                    {
                        Iterator listensIter =
                            receivingListeners.iterator ();
                        while (listensIter.hasNext ())
                        {
                            UpdateListener uListener =
                                (UpdateListener)listensIter.next ();

                            // Here the UpdateSource, not the manager, is the event source, and
                            // every listener gets the same changedNode.
                            uListener.newUpdateArrived (
                                new UpdateEvent (source, changedNode));

                            // The source is asked after each delivery, so a listener's delivery
                            // can put it on the finished list.
                            if (completeUnsubscribeRequest)
                            {
                                ArrayList listenersToRemove =
                                    source.getListenersFinishRequested ();
                                if (listenersToRemove != null)
                                {
                                    finishedRequests.addAll (
                                        listenersToRemove);
                                };
                            };
                        };
                    };
                };

                // Reported once, after every update element has been delivered.
                if (completeUnsubscribeRequest && !finishedRequests.isEmpty ())
                    source.requestCompletelyProcessed (
                        new ArrayList (
                            finishedRequests));

                // After delivery, each explicit request id is checked on the marvel's own map
                // only. Finished requests lose their category, which may remove the marvel entry
                // and wake waiters but never starts a disconnect thread.
                if (byExplicitRequestId)
                {
                    String[] requestIds = source.getRequestIds ();
                    for (int i = 0; i < requestIds.length; i++)
                    {
                        String requestId = requestIds[i];
                        Vector listeners =
                            getListeners (
                                listenersSpecificMarvelIDSubscription,
                                requestId);
                        // An explicit request category is expected to hold at most one listener.
                        Assertion.check (
                            listeners == null || listeners.size () <= 1,
                            "Only one session can receive explicit update");
                        if (source.isRequestFinished (requestId))
                            removeCategory (marvelId, requestId);
                    };
                };
            }
        };

        source.AddProcessingStep ("Creating new update ended.");
    }

    /**
     * Shows "null" for the map if no lookup has happened yet.
     */
    public String toString ()
    {
        return "Subscriptions: " + subscriptions;
    }

    //---------------------------------other helpful stuff

    public static class DocumentBuilderSynchronized
        implements com.hp.asd.mpmu.xml.DocumentBuilderSynchronized
    {
        /**
         * Static, so it is shared by every instance of this wrapper; each constructor call assigns
         * a new builder to it.
         */
        private static DocumentBuilder documentBuilder = null;

        /**
         * Configures a namespace-aware, validating builder. Warnings and errors are only logged,
         * and fatal errors are logged and rethrown. If configuration fails, the exception is
         * logged and the field keeps its previous value.
         */
        public DocumentBuilderSynchronized ()
        {
            try
            {
                DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance ();
                dbf.setNamespaceAware (true);
                dbf.setValidating (true);

                documentBuilder = dbf.newDocumentBuilder ();
                {
                    ErrorHandler handler = new ErrorHandler ()
                    {
                        private void dumpError (
                            SAXParseException e,
                            String message)
                        {
                            // Parse errors without a system id are logged with "<null>" as the
                            // URI.
                            String uri = e.getSystemId ();

                            if (uri == null)
                                uri = "<null>";

                            String operationalMessage =
                                "URI = '"
                                    + uri
                                    + "'"
                                    + " Line = "
                                    + e.getLineNumber ()
                                    + ": "
                                    + e.getMessage ();
                            Server.log (message + ": " + operationalMessage);
                        }

                        // Logging without rethrowing lets the parse continue past warnings.
                        public void warning (SAXParseException e) throws
                            SAXException
                        {
                            dumpError (e, "Warning (parse xml document)");
                        }

                        // Validation errors are logged only, so documents that fail validation
                        // still parse.
                        public void error (SAXParseException e) throws SAXException
                        {
                            dumpError (e, "Error (parse xml document)");
                        }

                        // Rethrowing makes DocumentBuilder.parse end with this SAXParseException.
                        public void fatalError (SAXParseException e) throws
                            SAXException
                        {
                            dumpError (e, "Fatal Error (parse xml document)");
                            throw e;
                        }
                    };

                    documentBuilder.setErrorHandler (handler);
                };
            }
            catch (ParserConfigurationException e)
            {
                Server.dumpException (e, "UpdateManager.UpdateManager");
            }
        }

        /**
         * Each method is synchronized because a JAXP DocumentBuilder is not guaranteed to be
         * thread-safe. The assertion catches a builder that failed to configure.
         */
        public synchronized Document newDocument ()
        {
            Assertion.check (
                documentBuilder != null,
                "Not null document builder");
            return documentBuilder.newDocument ();
        }

        /**
         * Parses a file through the shared builder under the same lock.
         */
        public synchronized Document parse (File f) throws SAXException,
            IOException
        {
            Assertion.check (
                documentBuilder != null,
                "Not null document builder");
            return documentBuilder.parse (f);
        }

        /**
         * The string is treated as a URI to fetch and parse, not as XML text.
         */
        public synchronized Document parse (String uri) throws SAXException,
            IOException
        {
            Assertion.check (
                documentBuilder != null,
                "Not null document builder");
            return documentBuilder.parse (uri);
        }

        /**
         * Parses a byte stream through the shared builder under the same lock.
         */
        public synchronized Document parse (InputStream is) throws
            SAXException,
            IOException
        {
            Assertion.check (
                documentBuilder != null,
                "Not null document builder");
            return documentBuilder.parse (is);
        }

        /**
         * The second argument is the system id used to resolve relative references in the stream.
         */
        public synchronized Document parse (InputStream is, String s) throws
            SAXException,
            IOException
        {
            Assertion.check (
                documentBuilder != null,
                "Not null document builder");
            return documentBuilder.parse (is, s);
        }

        /**
         * Parses an InputSource through the shared builder under the same lock.
         */
        public synchronized Document parse (InputSource is) throws
            SAXException,
            IOException
        {
            Assertion.check (
                documentBuilder != null,
                "Not null document builder");
            return documentBuilder.parse (is);
        }
    }

    /**
     * RequestInfo getter; always returns null for the manager.
     */
    public String getRequestId ()
    {
        return null;
    }

    /**
     * RequestInfo getter; always returns null.
     */
    public RequestListener getRequestListener ()
    {
        return null;
    }

    /**
     * RequestInfo getter; always returns null.
     */
    public ServerAction getServerAction ()
    {
        return null;
    }
}

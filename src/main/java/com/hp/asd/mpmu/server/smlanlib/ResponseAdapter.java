/*
 * Turns the responses for queued commands into XML results attached to the client's Action
 * element, then marks that action complete. A worker thread started by start() takes Object[]
 * batches from the input queue. doWork reads the Action from the first command and calls getResult
 * for each command. It either copies a single response into the Action or merges a batch of
 * responses through a second XSLT before choosing an overall error code. getResult applies the
 * per-command transformer and a static response cache that all instances share, keyed by
 * destination address and command XML. start() must set up the transformers, resolvers and defines
 * document before the thread uses them.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.event.Event;
import com.hp.asd.mpmu.event.XmlDataItem;
import com.hp.asd.mpmu.server.common.Action;
import com.hp.asd.mpmu.server.common.ActionList;
import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.lib.RunnableObject;
import com.hp.asd.mpmu.server.smlanlib.xml.URIResolver;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLDocument;
import com.hp.asd.mpmu.server.smlanlib.xml.XPathDocument;
import com.hp.asd.mpmu.server.smlanlib.xml.XSLTransformer;
import com.hp.asd.mpmu.util.Queue;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
* Reads object stored in queue and performs response preparing for the client.
*
* @see SimpleCommand, ActionList
*/
public class ResponseAdapter extends RunnableObject {
    private Queue m_inCmdQueue = null; // stores Object[] with SimpleCommand objects from index 2
    private ActionList m_actionList = null;
    /**
     * Count of adapters built so far; it is read and incremented only inside the constructor's
     * lock on the class.
     */
    private static int m_counter = 0;

    private int m_number = 0;

    /**
     * Handed to each command as its alternate XSLT in getResult; m_xsltB is used only to merge
     * batch responses in doWork, and each has its own resolver from _init.
     */
    private XSLTransformer m_xslt = null;
    private XSLTransformer m_xsltB = null;
    /**
     * Through these resolvers the transformers see an Action or command document under the logical
     * URN; the document is added just before a transform and removed right after it.
     */
    private URIResolver m_uriResolver = null;
    private URIResolver m_uriResolverB = null;

    /**
     * Creates the empty batch document and serializes it for error events.
     */
    private XMLDocument m_xmlDoc = new XMLDocument();

    /**
     * Holds the defines file loaded in _init; createCommandDesc queries it for status texts.
     */
    private XPathDocument m_xPathDoc = new XPathDocument();

    /**
     * Static and shared by every adapter: a destination address maps to an Object[] whose element
     * 0 is a HashMap from command XML to a one-element holder array.
     */
    private static final HashMap m_responseCache = new HashMap();

    public ResponseAdapter(ActionList actionList, Queue inCmdQueue) {
        Precondition.check(actionList != null, "Non-null actionList");
        Precondition.check(inCmdQueue != null, "Non-null inCmdQueue");
        m_actionList = actionList;
        m_inCmdQueue = inCmdQueue;

        // Increment and copy happen together under the class lock, so two adapters built at the
        // same time can't take the same number; the second adapter built is named
        // "ResponseAdapter.2".
        synchronized (ResponseAdapter.class) {
            m_counter++;
            m_number = m_counter;
        }
        setProcessName("ResponseAdapter." + m_number);
    }

    private void createCommandDesc(String respCode, Element node) {
        if (respCode.length() == 4) {
            node.setAttribute("status", respCode);

            int num = Integer.parseInt(respCode, 16);
            String datatypeId = "" + ((num & 0xf000) >> 12);
            String number = "" + (num & 0x0fff);
            String desc=
                m_xPathDoc.getValueJaxen(
                    "/Defs/DataType[@id='e"
                        + datatypeId
                        + "']/Define[number(@number)="
                        + number
                        + "]/@text");

            if (desc != null)
                node.setAttribute("desc", desc);
            else
                node.setAttribute(
                    "desc",
                    SMLANLIBConfig.getResourceString("lib.smlan_status"));
        } else
            node.setAttribute("desc", respCode);
    }

    /**
     * Handles one queued batch: data[FIRST_CMD_INDEX] onward are SimpleCommand objects that share
     * one Action, taken from the first of them. Results go under the Action element destNode,
     * action.end events are collected, the commands are cleaned and their slots nulled, and the
     * action is completed last.
     */
    private void doWork(Object[] data) {
        SimpleCommand cmd = (SimpleCommand) data[SMLANLibrary.FIRST_CMD_INDEX];
        Action action = (Action) cmd.getActionHandle();
        Element destNode = action.getActionXml(); // get <Action>

        Document doc = null;
        // The summary Result takes the Action element's namespace and prefix to match its
        // siblings. It is appended on every path except a single command with a usable response,
        // which supplies its own Result.
        Element result =
            (destNode.getPrefix() == null)
                ? destNode.getOwnerDocument().createElementNS(
                    destNode.getNamespaceURI(),
                    "Result")
                : destNode.getOwnerDocument().createElementNS(
                    destNode.getNamespaceURI(),
                    destNode.getPrefix() + ":Result");

        // Batch path: each command is resolved against its own command document, and the parts of
        // the good responses are gathered into a temporary document for the batch XSLT.
        if (cmd.isBatchSubCommand()) {
            // ActionXml -> CommandXml for respArr
            // pattern (transform)-> ActionXml
            Document tmpDoc = null;
            tmpDoc = m_xmlDoc.createNewDocument();
            Element tmpNode =
                tmpDoc.createElement(destNode.getNodeName() + "Response");
            // goodCmds counts commands with a usable response. sameErrors stays true only while
            // every code, OK included, equals the first command's code; it decides the overall
            // result when none succeeded.
            int goodCmds = 0;
            boolean sameErrors = true;
            String errorCode = null, errorString = null;
            for (int i = SMLANLibrary.FIRST_CMD_INDEX; i<data.length; i++) {
                cmd = (SimpleCommand)data[i];
                Object[] respArr = getResult(cmd, cmd.getCmdXMLDocument(), null);
                if (errorCode==null) {
                    errorCode = (String) respArr[1];
                    errorString = (String) respArr[2];
                }
                if (sameErrors && !errorCode.equals(respArr[1])) {
                    sameErrors = false;
                }
                doc = (Document)respArr[0];
                Document cmdDoc = cmd.getCmdXMLDocument();
                if (doc != null) {
                    NodeList srcList = doc.getDocumentElement().getChildNodes();
                    goodCmds++;
                    // The last child is taken as the response's own Result: if it has that name it
                    // gets fromCache, and it is never copied into the batch document. Every child,
                    // the tagged last one included, is copied into the command document.
                    for (int t = 0; t<srcList.getLength(); t++) {
                        if ((t+1)==srcList.getLength()) {
                            if ("Result".equals(srcList.item(t).getNodeName()))
                                ((Element)srcList.item(t)).setAttribute(
                                    "fromCache",
                                    (((Boolean)respArr[3]).booleanValue())?"true":"false");
                        } else {
                            tmpNode.appendChild(tmpDoc.importNode(srcList.item(t),true));
                        }
                        cmdDoc.getDocumentElement().appendChild(cmdDoc.importNode(srcList.item(t),true));
                    }
                }
                else {
                    // Without a response, the command document gets a Result with the error code,
                    // plus status and desc when there is an error string.
                    Element node = cmdDoc.getDocumentElement();
                    Element cmdResult =  (node.getPrefix() == null) ?
                        cmdDoc.createElementNS(node.getNamespaceURI(),"Result"):
                        cmdDoc.createElementNS(node.getNamespaceURI(),node.getPrefix()+":Result");
                    cmdResult.setAttribute("error",(String)respArr[1]);
                    if (!"".equals(respArr[2]))
                        createCommandDesc((String)respArr[2],cmdResult);
                    cmdDoc.getDocumentElement().appendChild(cmdResult);
                }
                // Each sub-command gets its own action.end event, with a snapshot of its command
                // document taken after its results were added.
                Event evt = EventLib.createActionEvent(
                    // Action ended
                    "action.end",
                    EventLib.createSource(
                        "smlanlib"));
                cmd.getCurrentAction().takeDataElementSnapshot(
                    cmdDoc.getDocumentElement());
                EventLib.setData(evt, cmd.getCurrentAction());
                EventLib.collect(evt);
            }
            // The gathered response parts become the temporary document's root only after every
            // command has been read.
            tmpDoc.appendChild(tmpNode);

            Document batchDoc = null;
            // The batch XSLT runs only when at least one command succeeded; the Action's document
            // is visible to it under the logical URN for this call only.
            if (goodCmds>0) {
                m_uriResolverB.addDocument(
                    "urn:xmls-amsd-com:mpmu:smlan:logical",
                    destNode.getOwnerDocument());
                batchDoc = m_xsltB.transformDoc2Doc(tmpDoc);
                m_uriResolverB.removeDocument("urn:xmls-amsd-com:mpmu:smlan:logical");

                // logging invalid action object
                if (batchDoc == null) {
                    StringBuffer sb = new StringBuffer();
                    m_xsltB.getErrorsStringBuffer(sb);
                    sb.append('\n');
                    sb.append(new XMLDocument().createString(tmpDoc));
                    EventLib.collectErrorEvent(
                        // Invalid action
                        "action.invalid",
                        EventLib.createSource("smlanlib"),
                        cmd.getCurrentAction().getParent(),
                        sb);
                }
            }

            // All good gives OK; some good gives OK_MIX with a note; good commands but no batch
            // output give LIB_INTERNAL; none good gives the shared code and text when all codes
            // matched, else LIB_INTERNAL_MIX. For example, 3 commands with 2 good and a working
            // transform yield OK_MIX.
            if (goodCmds>0 && batchDoc != null && batchDoc.getDocumentElement()!=null) {
                destNode.appendChild(destNode.getOwnerDocument().importNode(batchDoc.getDocumentElement(),true));
                if (goodCmds == (data.length-SMLANLibrary.FIRST_CMD_INDEX))
                    result.setAttribute("error", ActionResultConstants.OK);
                else {
                    result.setAttribute("error", ActionResultConstants.OK_MIX);
                    result.setAttribute("desc", SMLANLIBConfig.getResourceString("lib.action.some_errors"));
                }

            } else if (goodCmds>0)  {
                result.setAttribute("error", ActionResultConstants.LIB_INTERNAL);
                result.setAttribute("desc", SMLANLIBConfig.getResourceString("lib.action.invalid"));
            } else if (sameErrors) {
                createCommandDesc(errorString, result);
                result.setAttribute("error", errorCode);
            } else {
                result.setAttribute("error", ActionResultConstants.LIB_INTERNAL_MIX);
                result.setAttribute("desc", SMLANLIBConfig.getResourceString("lib.action.errors"));
            }
            destNode.appendChild(result);
        } else {
            // Single command: the response is resolved against the Action's own document, and its
            // children are copied straight into the Action element, the last one tagged with
            // fromCache if it is a Result.
            cmd = (SimpleCommand) data[SMLANLibrary.FIRST_CMD_INDEX];
            Object[] respArr =
                getResult(cmd, action.getActionXml().getOwnerDocument(), null);
            doc = (Document)respArr[0];
            if (doc != null) {
                NodeList srcList = doc.getDocumentElement().getChildNodes();
                for (int t = 0; t<srcList.getLength(); t++) {
                    if (((t+1)==srcList.getLength()) &&
                        "Result".equals(srcList.item(t).getNodeName())) {
                        ((Element)srcList.item(t)).setAttribute(
                            "fromCache",
                            (((Boolean)respArr[3]).booleanValue())?"true":"false");
                    }
                    destNode.appendChild(destNode.getOwnerDocument().importNode(srcList.item(t),true));
                }
            }
            else {
                // No usable response: the summary Result carries the error code and, when there is
                // an error string, its status and desc.
                result.setAttribute("error", (String)respArr[1]);
                if (!"".equals(respArr[2]))
                    createCommandDesc((String)respArr[2],result);
                destNode.appendChild(result);
            }
        }
        Event evt = EventLib.createActionEvent(
            // Action ended
            "action.end",
            EventLib.createSource(
                "smlanlib"));

        // The closing event snapshots the whole Action element on the parent item when the current
        // action has one, otherwise on the current action itself.
        XmlDataItem ca = cmd.getCurrentAction().getParent();
        if (ca == null)
            ca = cmd.getCurrentAction();

        ca.takeDataElementSnapshot(destNode);
        EventLib.setData(evt, ca);
        EventLib.collect(evt);
        // Every command slot is cleaned and then set to null, so the queued array holds no command
        // references afterwards; null slots are skipped but still cleared.
        for (int t = SMLANLibrary.FIRST_CMD_INDEX; t<data.length; t++) {
            if (data[t] != null) {
                ((SimpleCommand)data[t]).printTime(true);
                ((SimpleCommand)data[t]).clean();
            }
            data[t]=null;
        }

        // Completion comes last, after the Action element holds every result and the events have
        // been sent.
        m_actionList.complete(action);
    }

    /**
     * Returns {response Document or null, error code, error string, Boolean fromCache} for one
     * command. The response is built with this adapter's transformer while doc is registered under
     * the logical URN; the URN is removed afterwards, and error checks then decide what is
     * returned.
     */
    private Object[] getResult(SimpleCommand cmd, Document doc, String errString) {
        String errorCode = ActionResultConstants.OK, errorString = "";
        // set as ResponseAdapter xslt
        cmd.setAltXsltTransformer(m_xslt);

        m_uriResolver.addDocument("urn:xmls-amsd-com:mpmu:smlan:logical", doc);

        Document respDocument = null;
        Document[] value = null;
        Boolean fromCache = Boolean.FALSE;
        // The cache is used only for cacheable commands in good status. The holder array is shared
        // by every request for the same destination and command XML: a cached document is reused
        // when the command allows it, otherwise the fresh response is stored into the holder.
        if (!(cmd.isCacheble() && cmd.goodStatus())) {
            respDocument = cmd.getResponse();
        } else {
            value = getCachedResponse(cmd.m_destIP, cmd.m_cmdXML);

            if (cmd.isCached() && value[0] != null)
                fromCache = Boolean.TRUE;
            else
                value[0] = cmd.getResponse();
            respDocument = value[0]; // pmu response
        }

        m_uriResolver.removeDocument("urn:xmls-amsd-com:mpmu:smlan:logical");

        // overwrite possible wrong XML response at hard timeout and network errors
        if (cmd.isFullTimeOut() || cmd.getErrorString() != null) {
            // A full timeout takes precedence over an error string; either one discards any
            // response that was produced.
            if (cmd.isFullTimeOut()) {
                errorCode = ActionResultConstants.TIMEOUT;
                errorString =
                    SMLANLIBConfig.getResourceString("lib.request.timeout");
            } else {
                errorCode = ActionResultConstants.LIB_INTERNAL;
                errorString = cmd.getErrorString();
            }
            respDocument = null;
        } else if (respDocument == null || respDocument.getDocumentElement()==null) {
            respDocument = null;
            if (cmd.goodStatus()) {
                errorCode = ActionResultConstants.LIB_INTERNAL;
                errorString =
                    SMLANLIBConfig.getResourceString("lib.internal.error");
            } else {
                errorCode = ActionResultConstants.SMLAN;
                errorString = cmd.getStatus();
            }
        } else {
            // A root element with no children is treated as an internal error too.
            if (respDocument.getDocumentElement().getChildNodes().getLength()==0) {
                errorCode = ActionResultConstants.LIB_INTERNAL;
                errorString =
                    SMLANLIBConfig.getResourceString("lib.internal.error");
                respDocument = null;
            }
        }

        // Any failure empties the cache holder, so an error result is never served from the cache
        // later, and fromCache is reported false.
        if (respDocument == null) {
            fromCache = Boolean.FALSE;
            if (value != null) {
                value[0] = null;
            }
        }
        // Only the code is replaced; the error string chosen above is kept.
        if (cmd.m_resolverMessage!=null)
            // Overwrite any error if m_resolverMessage!=null
            errorCode = ActionResultConstants.LIB_CANTRESOLVE_MARVEL;
        return new Object[] {respDocument,errorCode,errorString,new Boolean(fromCache.booleanValue())};
    }

    /**
    * Initializes and starts the internal thread.
    *
    * @return true on success and false on failure
    */
    public boolean start() {
        // Returns false without starting when the thread already runs or setup fails, so the run
        // loop never sees unloaded transformers.
        if (isAlive())
            return false;
        if (!_init())
            return false;

        return super.start();
    }

    /**
     * Loads the command transformer and the batch transformer, each bound to its own new resolver,
     * then the defines document; the first load that fails returns false and skips the rest.
     */
    private boolean _init() {

        m_xslt = new XSLTransformer();
        if (!m_xslt.load(SMLANLIBConfig.getXSLTSpecFilePath()))
            return false;
        m_uriResolver = SMLANLIBConfig.createURIResolver();
        Assertion.check(m_uriResolver != null, "Non-null m_uriResolver");

        m_xslt.setURIResolver(m_uriResolver);

        m_xsltB = new XSLTransformer();
        if (!m_xsltB.load(SMLANLIBConfig.getBatchXSLTSpecFilePath()))
            return false;
        m_uriResolverB = SMLANLIBConfig.createURIResolver();
        Assertion.check(m_uriResolver != null, "Non-null m_uriResolverB");

        m_xsltB.setURIResolver(m_uriResolverB);

        if (!m_xPathDoc.createFromFile(SMLANLIBConfig.getXMLDefinesFilePath()))
            return false;

        return true;
    }

    /**
    * Thread run function.
    * Gets data from m_inCmdQueue, transforms it, and completes the
    * corresponding action in the ActionList object.
    */
    public void run() {
        if (!checkThread())
            return;
        Thread.currentThread().setName(getProcessName());
        EventLib.collectProccesEvent(
            "process.start",
            EventLib.createSource("smlanlib"),
            getProcessName()
            );
        Object[] data = null;
        // The loop ends only when the stop flag is seen; a null from dequeue is skipped and the
        // flag checked again, and process start and stop events bracket the loop.
        while (!m_stopThreadFlag) {
            data = (Object[]) m_inCmdQueue.dequeue();
            if (data != null) {
                doWork(data);
                data = null;
            }
        }
        EventLib.collectProccesEvent(
            "process.stop",
            EventLib.createSource("smlanlib"),
            getProcessName()
            );
    }

    // marks the Result element as cached when the response equals the previous one
    private void checkResponse4Cache(String destIP, String cmdXML,  Element node) {
        if (null == destIP)
            return;
        String responseXML = m_xmlDoc.createString(node.getOwnerDocument());

        if (isResponseCached(destIP, cmdXML, responseXML)) {
            Element cachedNode =(Element)node.getElementsByTagNameNS(node.getNamespaceURI(),"Result").item(0);
            if (cachedNode != null)
                cachedNode.setAttribute("cached", "true");
        }
    }


    private static boolean isResponseCached(
        String destIP,
        String cmdXML,
        String responseXML) {
        String  []hashArr = getCachedResponseXml(destIP, cmdXML);
        if (null != hashArr[0] && hashArr[0].equals(responseXML))
            return true;
        hashArr[0] = responseXML;
        return false;
    }

    private static synchronized String[] getCachedResponseXml(String destIP, String cmdXML) {
        HashMap cmdsHash = getCache(destIP);
        String[] hashArr = (String[]) cmdsHash.get(cmdXML);

        /* in any case, when value is not set,
         * return [0]. But cache it in m_responseCache
         */
        if (null == hashArr) {
            hashArr = new String[] { null };
            cmdsHash.put(cmdXML, hashArr);
        }
        return hashArr;
    }

    /**
     * Synchronized on the class, so adapters asking for the same key get the same holder array; a
     * missing entry is created as a one-element array holding null.
     */
    private static synchronized Document[] getCachedResponse(String destIP, String cmdXML) {
        HashMap cmdsHash = getCache(destIP);
        Document[] hashArr = (Document[]) cmdsHash.get(cmdXML);

        /* in any case, when value is not set,
         * return [0]. But cache it in m_responseCache
         */
        if (null == hashArr) {
            hashArr = new Document[] { null };
            cmdsHash.put(cmdXML, hashArr);
        }
        return hashArr;
    }

    /**
     * The per-destination map is created on first use. Only arr[0] is ever read. Called only
     * from the synchronized lookups above, which hold the class lock.
     */
    private static HashMap getCache(String destIP) {
        Object[] arr = (Object[]) m_responseCache.get(destIP);

        if (null == arr) {
            arr =
                new Object[] {
                    new HashMap(30),
                    new Date() /* not used */};
            m_responseCache.put(destIP, arr);
        }

        return (HashMap) arr[0];
    }

}

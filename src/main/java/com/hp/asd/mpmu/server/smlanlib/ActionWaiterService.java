/*
 * Turns each action taken from an ActionList into one or more SimpleCommand objects and hands them
 * to a shared command queue. The constructor builds a Waiter on the list's actionAdded signal with
 * this service as the Notifiable, and run blocks in that waiter until interrupted. onEvent first
 * optionally validates the action XML by serializing it and re-parsing it. It then runs the batch
 * XSLT: a result with child elements becomes one sub-command per child, and an empty result makes
 * the whole action a single command. The command array is stored in the action table under the
 * action key before each command is enqueued. start must succeed first, because _init creates the
 * transformer that onEvent uses.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.event.Event;
import com.hp.asd.mpmu.event.Priority;
import com.hp.asd.mpmu.event.XmlDataItem;
import com.hp.asd.mpmu.server.common.Action;
import com.hp.asd.mpmu.server.common.ActionList;
import com.hp.asd.mpmu.server.common.Notifiable;
import com.hp.asd.mpmu.server.common.Waiter;
import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.lib.RunnableObject;
import com.hp.asd.mpmu.server.smlanlib.xml.URIResolver;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLDocument;
import com.hp.asd.mpmu.server.smlanlib.xml.XSLTransformer;
import com.hp.asd.mpmu.util.Queue;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActionWaiterService extends RunnableObject implements
        Notifiable
{
    /**
     * Blocks run until an action is added; stop sets its done flag.
     */
    private Waiter waiter = null;

    /**
     * Maps each action object to its Object[] of commands; it is shared with other code, so writes
     * are made while holding its lock.
     */
    private HashMap m_actionTable = null;

    private Queue m_cmdQueue = null;

    private ActionList m_actionList = null;

    /**
     * Serializes and parses action XML; when validation is on it validates against the configured
     * logical schema path.
     */
    private XMLDocument m_xmlDocument = new XMLDocument();

    /**
     * Null until _init succeeds, so onEvent relies on start having returned true.
     */
    private XSLTransformer m_xslt = null;

    private URIResolver m_uriResolver = null;

    private boolean m_inputCmdValidation = false;

    /**
     * actionList, actionTable and cmdQueue must be non-null. Validation can only be turned on
     * here, at construction.
     */
    public ActionWaiterService(ActionList actionList, HashMap actionTable,
            Queue cmdQueue, boolean inputCmdValidation)
    {
        Precondition.check(actionList != null, "Non-null actionList");
        Precondition.check(actionTable != null, "Non-null actionTable");
        Precondition.check(cmdQueue != null, "Non-null cmdQueue");
        setProcessName("ActionWaiterService");
        m_actionTable = actionTable;
        m_cmdQueue = cmdQueue;
        waiter = new Waiter(actionList.actionAdded(), this);
        m_actionList = actionList;
        m_inputCmdValidation = inputCmdValidation;
        if (m_inputCmdValidation)
            m_xmlDocument.validateOn(SMLANLIBConfig.getXMLLogicalFilePath());

    }

    /**
     * Reports a failure inside the action's own XML. It appends a Result child in ele's namespace
     * and reuses ele's prefix, so a prefixed root such as smll:Run gets smll:Result. desc holds
     * the localized text for desc_key rather than the key itself.
     */
    private void makeResultElement(Element ele, String code, String desc_key)
    {
        Element resultElement = null;
        if (ele.getPrefix() == null)
        {
            resultElement = ele.getOwnerDocument().createElementNS(ele.getNamespaceURI(),
                    "Result");
        }
        else
        {
            resultElement = ele.getOwnerDocument().createElementNS(
                    ele.getNamespaceURI(), ele.getPrefix() + ":Result");
        }
        resultElement.setAttribute("error", code);
        resultElement.setAttribute("desc", SMLANLIBConfig.getResourceString(desc_key));
        ele.appendChild(resultElement);
    }

    public void onEvent(Object obj)
    {
        // A null obj casts to null without error, so the check on the next line still catches it.
        Action action = (Action) obj;
        Precondition.check(obj != null, "Non-null action");
        Precondition.check(action.getActionXml() != null, "Non-null actionXml");
        // The base for both each command's m_creationTime and its m_cmdTime.
        long startTime = System.currentTimeMillis();
        String cmdStr = null;
        Document cmdDoc = null;
        Element cmdRoot = null;
        // Validation is a round trip: a null string, a null document or a missing root all mean
        // the action XML failed.
        if (m_inputCmdValidation)
        {
            cmdStr = m_xmlDocument.createString(action.getActionXml().getOwnerDocument());
            if (cmdStr != null)
                cmdDoc = m_xmlDocument.createDocument(cmdStr);

            if (cmdStr == null || cmdDoc == null || cmdDoc.getDocumentElement() == null)
            {
                // A rejected action gets a LIB_INTERNAL Result, an error event with a snapshot of
                // its XML, and is completed without any command being queued.
                makeResultElement(action.getActionXml(),
                        ActionResultConstants.LIB_INTERNAL,
                        "lib.action.illegal");
                Event e = EventLib.createActionEvent("action.illegal_format",
                        EventLib.createSource("smlanlib"));
                e.setPriority(Priority.PRIORITY_ERROR);
                EventLib.getData(e).takeDataElementSnapshot(action.getActionXml());
                EventLib.collect(e);
                m_actionList.complete(action);
                return;
            }
        }
        // A null result with errors is a transform failure. A null result without errors, or a
        // document without a root, means the action is not a batch.
        Document doc = m_xslt.transformDoc2Doc(action.getActionXml().getOwnerDocument());
        if (doc == null)
        {
            String[] err = m_xslt.getErrors();
            if (err.length != 0)
            {
                makeResultElement(action.getActionXml(),
                        ActionResultConstants.LIB_INTERNAL,
                        "lib.internal.error");
                XmlDataItem item = new XmlDataItem();
                item.takeDataElementSnapshot(action.getActionXml());
                EventLib.collectErrorEvent("action.illegal_format", EventLib.createSource("smlanlib"), item, err);
                m_actionList.complete(action);
                return;
            }
        }
        boolean isBatch = true;
        // Single-command path: it needs the action as a string, which has not been computed yet
        // when validation is off.
        if (doc == null || doc.getDocumentElement() == null)
        {
            if (!m_inputCmdValidation)
                cmdStr = m_xmlDocument.createString(action.getActionXml().getOwnerDocument());
            if (cmdStr == null)
            {
                makeResultElement(action.getActionXml(),
                        ActionResultConstants.LIB_INTERNAL,
                        "lib.action.illegal");
                Event e = EventLib.createActionEvent("action.illegal_format",
                        EventLib.createSource("smlanlib"));
                e.setPriority(Priority.PRIORITY_ERROR);
                EventLib.getData(e).takeDataElementSnapshot(action.getActionXml());
                EventLib.collect(e);
                m_actionList.complete(action);
                return;
            }
            isBatch = false;
        }
        NodeList nlist = null;
        if (isBatch)
            nlist = doc.getDocumentElement().getChildNodes();
        Object[] cmdList;
        if (isBatch)
        {
            // A batch transform that yields no children is treated as an internal error, not as an
            // empty batch.
            if (nlist.getLength() == 0)
            {
                makeResultElement(action.getActionXml(),
                        ActionResultConstants.LIB_INTERNAL,
                        "lib.internal.error");
                XmlDataItem item = new XmlDataItem();
                item.takeDataElementSnapshot(action.getActionXml());
                EventLib.collectErrorEvent("action.illegal",
                        EventLib.createSource("smlanlib"), item, new String[]
                        {
                            "check BATCHcommand transform"
                        });
                m_actionList.complete(action);
                return;
            }
            // Slots below FIRST_CMD_INDEX are reserved. For example, if FIRST_CMD_INDEX is 2, four
            // children give an array of 6 with commands in slots 2 to 5. The single-command array
            // of 3 then holds one command in slot 2.
            cmdList = new Object[nlist.getLength() + SMLANLibrary.FIRST_CMD_INDEX];
        }
        else
        {
            cmdList = new Object[3];
        }
        cmdList[1] = new Integer(SMLANLibrary.FIRST_CMD_INDEX);
        Event batchEvent = null;
        if (!isBatch)
            cmdList[SMLANLibrary.FIRST_CMD_INDEX] = SimpleCommand.createCommand(cmdStr, action.getActionXml()
                    .getOwnerDocument(), obj);
        else
        {
            // Each child is deep-imported into its own new document, so every sub-command has
            // standalone XML and its own string form, and is then marked as a batch sub-command.
            for (int i = 0; i < nlist.getLength(); i++)
            {
                Document xDoc = m_xmlDocument.createNewDocument();
                xDoc.appendChild(xDoc.importNode(nlist.item(i), true));
                cmdList[i + SMLANLibrary.FIRST_CMD_INDEX] = SimpleCommand.createCommand(m_xmlDocument.createString(xDoc), xDoc, obj);
                ((SimpleCommand) cmdList[i + SMLANLibrary.FIRST_CMD_INDEX]).batchSubCommand();
            }
            // One batch-level action.begin event is collected before the per-command events, so
            // each command's data item can be parented to it.
            batchEvent = EventLib.createActionEvent("action.begin",
                    EventLib.createSource("smlanlib"));
            EventLib.collect(batchEvent);
        }
        // Each command gets its own action.begin data item as its current action. m_creationTime
        // is the time spent from startTime up to this point.
        for (int i = SMLANLibrary.FIRST_CMD_INDEX; i < cmdList.length; i++)
        {
            ((SimpleCommand) cmdList[i]).m_creationTime = System.currentTimeMillis() - startTime;
            Event newEvent = EventLib.createActionEvent("action.begin",
                    EventLib.createSource("smlanlib"));
            XmlDataItem dataItem = EventLib.getData(newEvent);
            if (isBatch)
                dataItem.setParent(EventLib.getData(batchEvent));
            ((SimpleCommand) cmdList[i]).setCurrentAction(dataItem);
            EventLib.collect(newEvent);
        }
        // The entry is put before any command is enqueued, and the table's lock is held across
        // both steps.
        synchronized (m_actionTable)
        {
            m_actionTable.put(obj, cmdList);
            for (int i = SMLANLibrary.FIRST_CMD_INDEX; i < cmdList.length; i++)
            {
                ((SimpleCommand) cmdList[i]).m_cmdTime = startTime;
                m_cmdQueue.enqueue(cmdList[i]);
            }
        }
        nlist = null;
        cmdList = null;
    }

    /**
     * checkThread guards entry. The thread takes the process name, and the loop ends only when an
     * InterruptedException is raised, which is reported as a process.stop event.
     */
    public void run()
    {
        if (!checkThread())
            return;
        Thread.currentThread().setName(getProcessName());
        EventLib.collectProccesEvent("process.start",
                EventLib.createSource("smlanlib"), Thread.currentThread()
                        .getName());
        try
        {
            for (;;)
                waiter.waitForEvent();
        }
        catch (InterruptedException ie)
        {
            EventLib.collectProccesEvent("process.stop", EventLib
                    .createSource("smlanlib"), Thread.currentThread().getName());
        }
    }

    /**
     * Refuses to start twice, and starts the thread only after _init has loaded the transformer.
     */
    public boolean start()
    {
        if (isAlive())
            return false;

        if (_init())
            return super.start();
        else
            return false;
    }

    public boolean stop()
    {
        waiter.done = true;
        return super.stop();
    }

    /**
     * Builds a fresh transformer from the batch XSLT file; a failed load makes start return false.
     * The configured URI resolver must be non-null and is attached so the stylesheet can resolve
     * references.
     */
    private boolean _init()
    {
        m_xslt = new XSLTransformer();

        if (m_xslt.load(SMLANLIBConfig.getBatchXSLTSpecFilePath()) == false)
            return false;

        m_uriResolver = SMLANLIBConfig.createURIResolver();
        Assertion.check(m_uriResolver != null, "Non-null m_uriResolver");

        m_xslt.setURIResolver(m_uriResolver);

        return true;
    }

}

/*
 * Decodes device replies on a worker thread. run takes entries from the response queue and turns
 * each binary reply into XML, using one shared XMLTransformer or the command's cached string. It
 * reports a receive event, hands the XML or an error to the command, and then unlocks the command
 * through CoreService. The thread must be launched through start, which loads the transformer's
 * schema first; the stop flag ends both the waiting loop and the main loop.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.event.Event;
import com.hp.asd.mpmu.event.Priority;
import com.hp.asd.mpmu.event.XmlDataItem;
import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.lib.RunnableObject;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;
import com.hp.asd.mpmu.server.smlanlib.xml.XPathDocument;
import com.hp.asd.mpmu.util.Queue;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

public class ResponseService extends RunnableObject {
    
    // private attributes
    private Queue m_responseQueue = null;
    private CoreService m_cs = null;
    /**
     * Created and loaded in _init and reused for every response, so its auto-decoder is cleared
     * before each one.
     */
    private XMLTransformer m_xml = null;




    // constructor
    public ResponseService(Queue responseQueue, CoreService coreService) {
        Precondition.check(responseQueue != null, "Non-null responseQueue");
        Precondition.check(coreService != null, "Non-null coreService");

        this.setProcessName("ResponseService");
        m_responseQueue = responseQueue;
        m_cs = coreService;
    }



    // main loop
    public void run() {
        if (!checkThread()) {
            return;
        }

        new XPathDocument();
        Thread.currentThread().setName(this.getProcessName());

        EventLib.collectProccesEvent("process.start", EventLib.createSource("smlanlib"), this.getProcessName());

        while (!m_stopThreadFlag) {
            Object[] response = null;

            // Keeps polling until an entry arrives or the stop flag is set; a null after this loop
            // therefore means a stop.
            while (!m_stopThreadFlag) {
                // dequeue object from the queue
                response = (Object[]) m_responseQueue.dequeue();
                if (response != null) {
                    break;
                }
            }

            if (response == null) {
                break;
            }

            SimpleCommand cmd = (SimpleCommand) response[0];

            BinaryResponse rsp = (BinaryResponse) response[1];
            String msgId = (String) response[2];
            String msgError = (String) response[3];
            String xmlAnswer = (String) response[4];

            rsp.setAltXmlTransformer(m_xml);
            m_xml.clearAutoDecoder();

            long decodeStartTime = System.currentTimeMillis();

            boolean msgIdAlreadySubscribed = ("8B07".equals(msgId) && "B00D"
                .equals(msgError));
            // msgError must be hex text: "0000" parses to 0 and counts as success, and
            // Integer.parseInt throws NumberFormatException for null or non-hex text. A "B00D"
            // error on "8B07" also counts as success below.
            boolean msgIdNoError = (Integer.parseInt(msgError, 16) == 0);
            boolean msgIdLogEntries = ("8B04".equals(msgId));

            if (!msgIdNoError) {
                msgIdNoError = msgIdAlreadySubscribed;
            }

            int decodedSize = 0;
            String resXML = null;

            // storeBinaryData
            if (msgIdNoError && cmd.isCacheble()) {
                cmd.putBinaryData(rsp);
            }

            String cachedResponseString = null;

            // check if result is available in cache
            if (msgIdNoError) {
                // Log entry replies are decoded by their plain code to read EntryFormat. If the
                // transformer knows a combined code, such as "8B04_02" for format "02", they are
                // decoded again with it. Only that second decode sets decodedSize.
                if (msgIdLogEntries) {
                    resXML = rsp.genXMLResponseByCode(msgId);

                    if (resXML != null) {
                        String entryFormat = m_xml.getDecodedEntry("EntryFormat");
                        Assertion.check(entryFormat != null, "Non-null entryFormat");
                        Assertion.check(entryFormat.length() != 0, "Non-empty entryFormat");

                        if (m_xml.checkPacketCode(msgId + "_" + entryFormat)) {
                            xmlAnswer = rsp.genXMLResponseByCode(msgId + "_"
                                + entryFormat);
                            if (xmlAnswer != null) {
                                decodedSize = m_xml.getDecodedSize();
                            }
                        } else {
                            xmlAnswer = resXML;
                        }
                    } else {
                        xmlAnswer = null;
                    }
                } else {

                    // A cached string replaces decoding and leaves decodedSize at 0, so no
                    // extra-data warning follows.
                    if (cmd.isCached() && cmd.isCacheble()) {
                        cachedResponseString = cmd.getCachedResponseString();
                    }

                    if (cachedResponseString == null) {
                        xmlAnswer = rsp.genXMLResponseByCode(msgId);
                        decodedSize = m_xml.getDecodedSize();
                    } else {
                        xmlAnswer = cachedResponseString;
                    }
                }
            }

            // text reported in the receive event
            String eventXML = xmlAnswer != null ? xmlAnswer : resXML;

            // When decoding produced nothing, the text from the queue entry is reported instead.
            if (eventXML == null) {
                eventXML = (String) response[4];
            }

            Event event = EventLib.createResponseEvent("response.receive", "smlanlib", eventXML, rsp.getIpAddress(), rsp.getBinaryDataAsHex(), cmd.getCurrentRequest());
            EventLib.collect(event);
            
            
            if (xmlAnswer != null) {
                // Warns when fewer bytes were decoded than arrived, e.g. 40 decoded of 48
                // received.
                if (decodedSize > 0 && decodedSize < rsp.getBinaryData().length) {
                    XmlDataItem data = EventLib.getData(event);

                    Event wevent = EventLib.createEvent("response.extra_data", "smlanlib");
                    EventLib.setData(wevent, data);
                    wevent.setPriority(Priority.PRIORITY_WARNING);
                    wevent.setAttribute("received", rsp.getBinaryData().length+"");
                    wevent.setAttribute("decoded", decodedSize+"");
                    EventLib.collect(wevent);
                }

                cmd.storeResponse(xmlAnswer, msgId, msgError, m_xml);
                // The decode time is added to slot 1 of the command's protocol timings on both
                // outcomes.
                cmd.m_protocolTime[1] += (System.currentTimeMillis() - decodeStartTime);
            } else {
            
                XmlDataItem data = EventLib.getData(event);

                Event wevent = EventLib.createEvent("response.illegal_format", "smlanlib");
                EventLib.setData(wevent, data);
                wevent.setPriority(Priority.PRIORITY_ERROR);
                wevent.setAttribute("received", rsp.getBinaryData().length+"");
                wevent.setAttribute("decoded", m_xml.getDecodedSize()+"");
                wevent.setAttribute("message", m_xml.getDecodedXml());
                EventLib.collect(wevent);

                cmd.m_protocolTime[1] += (System.currentTimeMillis() - decodeStartTime);
                cmd.doneWithError(SMLANLIBConfig.getResourceString("lib.response.illegal_format"));
            }

            // Both outcomes end here, so the command is released only after its result or error is
            // recorded.
            m_cs.unLockCmd(cmd);
        }

        EventLib.collectProccesEvent("process.stop", EventLib.createSource("smlanlib"), this.getProcessName());
    }


    /**
     * Returns false when the thread is already alive or the schema fails to load; only a
     * successful load lets the inherited start run.
     */
    public boolean start() {
        if (this.isAlive()) {
            return false;
        } 
        else if (_init()) {
            return super.start();
        }
        return false;
    }

    private boolean _init() {
        m_xml = new XMLTransformer();
        // The schema path comes from SMLANLIBConfig, so its server configuration must be set
        // before this runs.
        return m_xml.load(SMLANLIBConfig.getXSDSpecFilePath());
    }

    // end ResponseService
}

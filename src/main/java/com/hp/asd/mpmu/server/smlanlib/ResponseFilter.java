/*
 * Matches incoming binary datagrams to pending commands and passes them on with their decoded XML.
 * The run loop decodes each BinaryResponse with the generic code "0000" and reads its Identifier,
 * ResponseCode and Status. It then asks the CoreService for the matching command; a match goes to
 * the output queue as {command, response, code, status, xml}. Unmatched Alert packets go to a
 * daemon thread that replies through the NetworkService and forwards them to the library's alert
 * queue. Other unmatched or undecodable packets become events, and start() must load the XSD-based
 * transformer before the loop runs.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.event.Event;
import com.hp.asd.mpmu.event.Priority;
import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.lib.RunnableObject;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;
import com.hp.asd.mpmu.util.Queue;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

/**
* Reads BinaryResponse from queue, applies filtering rules using XMLTransformer
* and forms XML response which will be inserted in queue.
*
* @see BinaryResponse, XMLTransformer
*
*/
public class ResponseFilter extends RunnableObject {
    private Queue m_inResponseQueue = null; // stores BinaryResponse objects
    private Queue m_outResponseQueue = null; // stores Object[] starting with SimpleCommand
    private CoreService m_cs = null;
    private static int m_counter = 0;
    private int m_number = 0;
    /**
     * Sends replies to Alert packets from the responder thread.
     */
    private NetworkService m_ns = null;

    /**
     * One decoder reused for every packet; the decoded entries it holds belong to the packet
     * decoded last.
     */
    private XMLTransformer m_xml = null;
    public static boolean m_AlertResponseDisable = false;

    public ResponseFilter(
        Queue inResponseQueue,
        Queue outResponseQueue,
        CoreService cs,
        NetworkService ns) {

        Precondition.check(inResponseQueue != null, "Non-null inResponseQueue");
        Precondition.check(
            outResponseQueue != null,
            "Non-null outResponseQueue");
        Precondition.check(cs != null, "Non-null coreService");
        Precondition.check(cs != null, "Non-null networkService");

        m_inResponseQueue     = inResponseQueue;
        m_outResponseQueue    = outResponseQueue;
        m_cs                 = cs;
        m_ns                 = ns;

        // Gives each filter a sequence number for its process name, for example "ResponseFilter.1"
        // for the first one built.
        m_counter++;
        m_number = m_counter;
        setProcessName("ResponseFilter." + m_number);
    }

    /**
    * Main loop.
    * Gets BinaryResponse from m_inResponseQueue and filters it using rules
    * from XML defintion, then tries to find corresponding SimpleCommand object.
    * If found, inserts SimpleCommand object together with XML response
    * into m_outResponseQueue. Otherwise Alert packets are passed to the
    * alert responder and other packets are reported as unexpected.
    *
    * @see BinaryResponse, SimpleCommand, XMLTransformer
    */
    public void run() {
        long timeStamp = 0;
        if (!checkThread())
            return;
        Thread.currentThread().setName(getProcessName());
        EventLib.collectProccesEvent(
            "process.start",
            EventLib.createSource("smlanlib"),
            getProcessName()
            );

        // The alert responder is created once per run() call and ends, like run(), with the stop
        // flag.
        final Queue alertResponderQueue = createAlertResponderThread();

        BinaryResponse response = null;
        String responseCode = null;
        String responseStatus = null;
        String xml = null;
        Event evt = null;
        while (!m_stopThreadFlag) {
            response = null;

            // Waits for a non-null response; a null after this loop means the stop flag ended the
            // wait, so the outer loop exits.
            while (!m_stopThreadFlag) {
                response = (BinaryResponse)m_inResponseQueue.dequeue();
                if (response != null)
                    break;
            }
            if (response == null)
                break;

            // Start time of the header check, later added to the matched command's
            // m_checkHeaderTime.
            timeStamp = System.currentTimeMillis();

            // set it to responce java object
            response.setAltXmlTransformer(m_xml);
            // Clearing first keeps the Identifier, ResponseCode and Status read below from coming
            // from an earlier packet.
            m_xml.clearAutoDecoder();
            xml = response.genXMLResponseByCode("0000");

            String cmdTag = m_xml.getDecodedEntry("Identifier");
            responseCode = m_xml.getDecodedEntry("ResponseCode");
            responseStatus = m_xml.getDecodedEntry("Status");
            // A packet counts as correct only when a response code was decoded and the transformer
            // accepts it; only correct packets are matched, treated as alerts, or decoded again by
            // their own code.
            boolean xmlCorrect = responseCode != null && m_xml.checkPacketCode(responseCode);
            if (xml != null) {
                // When decoding produced XML, the identifier must be non-empty and both code and
                // status exactly four characters long.
                Assertion.check(cmdTag != null, "Non-null Identifier");
                Assertion.check(
                    cmdTag.length() > 0,
                    "Non-empty Identifier");
                Assertion.check(
                    responseCode != null,
                    "Non-null responseCode");
                Assertion.check(responseStatus != null, "Non-null responseStatus");
                Assertion.check(
                    responseCode.length() == 4,
                    "Non-empty responseCode");
                Assertion.check(
                    responseStatus.length() == 4,
                    "Non-empty responseStatus");

                // The pending command is looked up by identifier, response code and sender
                // address.
                SimpleCommand request = (xmlCorrect)?m_cs.findCmdWithLock(
                    cmdTag,
                    responseCode,
                    response.getIpAddress()):null;
                if (request != null) {
                    // remember time spent on checking the header
                    request.m_checkHeaderTime +=
                        System.currentTimeMillis() - timeStamp;
                    request.storeNetTime(response.m_timeStamp);

                    // The array order is what the consumer of the output queue reads: command,
                    // response, code, status, then XML.
                    m_outResponseQueue.enqueue(
                        new Object[] {
                            request,
                            response,
                            responseCode,
                            responseStatus,
                            xml });
                } else {
                    // Alert packets (response code 0B01) are handed to the
                    // alert responder thread, which answers them
                    if ("0B01".equals(responseCode)&& xmlCorrect) {
                        // The continue skips the unexpected-packet event for alerts.
                        alertResponderQueue.enqueue(
                            new Object[] {
                                response,
                                responseCode,
                                xml,
                                cmdTag});
                        continue;
                    }
                    // For an unmatched packet the XML is rebuilt with its own code when possible;
                    // otherwise the generic "0000" decode is kept.
                    String alternateXML = (xmlCorrect)?response.genXMLResponseByCode(responseCode):null;
                    if (alternateXML!=null)
                        xml = alternateXML;
                    // Codes starting with "8" are reported as unexpected responses and all others
                    // as unexpected requests; both events carry the XML, the sender and the hex
                    // data.
                    if (responseCode.startsWith("8"))
                        evt =
                            EventLib.createResponseEvent(
                                // Unexpected response came
                                "response.unexpected",
                                "smlanlib",
                                xml,
                                response.getIpAddress(),
                                response.getBinaryDataAsHex());
                    else
                        evt =
                            EventLib.createRequestEvent(
                                // Unexpected request came
                                "request.unexpected",
                                "smlanlib",
                                xml,
                                response.getIpAddress(),
                                response.getBinaryDataAsHex());

                    EventLib.collect(evt);
                }
            } else {
                // No XML means the datagram couldn't be decoded; the warning carries the sender,
                // the raw hex and whatever the decoder produced.
                evt =
                    EventLib.createEvent(
                        // Illegal datagram format
                        "datagram.illegal_format",
                        "smlanlib",
                        Priority.PRIORITY_WARNING);

                evt.setAttribute("pmuAddress", response.getIpAddress());
                evt.setAttribute("datagram", response.getBinaryDataAsHex());
                evt.setAttribute("message", m_xml.getDecodedXml());
                EventLib.collect(evt);
            }
        }
        EventLib.collectProccesEvent(
            "process.stop",
            EventLib.createSource("smlanlib"),
            getProcessName()
            );
    }

    /**
    * Initialize and execute internal thread.
    *
    * @return true on success and false on failure
    */
    public boolean start() {
        // Returns false without starting when the thread already runs or the spec fails to load.
        if (isAlive())
            return false;
        if (!_init())
            return false;
        return super.start();
    }

    private boolean _init() {
        // Loads the XSD spec that drives decoding; false leaves the filter unstarted.
        m_xml = new XMLTransformer();
        return m_xml.load(SMLANLIBConfig.getXSDSpecFilePath());
    }

    // starts a daemon thread that answers Alert packets and forwards them to the alert queue
    private Queue createAlertResponderThread() {
        // Each call makes a new queue and thread. The thread is a daemon, so it doesn't keep the
        // JVM alive, and it stops with this filter's m_stopThreadFlag.
        final Queue result = new Queue();
        Thread th =
            new Thread(new Runnable() {
            private Queue alertQueue = result;
            public void run() {
                Thread.currentThread().setName("AlertResponder");
                EventLib.collectProccesEvent(
                    "process.start",
                    EventLib.createSource("smlanlib"),
                    Thread.currentThread().getName());
                while (!m_stopThreadFlag) {
                    // Each entry is {response, code, xml, identifier}; null dequeues are skipped,
                    // and the response object itself is sent back before the same array goes to
                    // the library alert queue.
                    Object[] data = (Object[]) alertQueue.dequeue();
                    if (data == null) continue;
                    BinaryResponse response = (BinaryResponse) data[0];
                    m_ns.sendBinaryResponse(response);
                    SMLANLibrary.getAlertQueue().enqueue(data);
                }
            }
        });
        th.setDaemon(true);
        th.start();
        return result;
    }
}

/*
 * Wraps one XML request as a command that is turned into binary data and completed by a stored
 * response. The static factory picks a subclass or a plain instance from the root element name. A
 * caller then sets the addresses (setupOriginatorIP, escalateDestinationIP), calls
 * genBinaryCommand, stamps each send with setTimeStamp and polls isTimeOut or isFullTimeOut;
 * storeResponse or doneWithError sets the done flag. The timing arrays add up milliseconds spent
 * converting and waiting. A static map shared by all instances holds response data per
 * BinaryCommand, which lets putBinaryData compare new binary data with what was stored before.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.event.Event;
import com.hp.asd.mpmu.event.XmlDataItem;
import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.lib.TimerTask;
import com.hp.asd.mpmu.server.smlanlib.xml.XPathDocument;
import com.hp.asd.mpmu.util.Queue;

import java.util.HashMap;

import org.w3c.dom.Document;

public class SimpleCommand extends DataTransformer {
	protected String m_cmdXML = null;

	protected Document m_cmdXMLDocument = null;

	protected Queue m_responseXMLQueue = new Queue();

	protected String m_cmdHandle = null;

	protected long m_cmdCode = 0;

	protected int m_currentCmdTimeOutRetry;

	private static final int DEFAULT_CMD_TIME_OUT = 3;

	private static final int DEFAULT_CMD_TIME_OUT_RETRY = 0;

	protected int m_cmdTimeOut;

	protected int m_cmdTimeOutRetry;

	protected long m_timeStamp = 0;

	protected boolean m_cmdDone = false;

	protected String m_errorString = null;

	protected boolean m_isFullTimeOut = false;

	protected String m_responseCode = null;

	protected String m_responseStatus = null;

	private Object m_actionHandle = null;

	protected String m_destIP = null;

	protected String m_origIP = null;

	protected String m_resolverMessage = null;

	/**
	 * Shared by all instances; genBinaryCommand gives each successful build the next value as m_ID
	 * and resets it to 1 on reaching Long.MAX_VALUE.
	 */
	protected static long m_counter = 1;

	protected long m_ID;

	protected long m_cmdTime = System.currentTimeMillis();

	protected long[] m_netTime = { 0, 0 }; // netTime[0] - start time,
	// netTime[1] - elapse time

	protected long[] m_logicalTime = { 0, 0 }; // logical time [0] -
	// Java->SmlAN, [1]-
	// SmlAN->Java

	protected long[] m_protocolTime = { 0, 0 }; // protocol time [0] -
	// Java->SmlAN, [1]- SmlAN->Java

	protected long m_checkHeaderTime = 0;

	protected long m_retryCounter = 0;

	protected String m_cmdName;

	protected TimerTask m_timerTask = null;

	protected long m_creationTime = 0;

	private static final String PMU_SERVER_IP = "10.253.0.1";

	private static final boolean USE_GATE_WAY = true;

	private XmlDataItem m_currentRequest = null;

	private XmlDataItem m_currentAction = null;

	/**
	 * Static, so shared by every command: maps a BinaryCommand to an array in which slot 0 holds
	 * the last BinaryData seen and slot 1 the response XML string.
	 */
	private static final HashMap m_responseCache = new HashMap();

	private Object[] m_responseData = null;

	private BinaryCommand m_binaryCommand = null;

	private boolean m_isCommandCached = false;

	/**
	 * Static and package-visible; while it is false, isCacheble returns false and putBinaryData
	 * returns false at once.
	 */
	static boolean m_isCacheble = false;

	private boolean m_isBatchSubCommand = false;

	/**
	 * The command name is the node name of the document's first child, so xmlDoc must have one;
	 * timeouts start at the default with no retries.
	 */
	public SimpleCommand(String xmlCommand, Document xmlDoc,
			Object actionHandle) {
		m_cmdXML = xmlCommand;

		m_cmdXMLDocument = xmlDoc;

		m_actionHandle = actionHandle;

		m_cmdName = xmlDoc.getFirstChild().getNodeName();

		initTimeOut();
	}

	/**
	 * True when destIP matches this command's destination or the fixed server address; null gives
	 * false.
	 */
	public boolean checkDestIP(String destIP) {
		if (destIP == null) {
			return false;
		}

		return destIP.equals(m_destIP) || destIP.equals(PMU_SERVER_IP);
	}

	/**
	 * Parses the code as hex and expects this command's code with bit 0x8000 set, e.g. command
	 * 0x0012 matches "8012"; non-hex input throws NumberFormatException.
	 */
	public boolean checkResponseCode(String respCodeStr) {
		long respCode = Long.parseLong(respCodeStr, 16);

		return (respCode == (m_cmdCode | 0x8000));
	}

	/**
	 * After this the queue is null, so a later storeResponse with a document, or getResponse with
	 * a zero status, would throw NullPointerException.
	 */
	public void clean() {
		m_cmdXML = null;

		m_cmdXMLDocument = null;

		m_responseXMLQueue = null;

		m_errorString = null;

		m_responseCode = null;

		m_responseStatus = null;

		m_actionHandle = null;

		m_destIP = null;
	}

	/**
	 * indexOf(...) == 0 means the root name starts with that text, so "GetTopologyAll" goes to
	 * SystemTopologyCommand; a name matching no prefix gets a plain SimpleCommand.
	 */
	public static SimpleCommand createCommand(String xmlCommand, Document xmlDoc, Object actionHandle) {
		String cmdName = xmlDoc.getFirstChild().getNodeName();

		if (cmdName.indexOf("GetTopology") == 0) {
			return SystemTopologyCommand.createCommand(xmlCommand, xmlDoc, actionHandle);
		} else if (cmdName.indexOf("GetLogEntries") == 0) {
			return ErrorLogEntriesCommand.createCommand(xmlCommand, xmlDoc, actionHandle);
		} else if (cmdName.indexOf("SaveCDL") == 0) {
			return CDLCommand.createCommand(xmlCommand, xmlDoc, actionHandle);
		} else if (cmdName.indexOf("Alerts") == 0) {
			return AlertControlCommand.createCommand(xmlCommand, xmlDoc, actionHandle);
		} else {
			return new SimpleCommand(xmlCommand, xmlDoc, actionHandle);
		}
	}

	/**
	 * Adds the time since the previous mark to the elapsed slot, but only if a mark exists, then
	 * restarts the mark at now.
	 */
	protected void createNetTime() {
		if (m_netTime[0] != 0) {
			m_netTime[1] += System.currentTimeMillis() - m_netTime[0];
		}

		m_netTime[0] = System.currentTimeMillis();
	}

	public void doneWithError(String errorString) {
		m_errorString = errorString;

		m_cmdDone = true;
	}

	/**
	 * Converts the request in two steps, library document to SMLAN document and then to bytes; on
	 * success it records a new handle, ID, command code, retry settings and a request event. Each
	 * failure calls doneWithError and returns null.
	 */
	public BinaryCommand genBinaryCommand() {
		long reqStartTime = System.currentTimeMillis();

		if (m_destIP == null) {
			doneWithError(SMLANLIBConfig.getResourceString("lib.internal.error.ip"));

			return null;
		}

		if (m_origIP == null) {
			doneWithError(SMLANLIBConfig.getResourceString("lib.internal.error.ip.resolve"));

			return null;
		}

		// m_timeStamp stays 0 until the first setTimeStamp, so only the first build resets the
		// generator's defaults, and only then are the timeout and retry count read back after
		// conversion; later builds keep those values.
		if (m_timeStamp == 0) {
			EntryGenerator.setCmdTimeOutRetry(DEFAULT_CMD_TIME_OUT_RETRY);
			EntryGenerator.setCmdTimeOut(DEFAULT_CMD_TIME_OUT);
		}

		m_binaryCommand = null;

		// A new handle is taken on every build, retries included.
		setHandle(Integer.toString(EntryGenerator.getIdentifier()));

		EntryGenerator.setOriginatorIPAddress(m_origIP);

		StringBuffer errorLog = new StringBuffer();

		Document smlanDoc = libraryDoc2smlanDoc(m_cmdXMLDocument, errorLog);

		if (smlanDoc == null) {
			// Conversion time of a failed build still counts as Java-to-SmlAN logical time.
			m_logicalTime[0] += System.currentTimeMillis() - reqStartTime;

			EventLib.collectErrorEvent("action.illegal", EventLib
					.createSource("smlanlib"), getCurrentAction(), errorLog);

			doneWithError(SMLANLIBConfig.getResourceString("lib.action.illegal"));

			return null;
		}

		long prevTime = System.currentTimeMillis();

		errorLog = new StringBuffer();

		byte[] binaryData = smlanDoc2binary(smlanDoc, errorLog);

		if (binaryData != null) {
			m_ID = m_counter++;

			if (m_counter == Long.MAX_VALUE) {
				m_counter = 1;
			}

			// The generator gives the command code as a hex string; checkResponseCode compares
			// replies against it.
			m_cmdCode = Long.parseLong(EntryGenerator.getCmdCode(), 16);

			if (m_timeStamp == 0) {
				m_currentCmdTimeOutRetry = m_cmdTimeOutRetry = EntryGenerator.getCmdTimeOutRetry();

				m_cmdTimeOut = EntryGenerator.getCmdTimeOut();
			}

			m_retryCounter++;

			BinaryCommand binaryCommand = new BinaryCommand(binaryData, m_destIP);

			m_protocolTime[0] += System.currentTimeMillis() - prevTime;

			Event event = EventLib.createRequestEvent("request.send.start",
					EventLib.createSource("smlanlib"), smlanDoc,
					binaryCommand.getIpAddress(),
					binaryCommand.getBinaryDataAsHex(), getCurrentAction());

			m_currentRequest = EventLib.getData(event);

			EventLib.collect(event);

			// Set only on success; putBinaryData uses it as the cache key and returns false while
			// it is null.
			m_binaryCommand = binaryCommand;
			
			return binaryCommand;
		}

		m_protocolTime[0] += System.currentTimeMillis() - prevTime;

		EventLib.collectCriticalEvent("request.illegal", EventLib
				.createSource("smlanlib"), smlanDoc, getCurrentAction(),
				errorLog);

		doneWithError(SMLANLIBConfig.getResourceString("lib.request.illegal"));

		return null;
	}

	public Object getActionHandle() {
		return m_actionHandle;
	}

	public Document getCmdXMLDocument() {
		return m_cmdXMLDocument;
	}

	public String getDesc() {
		return m_cmdXML;
	}

	public String getErrorString() {
		return m_errorString;
	}

	public String getHandle() {
		return m_cmdHandle;
	}

	/**
	 * Only a status that parses to zero gives a document; each call takes one queued response
	 * string off the queue.
	 */
	public Document getResponse() {
		Document doc = null;

		if ((m_responseStatus != null)
				&& (Integer.parseInt(m_responseStatus, 16) == 0)) {
			long prevTime = System.currentTimeMillis();

			StringBuffer errorLog = new StringBuffer();

			doc = smlan2libraryDoc((String) m_responseXMLQueue.dequeue(),
					errorLog);

			if (doc == null) {
				EventLib.collectErrorEvent("response.invalid", EventLib
						.createSource("smlanlib"), getCurrentAction(), errorLog);
			}

			m_logicalTime[1] += System.currentTimeMillis() - prevTime;
		}

		return doc;
	}

	public String getStatus() {
		return m_responseStatus;
	}

	/**
	 * Needs exactly four hex digits, e.g. "0000" is good while "0" or null is not.
	 */
	public boolean goodStatus() {
		if ((m_responseStatus != null) && (m_responseStatus.length() == 4)) {
			int status = Integer.parseInt(m_responseStatus, 16);

			return (status == 0);
		}

		return false;
	}

	protected void initTimeOut() {
		m_cmdTimeOut = DEFAULT_CMD_TIME_OUT;

		m_currentCmdTimeOutRetry = 0;

		m_cmdTimeOutRetry = 0;

		m_timeStamp = 0;
	}

	public boolean isDone() {
		return (m_cmdDone);
	}

	/**
	 * Once done, returns the last computed value without checking again. Otherwise it is true when
	 * the current wait has run out and no retries are left: with a retry count of 0, the first
	 * setTimeStamp takes the counter to -1, so the first timeout is already full.
	 */
	public boolean isFullTimeOut() {
		if (m_cmdDone) {
			return (m_isFullTimeOut);
		}

		m_isFullTimeOut = isTimeOut() && (m_currentCmdTimeOutRetry < 0);

		return (m_isFullTimeOut);
	}

	/**
	 * Compares milliseconds since the last setTimeStamp with m_cmdTimeOut; if the command was
	 * never stamped (m_timeStamp 0), this is true at once.
	 */
	public boolean isTimeOut() {
		if ((System.currentTimeMillis() - m_timeStamp) >= m_cmdTimeOut) {
			return true;
		}

		return false;
	}

	public void printStatus() {
		if (!m_cmdDone) {
			return;
		}
	}

	public void printTime(StringBuffer sb) {
	}

	protected void printTime(boolean header) {
	}

	public void setHandle(String id) {
		m_cmdHandle = id;
	}

	/**
	 * Call once per send: it uses up one retry and restarts the timeout clock.
	 */
	public void setTimeStamp() {
		m_currentCmdTimeOutRetry--;

		m_timeStamp = System.currentTimeMillis();
	}

	/**
	 * Closes an open network interval, ending at currentTime when it is positive and at now
	 * otherwise, then clears the start so a second call adds nothing.
	 */
	protected void storeNetTime(long currentTime) {
		if (m_netTime[0] > 0) {
			if (currentTime <= 0) {
				m_netTime[1] += System.currentTimeMillis() - m_netTime[0];
			} else {
				m_netTime[1] += currentTime - m_netTime[0];
			}

			m_netTime[0] = 0;
		}
	}

	/**
	 * Writes the response into the cache slot before queuing it; the command counts as done even
	 * when responseDoc is null.
	 */
	public void storeResponse(String responseDoc, String respCode,
			String respStatus, Object data) {
		m_responseCode = respCode;

		m_responseStatus = respStatus;
		
		setCachedResponseParam(1, responseDoc);

		if (responseDoc != null) {
			m_responseXMLQueue.enqueue(responseDoc);
		}

		m_cmdDone = true;
	}

	public XmlDataItem getCurrentRequest() {
		return m_currentRequest;
	}

	public void setCurrentAction(XmlDataItem m_currentAction) {
		this.m_currentAction = m_currentAction;
	}

	public XmlDataItem getCurrentAction() {
		return m_currentAction;
	}

	public boolean isCached() {
		return m_isCommandCached;
	}

	public boolean isCacheble() {
		return m_isCacheble;
	}

	protected String getCachedResponseString() {
		return getCachedResponseParam(1);
	}

	/**
	 * Returns null until putBinaryData has loaded m_responseData for the current binary command.
	 */
	protected String getCachedResponseParam(int index) {
		if (m_responseData != null) {
			return (String)m_responseData[index];
		}

		return null;
	}
	
	protected void setCachedResponseParam(int index, String param){
		if (m_responseData != null) {
			m_responseData[index] = param;
		}
	}
	
	/**
	 * Returns true only when caching is on, a binary command has been built, and the BinaryData
	 * stored for that command matches the new one by equalsContent. On a miss it stores the new
	 * data in slot 0, so the next matching call hits; storeResponse later fills slot 1.
	 */
	public boolean putBinaryData(BinaryData binaryData) {
		if (!isCacheble()) {
			return false;
		}

		m_isCommandCached = false;

		m_responseData = null;

		if (m_binaryCommand == null) {
			return m_isCommandCached;
		}

		m_responseData = getResponseData();

		if (m_responseData[0] != null) {
			m_isCommandCached = ((BinaryData) m_responseData[0])
					.equalsContent(binaryData);
		}

		if (!m_isCommandCached) {
			m_responseData[0] = binaryData;
		}

		return m_isCommandCached;
	}

	/**
	 * Gets or creates the three-slot entry, so the returned array is never null.
	 */
	private Object[] getResponseData() {
		Object[] data = (Object[]) m_responseCache.get(m_binaryCommand);

		if (data == null) {
			data = new Object[3];

			m_responseCache.put(m_binaryCommand, data);
		}

		return data;
	}
	
	boolean isBatchSubCommand() {
		return (m_isBatchSubCommand);
	}

	void batchSubCommand() {
		m_isBatchSubCommand = true;
	}

	void setupOriginatorIP(String origIP, String resolverMsg) {
		m_origIP = origIP;
		m_resolverMessage = resolverMsg;
	}

	/**
	 * Reads the marvelId attribute of the element under Input/Destination, translates it through
	 * EntryGenerator and stores the result as the destination that genBinaryCommand and
	 * checkDestIP use.
	 */
	String escalateDestinationIP() {
		final String xpath = "/*/smll:Input/smll:Destination/*/@marvelId";

		XPathDocument xpdoc = new XPathDocument();

		xpdoc.createFromDocument(m_cmdXMLDocument);

		xpdoc.addNamespace("smll", "http://schemas.amsd.com/mpmu/smlan/logical");

		String marvelId = xpdoc.getValueJaxen(xpath);

		m_destIP = EntryGenerator.translateMarvelId(marvelId);

		return (m_destIP);
	}
}

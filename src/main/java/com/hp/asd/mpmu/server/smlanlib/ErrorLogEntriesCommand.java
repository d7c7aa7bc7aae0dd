package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;
import com.hp.asd.mpmu.server.smlanlib.xml.XPathDocument;

import org.w3c.dom.Document;

/**
 *  GetLogEntries looks like one command for SML.smlan. It is STRANGE command 
 *  which requires one more command to retrieve entire Error Log for
 *  SML.smlan metod - ErrorLogEntries
 *  This is STRANGLE class which reflect this STRANGLE command into familiar,
 *  normal command unit for SML.smlan hierarchy.
 */
public class ErrorLogEntriesCommand extends SimpleCommand {
	/** Command state:
	 *  - true  - Counter request/response
	 *  - false - Entry request/response
	 */
	private boolean m_counterState;
	/** Command entry state:
	 *  - true  - Entry request/response
	 *  - false - Verifying the entry at LastEntryNumber against LastTimeStamp
	 */
	private boolean m_entryState;
	/** Keeps LastTimeStamp argument of command*/
	private String m_lastTimeStamp;
	/** Keeps LastEntryNumber argument of command*/
	private long m_lastEntryNumber;
	/** Set when entries were lost since the last (LastTimeStamp,LastEntryNumber) pair*/
	private boolean m_lostEntries;
	private XPathDocument m_xPathDoc;
	/**
	 * Holds either one part {lowest, highest} or, when the log numbering wraps, two parts {0,
	 * highest, lowest, 0xFFFF}; for example, Lowest 65530 and Highest 10 give {0, 10, 65530,
	 * 65535}.
	 */
	private long[] m_range;

	/** Private Class Constructor
	 * 
	 * @param xmlCommand
	 * @param xmlDoc
	 * @param actionHandle
	 */
	private ErrorLogEntriesCommand(String xmlCommand , Document xmlDoc , Object actionHandle) {
		super(xmlCommand , xmlDoc , actionHandle);
		// The first response must be the counter reply, which gives the range of entry numbers;
		// entry requests follow only after it.
		m_counterState = true;
		m_entryState = false;
		m_lostEntries = false;
		m_xPathDoc = new XPathDocument();
		m_xPathDoc.addNamespace("smll" , "http://schemas.amsd.com/mpmu/smlan/logical" );
		m_range = null;
	}

	/** Prepare command for a strangle use in original GetLogEntries command.
	 * 
	 * @param xmlCommand
	 * @param xmlDoc
	 * @param actionHandle
	 * 
	 * @return
	 */
	public static SimpleCommand createCommand(String xmlCommand , Document xmlDoc , Object actionHandle) {
		return new ErrorLogEntriesCommand(xmlCommand , xmlDoc , actionHandle);
	}

	/** Set binary data for converter.
	 *  
	 * Set appropriate to SML.smlan protocol state for clients. Also set
	 * entityHandle entry number pointer of data chunk for the converter if it
	 * is an Entry request/response.
	 */
	public BinaryCommand genBinaryCommand() {
		EntryGenerator.setState("counterState" , m_counterState);
		// The entry number is only meaningful once the counter reply has fixed it, so the counter
		// request sends none.
		if (!m_counterState) EntryGenerator.setEntityHandle("" + m_lastEntryNumber);
		return super.genBinaryCommand();
	}

	/** Retrieve decoded chunk value.
	 * 
	 * Final decoded data element expects to be in 2 character size format.
	 * if it no, than method enlarges it to 2 character size format.
	 * 
	 * @param streamParser
	 * @param name
	 * 
	 * @return
	 */
	private String getDecodedEntry(Object streamParser , String name) {
		String val = ((XMLTransformer) streamParser).getDecodedEntry(name);
		// A one-character value such as "7" becomes "07"; any length other than 2 gets a single
		// leading zero.
		return (val.length() == 2) ? val : ("0" + val);
	}

	/** Returns response data as Document
	 * 
	 * @return
	 */
	public Document getResponse() {
		Document doc = null;

		if (m_responseStatus != null) {
			// A document is built when entries were queued, when status is "0000", or when status
			// is "B004", which with nothing queued is marked emptyLog.
			if (!m_responseXMLQueue.isEmpty() || "0000".equals(m_responseStatus) || "B004".equals(m_responseStatus)) {
				StringBuffer buf = new StringBuffer(4096);
				buf.append("<GetLogEntriesResponse");
				if (m_responseXMLQueue.isEmpty() && "B004".equals(m_responseStatus)) buf.append(" emptyLog='true'");
				if (!m_responseXMLQueue.isEmpty() && m_lostEntries) buf.append(" lostEntries='true'");
				buf.append(">");
				while (!m_responseXMLQueue.isEmpty()) {
					buf.append(m_responseXMLQueue.dequeue());
				}
				buf.append("</GetLogEntriesResponse>");

				// Verify and parse response
				StringBuffer eInfo = new StringBuffer();
				doc = smlan2libraryDoc(buf.toString() , eInfo);

				if (doc == null) {
					eInfo.append('\n');
					eInfo.append(buf);
					EventLib.collectErrorEvent("response.invalid" , EventLib.createSource("smlanlib") , getCurrentAction() , eInfo);
				}
			}
		}
		return doc;
	}

	/** Retrieve time stamp of last read entry 
	 * 
	 * @param streamParser
	 * 
	 * @return
	 */
	private String getTimeStamp(Object streamParser) {
		String tmStamp = "";
		// The decoded year has two digits; for example, Year 9, Month 3, Day 14, 8:5:0 gives
		// "2009-03-14T08:05:00".
		tmStamp += "20";
		tmStamp += getDecodedEntry(streamParser , "Year") + "-";
		tmStamp += getDecodedEntry(streamParser , "Month") + "-";
		tmStamp += getDecodedEntry(streamParser , "Day") + "T";
		tmStamp += getDecodedEntry(streamParser , "Hours") + ":";
		tmStamp += getDecodedEntry(streamParser , "Minutes") + ":";
		tmStamp += getDecodedEntry(streamParser , "Seconds");
		return tmStamp;
	}

	/**
	 * True only if at least one entry was queued, so a "0000" counter reply with no new entries
	 * does not count as good.
	 */
	public boolean goodStatus() {
		return m_responseStatus != null && !m_responseXMLQueue.isEmpty();
	}

	/** Method accepts response based on protocol state as accepting counter or
	 * accepting an entry, and request with break condition if command is done.
	 * 
	 * @param responseXML
	 * @param eCode
	 * @param status
	 * @param methodXMLTransformer
	 */
	public void storeResponse(String responseXML , String eCode , String status , Object methodXMLTransformer) {
		m_responseCode = eCode;
		m_responseStatus = status;
		if (m_counterState) {
			// accepting counter
			if (!"0000".equals(status)) {
				m_cmdDone = true;
				return;
			}

			m_xPathDoc.createFromDocument(m_cmdXMLDocument);
			m_lastTimeStamp = m_xPathDoc.getValueJaxen("/smll:GetLogEntries/smll:Input/smll:LastTimeStamp/@value");
			// If the counter reply's timestamp equals LastTimeStamp, nothing newer exists and no
			// entry is requested.
			if (m_lastTimeStamp != null && (getTimeStamp(methodXMLTransformer)).equals(m_lastTimeStamp)) {
				m_cmdDone = true;
				return;
			}

			String sLastEntryNumber = m_xPathDoc.getValueJaxen("/smll:GetLogEntries/smll:Input/smll:LastEntryNumber/@value");
			// -1 marks a missing LastEntryNumber; it takes the out-of-range branch with
			// m_lostEntries left false.
			m_lastEntryNumber = sLastEntryNumber != null ? Integer.parseInt(sLastEntryNumber,10) : -1;
			// get range of log memory
			long lowest = Integer.parseInt(((XMLTransformer) methodXMLTransformer).getDecodedEntry("LowestEntryNumber"), 10);
			long highest = Integer.parseInt(((XMLTransformer) methodXMLTransformer).getDecodedEntry("HighestEntryNumber"), 10);
			// if range in one part
			if (lowest <= highest) {
				m_range = new long[] { lowest , highest };
			}
			else {
				// two parts (first part lowest..65535 <- second part 0 ..highest) 
				m_range = new long[] { 0 , highest , lowest , 0xFFFF };
			}

			// check number of range parts
			if (m_range.length == 2) {
				// one part
				// check if last entryNumber valid
				if (m_lastEntryNumber >= m_range[0] && m_lastEntryNumber <= m_range[1]) {
					if (m_lastTimeStamp == null) {
						if (m_lastEntryNumber == m_range[1]) {
							m_cmdDone = true;
							return;
						}
						++m_lastEntryNumber;
					}
				}
				else {
					// lost entries from LastEntryNumber..Range start
					// or LastEntryNumber is NULL and entire data lagged from
					// Range start..highest
					m_lastTimeStamp = null;
					m_lostEntries = (m_lastEntryNumber != -1);
					m_lastEntryNumber = m_range[0];
				}
			}
			else {
				// two parts
				// check if last entryNumber valid
				if (m_lastEntryNumber >= 0 && (m_lastEntryNumber <= m_range[1] || m_lastEntryNumber >= m_range[2])) {
					if (m_lastTimeStamp == null) {
						if (m_lastEntryNumber == m_range[1]) {
							m_cmdDone = true;
							return;
						}
						++m_lastEntryNumber;
					}
				}
				else {
					m_lastTimeStamp = null;
					m_lostEntries = (m_lastEntryNumber != -1);
					// In a wrapped range the oldest entry is the lower bound of the upper part.
					m_lastEntryNumber = m_range[2];
				}
			}
			m_counterState = false;
			// false means the next reply is the verification of the entry at LastEntryNumber, not
			// a new entry.
			m_entryState = (m_lastTimeStamp == null);

			initTimeOut();
		}
		else {
			// accepting entry
			if (!m_entryState) {
				// verifying the entry at LastEntryNumber against LastTimeStamp
				if (("0000".equals(status)) && (m_lastTimeStamp.equals(getTimeStamp(methodXMLTransformer)))) {
					if (m_lastEntryNumber == m_range[1]) {
						m_cmdDone = true;
						return;
					}
					++m_lastEntryNumber;
				}
				else {
					if ("0000".equals(status)) {
						m_lostEntries = true;
					}
					else {
						if (!"B009".equals(status)) {
							m_cmdDone = true;
							return;
						}
					}
					m_lastEntryNumber = (m_range.length == 2) ? m_range[0] : m_range[2];
				}
				m_entryState = true;

				initTimeOut();
			}
			else {
				// Below the highest number any failure ends the command. At or above it only
				// "B009" goes on, moving to m_range[0]; in a wrapped range this is how reading
				// passes from 65535 to 0.
				if (!("0000".equals(status))) {
					if (m_lastEntryNumber < m_range[1]) {
						m_cmdDone = true;
						return;
					}
					if (!"B009".equals(status)) {
						m_cmdDone = true;
						return;
					}
					m_lastEntryNumber = m_range[0];
				}
				else {
					m_responseXMLQueue.enqueue(responseXML);
					// The entry numbered m_range[1] is the newest, so the command ends after
					// queuing it.
					if (m_lastEntryNumber == m_range[1]) {
						m_cmdDone = true;
						return;
					}
					++m_lastEntryNumber;
				}

				initTimeOut();
			}
		}
	}

	public boolean putBinaryData(BinaryData data) {
		// does nothing
		return false;
	}

	/** Non cached command
	 * @see SimpleCommand#isCacheble() */
	public boolean isCacheble() {
		return false;
	}
}

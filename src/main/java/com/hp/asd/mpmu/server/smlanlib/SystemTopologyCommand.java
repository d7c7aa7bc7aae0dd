/*
 * Runs a topology request as a series of exchanges: each zero-status reply with a non-empty
 * EntityHandle is queued, and the next genBinaryCommand asks for that handle, so entries are
 * walked one at a time. A reply with status 0x3003 switches to a second query whose BackplaneType
 * decides whether the system is reported as 2P; afterwards the saved 0x3003 status is put back.
 * getResponse wraps all queued fragments in one GetSystemTopologyAllResponse element. Response
 * caching is turned off.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;

import org.w3c.dom.Document;

public class SystemTopologyCommand extends SimpleCommand {

	private final static String ID_SYSTEMBOX = "3";

	private final static String ID_2P_SYSTEM = "17";

	private final static int TOPOLOGY_OK_STATUS = 0x3003;

	private String m_entityHandle = null;

	private boolean m_checkCache = true;

	private boolean m_check2PSystem = false;
	
	private String m_SystemBoxLocation;

	private String m_topologyResponseCode;
	
	private String m_topologyResponseStatus;

	private SystemTopologyCommand(String xmlCommand, Document xmlDoc,
			Object actionHandle) {
		super(xmlCommand, xmlDoc, actionHandle);
	}

	public static SimpleCommand createCommand(String xmlCommand,
			Document xmlDoc, Object actionHandle) {
		return new SystemTopologyCommand(xmlCommand, xmlDoc, actionHandle);
	}

	/**
	 * In 2P-check mode the request targets the rack and box string built from the system box
	 * reply; otherwise it uses the last EntityHandle, or "0" for the first request.
	 */
	public BinaryCommand genBinaryCommand() {
		if (m_check2PSystem) {
			EntryGenerator.setEntityHandle(m_SystemBoxLocation);
		} else {
			EntryGenerator
					.setEntityHandle(m_entityHandle != null ? m_entityHandle
							: "0");
		}

		return super.genBinaryCommand();
	}

	/**
	 * Accepts only status 0x3003 through goodStatus; it empties the queue, so a second call gives
	 * an empty root element.
	 */
	public Document getResponse() {
		Document doc = null;

		long prevTime = System.currentTimeMillis();

		if ((m_responseStatus != null) && goodStatus()) {
			StringBuffer responseDoc = new StringBuffer(2048);

			if (m_check2PSystem) {
				responseDoc.append("<GetSystemTopologyAllResponse system=\"2P\">");
			} else {
				responseDoc.append("<GetSystemTopologyAllResponse>");
			}

			while (!m_responseXMLQueue.isEmpty()) {
				responseDoc.append(m_responseXMLQueue.dequeue());
			}

			responseDoc.append("</GetSystemTopologyAllResponse>");

			StringBuffer errorLog = new StringBuffer();

			doc = smlan2libraryDoc(responseDoc.toString(), errorLog);

			if (doc == null) {
				errorLog.append('\n');

				errorLog.append(responseDoc);

				EventLib.collectErrorEvent("response.invalid", EventLib
						.createSource("smlanlib"), getCurrentAction(), errorLog);
			}
		}

		m_logicalTime[1] += System.currentTimeMillis() - prevTime;

		return doc;
	}

	/**
	 * Needs four hex digits equal to 0x3003, e.g. "3003"; "0000" does not count as good here.
	 */
	public boolean goodStatus() {
		if ((m_responseStatus != null) && (m_responseStatus.length() == 4)) {
			int status = Integer.parseInt(m_responseStatus, 16);

			return (status == TOPOLOGY_OK_STATUS);
		}

		return false;
	}

	/**
	 * data must be an XMLTransformer holding the decoded fields of the reply.
	 */
	public void storeResponse(String responseXML, String respCode,
			String respStatus, Object data) {
		m_responseCode = respCode;
		m_responseStatus = respStatus;

		XMLTransformer xtransformer = (XMLTransformer) data;

		if (!m_check2PSystem) {
			int status = Integer.parseInt(respStatus, 16);

			if (status == 0) {
				if (responseXML != null) {
					m_entityHandle = xtransformer.getDecodedEntry("EntityHandle");
					
					String componentType = xtransformer.getDecodedEntry("ComponentType");
					
					if (ID_SYSTEMBOX.equals(componentType)) {
						// E.g. Rack 1 and Box 2 give "Rack1RackBox2Box".
						StringBuffer sbEntityHandle = new StringBuffer("Rack");
						
						sbEntityHandle.append(xtransformer.getDecodedEntry("Rack"));
						sbEntityHandle.append("RackBox");
						sbEntityHandle.append(xtransformer.getDecodedEntry("Box"));
						sbEntityHandle.append("Box");
						
						m_SystemBoxLocation = sbEntityHandle.toString();
					}
					
					if ((m_entityHandle != null) && (m_entityHandle.length() > 0)) {
						m_responseXMLQueue.enqueue(responseXML);

						// Restarts the timeouts for the next entry's request; m_cmdDone stays
						// false, so the walk goes on.
						initTimeOut();
					} else {
						doneWithError(SMLANLIBConfig.getResourceString("lib.topology.illegal_format"));
					}
				} else {
					// A zero status with no XML ends the walk.
					m_cmdDone = true;
				}
			} else {
				// Status 0x3003 starts the backplane check and keeps the command open; any other
				// non-zero status ends it.
				m_check2PSystem = goodStatus();

				m_cmdDone = !(goodStatus());

				if (m_check2PSystem) {
					// Saved so the final result can report 0x3003 instead of the backplane query's
					// status.
					m_topologyResponseCode = m_responseCode;
					m_topologyResponseStatus = m_responseStatus;
					
					if (m_SystemBoxLocation == null) {
						doneWithError(SMLANLIBConfig.getResourceString("lib.topology.illegal_format.no_systembox"));
					}
				}
			}
		} else {
			// Backplane reply: on status 0, the 2P flag becomes whether BackplaneType is "17", and
			// the saved code and status are put back so goodStatus passes. The command ends either
			// way.
			int status = Integer.parseInt(respStatus, 16);

			if (status == 0) {
				String platform = xtransformer.getDecodedEntry("BackplaneType");

				m_check2PSystem = ID_2P_SYSTEM.equals(platform);

				m_responseCode = m_topologyResponseCode;
				
				m_responseStatus = m_topologyResponseStatus;
			}

			m_cmdDone = true;
		}
	}
	
	public boolean putBinaryData(BinaryData binaryData) {
		return false;
	}
	
	public boolean isCacheble() {
		return false;
	}
}

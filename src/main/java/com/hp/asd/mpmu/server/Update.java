package com.hp.asd.mpmu.server;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * To aggregate update packet
 */

public class Update {
	private Document updates =null;
	private static final String packetIDName="packetID";
	/**
	 * A class-wide counter; each new Update increments it before use, so the first packet gets ID
	 * "1". Atomic, since sessions create their packets on different threads.
	 */
	private static final AtomicInteger packetID=new AtomicInteger();

	public Update(){
		int id=packetID.incrementAndGet();
		this.updates=Server.updateManager().documentBuilder().newDocument();
		Element updatePacket = this.updates.createElementNS(Server.namespaceURIUpdate,"Update");
		if (Server.namespacePrefixUpdate.length() == 0) {
			// Declaring the default namespace explicitly makes serialization write the xmlns
			// attribute on the root.
			updatePacket.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns",
			Server.namespaceURIUpdate);
		} else {
			String nsPref = Server.namespacePrefixUpdate;
			if (nsPref.charAt(nsPref.length() - 1) == ':') {
				// Delete trailing colon
				nsPref = nsPref.substring(0, nsPref.length() - 1);
			}
			updatePacket.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + nsPref,
			Server.namespaceURIUpdate);
		}
		updatePacket.setAttribute(packetIDName, String.valueOf(id));
		updates.appendChild(updatePacket);
	}
	
	/**
	 * Add to updatePacket new Udate (from source)
	 */
	public synchronized void addNewUpdate(Element source){
		this.updates.getDocumentElement().
			appendChild(this.updates.importNode(source, true));
	}
	public synchronized boolean IsEmpty(){
		// Only addNewUpdate adds children, each an element.
		return updates.getDocumentElement().getChildNodes().getLength() == 0;
	}
	public synchronized Element update() {
		return this.updates.getDocumentElement();
	}

	public String updatePacketID() {
		return this.updates.getDocumentElement().getAttribute(packetIDName);
	}
}

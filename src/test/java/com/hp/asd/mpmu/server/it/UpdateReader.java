package com.hp.asd.mpmu.server.it;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the update packets of one client session (acknowledging each) and finds elements in the
 * packets read since the last forget().
 */
class UpdateReader {
	private static final long WAIT = 60000;
	private final SoapClient client;
	private final List<Element> packets = new ArrayList<Element>();

	UpdateReader(SoapClient client) {
		this.client = client;
	}

	/**
	 * Reads packets until one of those read holds an element of that local name with these attribute values
	 * (a name "../a" is attribute a of the element's parent).
	 */
	Element waitFor(String localName, String... attributesAndValues) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		Element found;
		while ((found = find(localName, attributesAndValues)) == null) {
			if (System.currentTimeMillis() > end) {
				StringBuilder seen = new StringBuilder();
				for (Element packet : packets)
					seen.append(SoapClient.toString(packet));
				throw new AssertionError("no " + localName + " " + String.join(" ", attributesAndValues) + " in " + seen);
			}
			read(200);
		}
		return found;
	}

	/** Reads and acknowledges the packets that come for about that long. */
	void read(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			if ("true".equals(client.call("urn:Session", "IsUpdatePacketAvailable"))) {
				Element packet = client.callForElement("urn:Session", "GetUpdatePacket");
				client.call("urn:Session", "AcknowledgeUpdatePacket", packet.getAttribute("packetID"));
				packets.add(packet);
			} else
				Thread.sleep(200);
		} while (System.currentTimeMillis() < end);
	}

	/** @return the Result of the request's CompletedTask, once it came */
	Element result(String requestId) throws Exception {
		return SoapClient.first(waitFor("CompletedTask", "requestID", requestId), "Result");
	}

	/** @return how many elements of that local name with these attribute values the packets read hold */
	int count(String localName, String... attributesAndValues) {
		return matches(localName, attributesAndValues).size();
	}

	/** Drops the packets read so far. */
	void forget() {
		packets.clear();
	}

	/** @return the first element of that local name with these attribute values in the packets read, or null */
	Element find(String localName, String... attributesAndValues) {
		List<Element> found = matches(localName, attributesAndValues);
		return found.isEmpty() ? null : found.get(0);
	}

	private List<Element> matches(String localName, String[] attributesAndValues) {
		List<Element> found = new ArrayList<Element>();
		for (Element packet : packets) {
			NodeList elements = packet.getElementsByTagNameNS("*", localName);
			next: for (int i = 0; i < elements.getLength(); i++) {
				Element e = (Element) elements.item(i);
				for (int a = 0; a < attributesAndValues.length; a += 2) {
					String name = attributesAndValues[a];
					Element holder = name.startsWith("../") ? (Element) e.getParentNode() : e;
					if (!attributesAndValues[a + 1].equals(holder.getAttribute(name.replace("../", ""))))
						continue next;
				}
				found.add(e);
			}
		}
		return found;
	}
}

package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Offline Marvels (a live Marvel saved as offline, subscribed to and sent a partition command, then
 * deleted; an empty one made and deleted), client settings and the two UI schemas.
 */
public class OfflineIT {
	private static final long WAIT = 90000;
	/** the update packets read so far */
	private final List<Element> packets = new ArrayList<Element>();

	@Test
	public void liveMarvelSavedAsOfflineTakesCommands() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		// the live Marvel's tree, once the PMU stand-in has given its topology
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "physical"));
		waitFor(client, "SystemBox", "id", "SB-1-0-0");
		client.call("urn:Session", "DisconnectFromMarvel", "MV-1");

		client.call("urn:Session", "SaveAsOfflineMarvel", "MV-1", "MV-81");
		Element marvel = marvel(client, "MV-81");
		assertTrue("MV-81 listed", marvel != null);
		assertEquals("offline", marvel.getAttribute("type"));

		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-81", "physical"));
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-81", "logical"));
		waitFor(client, "Marvel", "id", "MV-81");
		waitFor(client, "SystemBox", "id", "SB-81-0-0");
		waitFor(client, "HardPartition", "id", "HP-81-0");

		client.call("urn:Session", "BeginIssuingCommands", "MV-81");
		client.call("urn:Session", "CreateHardPartition", "r1", "MV-81", "offpart", 2, "1", "0");
		waitFor(client, "HardPartition", "name", "offpart");
		waitFor(client, "CompletedTask", "requestID", "r1");
		assertTrue(completed("r1"));
		client.call("urn:Session", "CreateSubPartition", "r2", "HP-81-" + find("HardPartition", "name", "offpart").getAttribute("hardPartitionNumber"), "offsub");
		waitFor(client, "SubPartition", "name", "offsub");
		client.call("urn:Session", "SetOCPDisplay", "r3", "SB-81-0-0", "offline text");
		waitFor(client, "AttributeUpdate", "value", "offline text");
		waitFor(client, "CompletedTask", "requestID", "r3");
		assertTrue(completed("r3"));
		// a command the offline Marvel does not carry out fails
		client.call("urn:Session", "SetFanSpeed", "r4", "SB-81-0-0", 1);
		waitFor(client, "CompletedTask", "requestID", "r4");
		assertFalse(completed("r4"));
		client.call("urn:Session", "EndIssuingCommands", "MV-81");

		assertEquals("offline", client.callForElement("urn:Session", "GetUISchema", "MV-81").getAttribute("mode"));
		assertEquals("live", client.callForElement("urn:Session", "GetUISchema", "MV-1").getAttribute("mode"));

		client.call("urn:Session", "DisconnectFromMarvel", "MV-81");
		client.call("urn:Session", "DeleteOfflineMarvel", "MV-81");
		assertNull(marvel(client, "MV-81"));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void newOfflineMarvel() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		String id = client.call("urn:Session", "SaveAsNewOfflineMarvel", "An empty one", "2P System");
		Element marvel = marvel(client, id);
		assertEquals("An empty one", marvel.getAttribute("description"));
		assertEquals("offline", marvel.getAttribute("type"));
		client.call("urn:Session", "DeleteOfflineMarvel", id);
		assertNull(marvel(client, id));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void clientSettingsComeBack() throws Exception {
		String user = "settings-" + System.currentTimeMillis();
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", user, "password"));
		assertNull(client.callForElement("urn:Session", "GetClientSettings"));
		Element settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				new ByteArrayInputStream("<Settings><Window width='640'/></Settings>".getBytes("UTF-8"))).getDocumentElement();
		client.call("urn:Session", "SaveClientSettings", settings);
		client.call("urn:Session", "Logoff");
		client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", user, "password"));
		Element back = client.callForElement("urn:Session", "GetClientSettings");
		assertEquals("Settings", back.getLocalName());
		assertEquals("640", SoapClient.first(back, "Window").getAttribute("width"));
		client.call("urn:Session", "Logoff");
	}

	private static Element marvel(SoapClient client, String id) throws Exception {
		NodeList marvels = client.callForElement("urn:Session", "GetMarvelList").getElementsByTagNameNS("*", "Marvel");
		for (int i = 0; i < marvels.getLength(); i++)
			if (id.equals(((Element) marvels.item(i)).getAttribute("id")))
				return (Element) marvels.item(i);
		return null;
	}

	/**
	 * Reads and acknowledges update packets until those read so far hold an element of that local name
	 * with that attribute value.
	 */
	private void waitFor(SoapClient client, String localName, String attribute, String value) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (find(localName, attribute, value) == null) {
			if (System.currentTimeMillis() > end) {
				StringBuilder seen = new StringBuilder();
				for (Element packet : packets)
					seen.append(SoapClient.toString(packet));
				throw new AssertionError("no " + localName + " " + attribute + "=" + value + " in " + seen);
			}
			if ("true".equals(client.call("urn:Session", "IsUpdatePacketAvailable"))) {
				Element packet = client.callForElement("urn:Session", "GetUpdatePacket");
				client.call("urn:Session", "AcknowledgeUpdatePacket", packet.getAttribute("packetID"));
				packets.add(packet);
			} else
				Thread.sleep(200);
		}
	}

	private Element find(String localName, String attribute, String value) {
		for (Element packet : packets) {
			NodeList elements = packet.getElementsByTagNameNS("*", localName);
			for (int i = 0; i < elements.getLength(); i++)
				if (value.equals(((Element) elements.item(i)).getAttribute(attribute)))
					return (Element) elements.item(i);
		}
		return null;
	}

	/** @return whether a CompletedTask of that request, with error 0, is among the packets */
	private boolean completed(String requestId) {
		for (Element packet : packets) {
			NodeList tasks = packet.getElementsByTagNameNS("*", "CompletedTask");
			for (int i = 0; i < tasks.getLength(); i++)
				if (requestId.equals(((Element) tasks.item(i)).getAttribute("requestID")))
					return "0".equals(SoapClient.first((Element) tasks.item(i), "Result").getAttribute("error"));
		}
		return false;
	}
}

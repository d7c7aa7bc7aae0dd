package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Alert subscription, an alert from the PMU stand-in and its reaction, and periodic tasks read from the
 * deployed data/PeriodicTasks.xml (restored after each test that changes it).
 */
public class AlertsIT {
	private static final long WAIT = 60000;
	private static final File BUILD = new File(System.getProperty("pmu.mute", "target/pmu-standin.mute")).getParentFile();
	/** the update packets read so far */
	private final List<Element> packets = new ArrayList<Element>();

	@Test
	public void subscriptionSetsAlertSubscriptionId() throws Exception {
		SoapClient client = logon();
		// subscribe once a second, also when subscribed already (the PMU then answers B00D with the SID)
		withPeriodicTasks("<Task name='AlertsOn' marvelId='*' period='1s' what=\"/mv:Marvel[@state = 'ok']\"/>", () ->
				waitFor(client, "AttributeUpdate", "name", "alertSubscriptionId"));
		assertEquals("MV-1", find("AttributeUpdate", "name", "alertSubscriptionId").getAttribute("parentElementID"));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void mutedPmuLosesSubscriptionAndComesBack() throws Exception {
		SoapClient client = logon();
		File mute = new File(System.getProperty("pmu.mute", "target/pmu-standin.mute"));
		// AlertsOn times out after about 3 s, before the next one goes
		withPeriodicTasks("<Task name='AlertsOn' marvelId='*' period='5s' what=\"/mv:Marvel[@state = 'ok']\"/>"
				+ "<Task name='AlertsOnError' marvelId='*' period='1s' what=\"/mv:Marvel[@state = 'noResponse']\"/>", () -> {
			assertTrue(mute.createNewFile());
			try {
				waitFor(client, "AttributeDelete", "name", "alertSubscriptionId");
			} finally {
				mute.delete();
			}
			waitFor(client, "AttributeUpdate", "value", "noResponse");
			packets.clear();
			// subscribed again: the Marvel's state is ok once more
			waitFor(client, "AttributeUpdate", "name", "alertSubscriptionId");
			waitFor(client, "AttributeUpdate", "value", "ok");
		});
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void alertReachesClientAndRefreshesBox() throws Exception {
		SoapClient client = logon();
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "environment"));
		// the box's first reading (41 degrees) before the change
		waitFor(client, "Environment", "temperature", "41");
		// the server subscribes to alerts on its own; until then the stand-in has nobody to tell
		String temperature = null;
		long end = System.currentTimeMillis() + WAIT;
		while (find("Alert", "type", "EnvironmentChanged") == null && System.currentTimeMillis() < end) {
			temperature = String.valueOf(50 + (int) (System.currentTimeMillis() / 1000 % 40));
			Path trigger = Files.write(new File(BUILD, "trigger.tmp").toPath(), ("0 0 " + temperature).getBytes("UTF-8"));
			Files.move(trigger, new File(BUILD, "pmu-standin.temperature").toPath(), StandardCopyOption.ATOMIC_MOVE);
			read(client, 5000);
		}
		Element alert = find("Alert", "type", "EnvironmentChanged");
		assertTrue("an alert came", alert != null);
		assertEquals("MV-1", ((Element) alert.getParentNode().getParentNode()).getAttribute("parentElementID"));
		// the reaction: the box's environment read again
		waitFor(client, "Environment", "temperature", temperature);
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void changedPeriodicTasksRun() throws Exception {
		SoapClient client = logon();
		waitFor(client, "Frequency", "frequency", "1600");
		withPeriodicTasks("<Task name='GetFrequency' marvelId='*' period='1s'"
				+ " what=\"/mv:Marvel/mv:Racks/mv:Rack/mv:SystemBox/mv:DualCPUModule\"/>", () -> {
			int before = count("Frequency");
			long end = System.currentTimeMillis() + WAIT;
			while (count("Frequency") < before + 4 && System.currentTimeMillis() < end)
				read(client, 1000);
			assertTrue("Frequency read again and again", count("Frequency") >= before + 4);
		});
		client.call("urn:Session", "Logoff");
	}

	interface Body {
		void run() throws Exception;
	}

	/** Runs body while the deployed PeriodicTasks.xml holds these tasks alone, then restores it. */
	private static void withPeriodicTasks(String tasks, Body body) throws Exception {
		Path file;
		try (Stream<Path> s = Files.walk(BUILD.toPath())) {
			// the copy the server reads: in the WEB-INF that also holds the server's log folder
			file = s.filter(p -> p.endsWith("WEB-INF/data/PeriodicTasks.xml")
					&& Files.isDirectory(p.getParent().resolveSibling("log"))).findFirst().get();
		}
		byte[] original = Files.readAllBytes(file);
		Files.write(file, ("<PeriodicTasks>" + tasks + "</PeriodicTasks>").getBytes("UTF-8"));
		try {
			body.run();
		} finally {
			Files.write(file, original);
		}
	}

	private static SoapClient logon() throws IOException {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "physical"));
		return client;
	}

	/** Reads and acknowledges update packets for about that long. */
	private void read(SoapClient client, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			if ("true".equals(client.call("urn:Session", "IsUpdatePacketAvailable"))) {
				Element packet = client.callForElement("urn:Session", "GetUpdatePacket");
				client.call("urn:Session", "AcknowledgeUpdatePacket", packet.getAttribute("packetID"));
				packets.add(packet);
			} else
				Thread.sleep(200);
	}

	/** Reads until the packets read so far hold an element of that local name with that attribute value. */
	private void waitFor(SoapClient client, String localName, String attribute, String value) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (find(localName, attribute, value) == null)
			if (System.currentTimeMillis() < end)
				read(client, 200);
			else
				throw new AssertionError("no " + localName + " " + attribute + "=" + value + " in " + packets.size() + " packets");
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

	private int count(String localName) {
		int n = 0;
		for (Element packet : packets)
			n += packet.getElementsByTagNameNS("*", localName).getLength();
		return n;
	}
}

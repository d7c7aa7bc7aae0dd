package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Alert subscription, an alert from the PMU stand-in and its reaction, and periodic tasks read from the
 * deployed data/PeriodicTasks.xml (restored after each test that changes it).
 */
public class AlertsIT {
	private static final long WAIT = 60000;
	private static final File BUILD = SoapClient.MUTE.getParentFile();

	@Test
	public void subscriptionSetsAlertSubscriptionId() throws Exception {
		SoapClient client = logon();
		UpdateReader updates = new UpdateReader(client);
		// subscribe once a second, also when subscribed already (the PMU then answers B00D with the SID)
		withPeriodicTasks("<Task name='AlertsOn' marvelId='*' period='1s' what=\"/mv:Marvel[@state = 'ok']\"/>", () ->
				updates.waitFor("AttributeUpdate", "name", "alertSubscriptionId"));
		assertEquals("MV-1", updates.find("AttributeUpdate", "name", "alertSubscriptionId").getAttribute("parentElementID"));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void mutedPmuLosesSubscriptionAndComesBack() throws Exception {
		SoapClient client = logon();
		UpdateReader updates = new UpdateReader(client);
		// AlertsOn times out after about 3 s, before the next one goes
		withPeriodicTasks("<Task name='AlertsOn' marvelId='*' period='5s' what=\"/mv:Marvel[@state = 'ok']\"/>"
				+ "<Task name='AlertsOnError' marvelId='*' period='1s' what=\"/mv:Marvel[@state = 'noResponse']\"/>", () -> {
			assertTrue(SoapClient.MUTE.createNewFile());
			try {
				updates.waitFor("AttributeDelete", "name", "alertSubscriptionId");
			} finally {
				SoapClient.MUTE.delete();
			}
			updates.waitFor("AttributeUpdate", "parentElementID", "MV-1", "name", "state", "value", "noResponse");
			updates.forget();
			// subscribed again: the Marvel's state is ok once more
			updates.waitFor("AttributeUpdate", "name", "alertSubscriptionId");
			updates.waitFor("AttributeUpdate", "parentElementID", "MV-1", "name", "state", "value", "ok");
		});
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void alertReachesClientAndRefreshesBox() throws Exception {
		SoapClient client = logon();
		UpdateReader updates = new UpdateReader(client);
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "environment"));
		// the box's first reading (41 degrees) before the change
		updates.waitFor("Environment", "temperature", "41");
		// the server subscribes to alerts on its own; until then the stand-in has nobody to tell
		String temperature = null;
		long end = System.currentTimeMillis() + WAIT;
		while (updates.find("Alert", "type", "EnvironmentChanged") == null && System.currentTimeMillis() < end) {
			temperature = String.valueOf(50 + (int) (System.currentTimeMillis() / 1000 % 40));
			Path trigger = Files.write(new File(BUILD, "trigger.tmp").toPath(), ("0 0 " + temperature).getBytes("UTF-8"));
			Files.move(trigger, new File(BUILD, "pmu-standin.temperature").toPath(), StandardCopyOption.ATOMIC_MOVE);
			updates.read(5000);
		}
		Element alert = updates.find("Alert", "type", "EnvironmentChanged");
		assertTrue("an alert came", alert != null);
		assertEquals("MV-1", ((Element) alert.getParentNode().getParentNode()).getAttribute("parentElementID"));
		// the reaction: the box's environment read again
		updates.waitFor("Environment", "temperature", temperature);
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void changedPeriodicTasksRun() throws Exception {
		frequencyReadAgainAndAgain("");
	}

	@Test
	public void failingTaskStopsNoOther() throws Exception {
		// it selects attributes, not elements, so each of its runs fails
		frequencyReadAgainAndAgain("<Task name='GetFrequency' marvelId='*' period='1s' what='/mv:Marvel/@id'/>");
	}

	/** Runs GetFrequency every second beside these tasks, and expects it to be read again and again. */
	private static void frequencyReadAgainAndAgain(String otherTasks) throws Exception {
		SoapClient client = logon();
		UpdateReader updates = new UpdateReader(client);
		updates.waitFor("Frequency", "frequency", "1600");
		withPeriodicTasks(otherTasks + "<Task name='GetFrequency' marvelId='*' period='1s'"
				+ " what=\"/mv:Marvel/mv:Racks/mv:Rack/mv:SystemBox/mv:DualCPUModule\"/>", () -> {
			int before = updates.count("Frequency");
			long end = System.currentTimeMillis() + WAIT;
			while (updates.count("Frequency") < before + 4 && System.currentTimeMillis() < end)
				updates.read(1000);
			assertTrue("Frequency read again and again", updates.count("Frequency") >= before + 4);
		});
		client.call("urn:Session", "Logoff");
	}

	interface Body {
		void run() throws Exception;
	}

	/** Runs body while the deployed PeriodicTasks.xml holds these tasks alone, then restores it. */
	private static void withPeriodicTasks(String tasks, Body body) throws Exception {
		Path file = new File(SoapClient.webInf(), "data/PeriodicTasks.xml").toPath();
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
}

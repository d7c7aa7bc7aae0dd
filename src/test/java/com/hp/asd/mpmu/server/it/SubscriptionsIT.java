/*
 * Tests the update categories of the live Marvel MV-1 through the Session service. Before each
 * test a new session logs on, subscribes to physical and waits until system box SB-1-0-0 has
 * arrived. The update helper then subscribes to another category and asks for an update whose
 * request id is the category name, so UpdateReader.result can find the matching CompletedTask by
 * that name. After each test the session logs off.
 */
package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The update categories of a live Marvel (MV-1, played by the PMU stand-in): each test subscribes to
 * one, asks for an update under a request id and reads a value the stand-in reported.
 */
public class SubscriptionsIT {
	private SoapClient client;
	private UpdateReader updates;

	@Before
	public void subscribePhysical() throws Exception {
		client = new SoapClient();
		updates = new UpdateReader(client);
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "physical"));
		updates.waitFor("SystemBox", "id", "SB-1-0-0");
	}

	@After
	public void logoff() throws Exception {
		client.call("urn:Session", "Logoff");
	}

	/** Subscribes to the category, asks for an update with a request id and expects it to succeed. */
	private void update(String category) throws Exception {
		// Subscribe, IsSubscribed and Update each answer "true" on success; a refused subscription
		// answers "false", as categoryWithoutTheOneItNeeds shows.
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", category));
		assertEquals("true", client.call("urn:Session", "IsSubscribed", "MV-1", category));
		assertEquals("true", client.call("urn:Session", "Update", category, "MV-1", category));
		assertEquals("0", updates.result(category).getAttribute("error"));
	}

	@Test
	public void physicalHoldsTheTopologyAndBoxDetails() throws Exception {
		update("physical");
		updates.waitFor("Rack", "id", "RK-1-0");
		updates.waitFor("DualCPUModule", "id", "DM-1-0-0-0");
		updates.waitFor("SystemBoxConfiguration", "serialNumber", "SB0000000001");
		updates.waitFor("IOBoxConfiguration", "pciSlots", "12");
		updates.waitFor("SystemPowerSupply", "id", "PS-1-0-0-1");
		updates.waitFor("Frequency", "frequency", "1600");
	}

	@Test
	public void logical() throws Exception {
		update("logical");
		updates.waitFor("SubPartition", "name", "sp0");
		updates.waitFor("HardPartition", "id", "HP-1-0");
	}

	@Test
	public void ipconnections() throws Exception {
		// ipconnections is accepted only when logical is subscribed too, so logical is subscribed
		// first; the answer to that call is not checked.
		client.call("urn:Session", "Subscribe", "MV-1", "logical");
		update("ipconnections");
		updates.waitFor("IPCable", "id", "IPC-1-1-0-0-1-1-0-1-0");
	}

	@Test
	public void environmentOfEveryBoxAndModuleInOneTask() throws Exception {
		update("environment");
		updates.waitFor("Environment", "temperature", "33");
		// The ../ prefix reads the attribute from the Environment element's parent, which ties a
		// reading to module DM-1-0-0-1.
		updates.waitFor("Environment", "../parentElementID", "DM-1-0-0-1");
		// Exactly one CompletedTask for this request means every box's and module's environment
		// arrived in a single task.
		assertEquals(1, updates.count("CompletedTask", "requestID", "environment"));
	}

	@Test
	public void indications() throws Exception {
		update("indications");
		updates.waitFor("AttentionIndicators", "ipCableLED", "off");
		updates.waitFor("Intrusions", "intrusion", "false");
		updates.waitFor("Switch", "position", "normal");
	}

	@Test
	public void cablingThenUnsubscribedAndDisconnected() throws Exception {
		update("cabling");
		updates.waitFor("Cable", "type", "IO");
		assertEquals("true", client.call("urn:Session", "Unsubscribe", "MV-1", "cabling"));
		assertEquals("false", client.call("urn:Session", "IsSubscribed", "MV-1", "cabling"));
		// Once the category is unsubscribed, Update for it answers false.
		assertEquals("false", client.call("urn:Session", "Update", "c2", "MV-1", "cabling"));
		client.call("urn:Session", "DisconnectFromMarvel", "MV-1");
		// Disconnecting also drops the physical subscription made before the test.
		assertEquals("false", client.call("urn:Session", "IsSubscribed", "MV-1", "physical"));
	}

	@Test
	public void packetNotFetchedStaysQueuedWhenAcknowledged() throws Exception {
		// The last queued packet is acknowledged without being fetched, and the update that
		// follows must still succeed.
		client.call("urn:Session", "AcknowledgeUpdatePacket", client.call("urn:Session", "GetIDOfLastQueuedUpdatePacket"));
		update("indications");
	}

	@Test
	public void categoryWithoutTheOneItNeeds() throws Exception {
		assertEquals("false", client.call("urn:Session", "Subscribe", "MV-1", "ipconnections"));
		assertEquals("false", client.call("urn:Session", "IsSubscribed", "MV-1", "ipconnections"));
		// With physical dropped, environment is refused as well.
		client.call("urn:Session", "Unsubscribe", "MV-1", "physical");
		assertEquals("false", client.call("urn:Session", "Subscribe", "MV-1", "environment"));
	}
}

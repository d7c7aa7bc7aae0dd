/*
 * Each test runs in a session of its own: takeOwnership logs on, subscribes to MV-1's physical and
 * logical topology, waits for partition HP-1-0 and asks for command ownership, and logoff ends the
 * session afterwards. Commands go through command or ok, which call the method and then wait for
 * the Result of the CompletedTask matched by request id, while refused expects a SOAP fault
 * instead of a result.
 */
package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Commands to a live Marvel (MV-1, played by the PMU stand-in), one test a group of them: each reads the
 * stand-in's changed state in the updates or the CompletedTask that follow, and puts back what other tests read.
 */
public class CommandsIT {
	private SoapClient client;
	private UpdateReader updates;

	@Before
	public void takeOwnership() throws Exception {
		client = new SoapClient();
		updates = new UpdateReader(client);
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "physical"));
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "logical"));
		// Waiting for HP-1-0 makes sure the logical topology has arrived before commands that name
		// its partitions.
		updates.waitFor("HardPartition", "id", "HP-1-0");
		// Asks for the command ownership of MV-1 that the commands in each test need;
		// noCommandWithoutOwnership checks that a second session cannot take it while this one
		// holds it.
		client.call("urn:Session", "BeginIssuingCommands", "MV-1");
	}

	@After
	public void logoff() throws Exception {
		client.call("urn:Session", "Logoff");
	}

	/** Calls the command (its first argument the request id) and returns the Result of its CompletedTask. */
	private Element command(String method, Object... args) throws Exception {
		client.call("urn:Session", method, args);
		// The first argument is cast to String as the request id, so every command passed here
		// must start with one; any other type throws ClassCastException.
		return updates.result((String) args[0]);
	}

	private void ok(String method, Object... args) throws Exception {
		// Error 0 counts as success; the method name is the failure message, so a failed check
		// shows which command it was.
		assertEquals(method, "0", command(method, args).getAttribute("error"));
	}

	@Test
	public void environmentSettings() throws Exception {
		ok("SetFanSpeed", "e1", "SB-1-0-0", 2);
		ok("SetVoltages", "e2", "DM-1-0-0-0", "1250", "1500", "2500");
		ok("SetFrequency", "e3", "DM-1-0-0-1", 1800, "4", "2", "1");
		ok("SetOCPDisplay", "e4", "SB-1-0-0", "up and running");
		assertEquals("true", client.call("urn:Session", "Subscribe", "e5", "MV-1", "environment"));
		// The environment readings must show the fan speed and core voltage that the commands
		// above set.
		updates.waitFor("Environment", "fanSpeed", "2");
		updates.waitFor("Environment", "voltageCore", "1250");
	}

	@Test
	public void indicators() throws Exception {
		ok("TurnOnAttentionIndicator", "i1", "IB-1-0-1");
		ok("TurnOnIOCableLEDs", "i2", "SB-1-0-0", "IR-1-0-1-0");
		ok("TurnOnIPCableLEDs", "i3", "SB-1-0-0");
		assertEquals("true", client.call("urn:Session", "Subscribe", "i4", "MV-1", "indications"));
		updates.waitFor("AttentionIndicators", "attentionIndicator", "on");
		updates.waitFor("AttentionIndicators", "ioCableLED", "on");
		ok("TurnOffAttentionIndicator", "i5", "IB-1-0-1");
		ok("TurnOffIOCableLEDs", "i6", "SB-1-0-0", "IR-1-0-1-0");
		ok("TurnOffIPCableLEDs", "i7", "SB-1-0-0");
		ok("TurnOnAllCableLEDs", "i8", "MV-1", 60);
		ok("TurnOffAllCableLEDs", "i9", "MV-1");
	}

	@Test
	public void reconfiguredCablingIsRefreshed() throws Exception {
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "cabling"));
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "ipconnections"));
		// Two reconfigurations in a row must each bring a different IP cable id, so the cabling is
		// refreshed after the second call too.
		ok("ReconfigureCabling", "c1", "MV-1");
		updates.waitFor("IPCable", "id", "IPC-1-1-0-0-0-1-0-1-1");
		updates.waitFor("Cable", "firstPort", "0");
		ok("ReconfigureCabling", "c2", "MV-1");
		updates.waitFor("IPCable", "id", "IPC-1-1-0-0-1-1-0-1-0");
	}

	@Test
	public void firmware() throws Exception {
		ok("UpgradeFirmware", "f1", "IB-1-0-1 DM-1-0-0-0", "10.231.0.1", "IOFW 4.0");
		client.call("urn:Session", "GetFirmwareVersions", "f2", "IB-1-0-1");
		updates.waitFor("IOBoxFirmwareModule", "version", "IOFW 4.0");
		// Exactly one CompletedTask for f1: the upgrade must not report completion twice.
		assertEquals(1, updates.count("CompletedTask", "requestID", "f1"));
		ok("LoadTestFirmware", "f3", "SB-1-0-0", "10.231.0.1", "test.bin");
		ok("DisableTestFirmware", "f4", "SB-1-0-0");
	}

	@Test
	public void partitionSetUp() throws Exception {
		ok("CreateHardPartition", "p1", "MV-1", "alpha", 2, "1", "0");
		ok("CreateHardPartition", "p2", "MV-1", "beta", 2, "1", "0");
		// Partition ids are chosen by the server, so they are read from the HardPartition updates
		// by name.
		String alpha = updates.waitFor("HardPartition", "name", "alpha").getAttribute("id");
		String beta = updates.waitFor("HardPartition", "name", "beta").getAttribute("id");
		ok("CreateSubPartition", "p3", alpha, "alpha-sub");
		ok("SetHardPartitionAttributes", "p4", alpha, (byte) 6, "1", "1");
		updates.waitFor("HardPartition", "maximumCPUs", "6");
		ok("AssignLogicalCPUs", "p5", alpha, new String[] {"LC-1-0-0", "LC-1-0-1"}, "CPU-1-0-0-0-0");
		ok("AssignMemory", "p6", alpha, 1024);
		ok("AssignIOPort", "p7", alpha, "PC-1-0-1-0-2");
		ok("DestroySubPartition", "p8", updates.waitFor("SubPartition", "name", "alpha-sub").getAttribute("id"));
		// Forgets the updates read so far, so the counts of alpha and beta below see only what
		// arrives after the destroy.
		updates.forget();
		// Both partitions are destroyed in one call with space-separated ids, and p9 must complete
		// only once.
		ok("DestroyHardPartition", "p9", alpha + " " + beta);
		updates.waitFor("HardPartition", "name", "hp0");
		assertEquals(1, updates.count("CompletedTask", "requestID", "p9"));
		assertEquals(0, updates.count("HardPartition", "name", "alpha") + updates.count("HardPartition", "name", "beta"));
	}

	@Test
	public void partitionRunControl() throws Exception {
		ok("HaltOnSubPartition", "r1", "SP-1-0-0");
		updates.waitFor("SubPartition", "id", "SP-1-0-0", "state", "halted");
		ok("StartSubPartition", "r2", "SP-1-0-0", "boot");
		ok("HaltOffSubPartition", "r3", "SP-1-0-0");
		// The same id is given twice; the command must still succeed and turn HP-1-0 off.
		ok("PowerOffHardPartition", "r4", "HP-1-0 HP-1-0");
		updates.waitFor("HardPartition", "id", "HP-1-0", "state", "off");
		ok("PowerOnHardPartition", "r5", "HP-1-0", "1");
		ok("ResetHardPartition", "r6", "HP-1-0", "1");
	}

	@Test
	public void savingPartitionData() throws Exception {
		ok("SaveHardPartitionAssignments", "s1", "HP-1-0");
		ok("SaveAllHardPartitionAssignments", "s2", "MV-1");
		ok("SaveEntirePartitionDatabase", "s3", "MV-1");
		// HP-1-9 is not among the partitions, so the save reports error 2 instead of 0.
		assertEquals("2", command("SaveHardPartitionAssignments", "s4", "HP-1-9").getAttribute("error"));
	}

	@Test
	public void statusThePmuRefusesWith() throws Exception {
		// HP-1-0 is active, so destroying it is refused with status 2 and its text in desc.
		Element result = command("DestroyHardPartition", "x1", "HP-1-0");
		assertEquals("2 Partition is active", result.getAttribute("error") + " " + result.getAttribute("desc"));
		assertEquals("No test firmware loaded", command("DisableTestFirmware", "x2", "IB-1-0-1").getAttribute("desc"));
	}

	@Test
	public void noCommandWithoutOwnership() throws Exception {
		assertEquals("true", client.call("urn:Session", "IsIssuingCommands", "MV-1"));
		SoapClient other = new SoapClient();
		assertEquals("true", other.call("urn:Session", "Logon", "other", "password"));
		other.call("urn:Session", "BeginIssuingCommands", "MV-1");
		assertEquals("false", other.call("urn:Session", "IsIssuingCommands", "MV-1"));
		// A session without ownership gets a fault rather than a result.
		refused(other, "SetFanSpeed", "o1", "SB-1-0-0", 1);
		other.call("urn:Session", "Logoff");
	}

	@Test
	public void argumentsOutOfRange() throws Exception {
		// Each call breaks one limit: fan speed 4, a 60-character display text, an empty partition
		// name, 256 CPUs and an LED time of 3601 where 60 passes; all must fault.
		refused(client, "SetFanSpeed", "a1", "SB-1-0-0", 4);
		refused(client, "SetOCPDisplay", "a2", "SB-1-0-0", "012345678901234567890123456789012345678901234567890123456789");
		refused(client, "CreateHardPartition", "a3", "MV-1", "", 2, "1", "0");
		refused(client, "CreateHardPartition", "a4", "MV-1", "gamma", 256, "1", "0");
		refused(client, "TurnOnAllCableLEDs", "a5", "MV-1", 3601);
	}

	private static void refused(SoapClient c, String method, Object... args) throws Exception {
		try {
			c.call("urn:Session", method, args);
			// Reached only when the call returned normally; the fault is the expected outcome and
			// is swallowed.
			fail(method + " accepted");
		} catch (SoapClient.Fault expected) {
		}
	}
}

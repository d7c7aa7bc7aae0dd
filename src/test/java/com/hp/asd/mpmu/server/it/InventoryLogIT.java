package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Inventory queries, the box logs the server polls (GetLogs, GetLog) and SaveCDL, with the PMU stand-in:
 * its system box log has wrapped (entries 65534, 65535, 0), its IO box log is empty, and reading its CDL
 * adds the entry "CDL read".
 */
public class InventoryLogIT {
	private static final long WAIT = 90000;
	private static final String DAY = "2009-03-14";

	@Test
	public void inventoryQueries() throws Exception {
		SoapClient client = logon();
		UpdateReader updates = new UpdateReader(client);
		client.call("urn:Session", "GetPCISlotInfo", "i1", "IR-1-0-1-0");
		assertEquals("0", result(updates, "i1"));
		assertEquals("LAN adapter", updates.waitFor("PCISlot", "id", "PC-1-0-1-0-2").getAttribute("card"));
		client.call("urn:Session", "GetFirmwareVersions", "i2", "SB-1-0-0 DM-1-0-0-1");
		assertEquals("BIOS 1.4", updates.waitFor("SystemBoxFirmwareModule", "id", "SBFM-1-0-0-1").getAttribute("version"));
		assertEquals("DMFW 1.2", updates.waitFor("DualCPUModuleFirmwareModule", "id", "DMFM-1-0-0-1-0").getAttribute("version"));
		assertEquals("0", result(updates, "i2"));
		client.call("urn:Session", "GetFRUs", "i3", "IB-1-0-1");
		assertEquals("A1234-60002", updates.waitFor("FRU", "serialNumber", "IB0000000001").getAttribute("partNumber"));
		assertEquals("0", result(updates, "i3"));
		// a box the PMU does not have
		client.call("urn:Session", "GetFRUs", "i4", "IB-1-0-7");
		assertEquals("2", result(updates, "i4"));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void boxLogsAndCdl() throws Exception {
		SoapClient client = logon();
		UpdateReader updates = new UpdateReader(client);
		// the poll at start brings the system box's entries, in the order the log wrapped
		assertEquals(Arrays.asList("65534", "65535", "0"), entries(client, updates, "Partition hp0 on"));
		client.call("urn:Session", "GetLogs", "l1", "MV-1");
		updates.waitFor("Log", "date", DAY);

		client.call("urn:Session", "BeginIssuingCommands", "MV-1");
		String name = "saved-" + System.currentTimeMillis() + ".cdl";
		client.call("urn:Session", "SaveCDL", "c1", "SB-1-0-0", name, "entry-h11", "MM-8P");
		assertEquals("0", result(updates, "c1"));
		String cdl = new String(Files.readAllBytes(new File(SoapClient.webInf(), "log/" + name).toPath()), "ISO-8859-1");
		assertTrue(cdl.startsWith("\u00fe\u00ff\u00ff\u00ff"));
		assertTrue(cdl.contains("CDL chunk one of SB0000000001") && cdl.contains("CDL chunk two, the last one"));
		assertTrue(cdl.contains("entry-h11"));
		// an unknown marketing model
		client.call("urn:Session", "SaveCDL", "c2", "SB-1-0-0", "bad-" + name, "entry-h11", "MM-none");
		assertFalse("0".equals(result(updates, "c2")));
		client.call("urn:Session", "EndIssuingCommands", "MV-1");

		// a new poll (the topology asked again) fetches only the entry added since
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "physical"));
		client.call("urn:Session", "Update", "MV-1", "physical");
		assertEquals(Arrays.asList("65534", "65535", "0", "1"), entries(client, updates, "CDL read"));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void malformedDayOrUnreadableFileGivesEmptyLog() throws Exception {
		SoapClient client = logon();
		UpdateReader updates = new UpdateReader(client);
		File unreadable = new File(SoapClient.webInf(), "log/Logs.MV-1.2001-01-01.log");
		Files.write(unreadable.toPath(), "<lg:Log".getBytes("UTF-8"));
		try {
			String[] days = {"2001-01-01", "14.03.2009"};
			for (int i = 0; i < days.length; i++) {
				client.call("urn:Session", "GetLog", "e" + i, "MV-1", days[i]);
				assertEquals(0, updates.waitFor("Log", "date", days[i]).getElementsByTagNameNS("*", "LogEntry").getLength());
				assertEquals("0", result(updates, "e" + i));
			}
		} finally {
			unreadable.delete();
		}
		client.call("urn:Session", "Logoff");
	}

	private static SoapClient logon() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		return client;
	}

	/** @return the entry numbers of the day's log once it holds an entry with that text */
	private static List<String> entries(SoapClient client, UpdateReader updates, String text) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		for (int n = 0;; n++) {
			updates.forget();
			client.call("urn:Session", "GetLog", "g" + n, "MV-1", DAY);
			NodeList entries = updates.waitFor("Log", "date", DAY).getElementsByTagNameNS("*", "LogEntry");
			List<String> numbers = new ArrayList<String>();
			boolean found = false;
			for (int i = 0; i < entries.getLength(); i++) {
				numbers.add(((Element) entries.item(i)).getAttribute("entryNumber"));
				found |= text.equals(((Element) entries.item(i)).getAttribute("text"));
			}
			if (found || System.currentTimeMillis() > end)
				return numbers;
			Thread.sleep(1000);
		}
	}

	/** @return the error of the request's CompletedTask */
	private static String result(UpdateReader updates, String requestId) throws Exception {
		return updates.result(requestId).getAttribute("error");
	}
}

package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The state of the live Marvel MV-1 (played by the PMU stand-in) when its PMU falls silent and answers again,
 * and the SMLAN library's event log.
 */
public class TopologyIT {
	static final String SESSION = "urn:Session";

	@Test
	public void silentPmuGivesErrorOneAndNoResponse() throws Exception {
		File events = new File(SoapClient.webInf(), "log/SMLANLib.events");
		int logged = (int) events.length();
		SoapClient client = new SoapClient();
		client.call(SESSION, "Logon", "user", "password");
		UpdateReader updates = new UpdateReader(client);
		client.call(SESSION, "Subscribe", "MV-1", "logical");
		assertTrue(SoapClient.MUTE.createNewFile());
		try {
			client.call(SESSION, "Update", "quiet", "MV-1", "logical");
			assertEquals("1", updates.result("quiet").getAttribute("error"));
			updates.waitFor("AttributeUpdate", "parentElementID", "MV-1", "name", "state", "value", "noResponse");
			// the SMLAN library logs the time-out among its events
			String added = "";
			for (long end = System.currentTimeMillis() + 10000; !added.contains("\"request.timeout\"") && System.currentTimeMillis() < end; Thread.sleep(200))
				added = new String(Files.readAllBytes(events.toPath()), "ISO-8859-1").substring(logged);
			assertTrue(added, added.contains("\"request.timeout\""));
		} finally {
			SoapClient.MUTE.delete();
		}
		updates.forget();
		client.call(SESSION, "Update", "back", "MV-1", "logical");
		assertEquals("0", updates.result("back").getAttribute("error"));
		updates.waitFor("AttributeUpdate", "parentElementID", "MV-1", "name", "state", "value", "ok");
		client.call(SESSION, "Logoff");
	}
}

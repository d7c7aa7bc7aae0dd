package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Element;

/** The live Marvel MV-1, played by the PMU stand-in, seen through subscriptions. */
public class TopologyIT {
	static final String SESSION = "urn:Session";

	@Test
	public void subscribeAndUpdateReturnsTopology() throws Exception {
		SoapClient client = new SoapClient();
		client.call(SESSION, "Logon", "user", "password");
		UpdateReader updates = new UpdateReader(client);
		assertEquals("true", client.call(SESSION, "Subscribe", "MV-1", "physical"));
		assertEquals("true", client.call(SESSION, "Update", "top1", "MV-1", "physical"));
		assertEquals("0", updates.result("top1").getAttribute("error"));
		Element box = updates.waitFor("SystemBox", "id", "SB-1-0-0");
		assertEquals("0", box.getAttribute("boxNumber"));
		assertNotNull(updates.waitFor("Rack", "id", "RK-1-0"));
		assertNotNull(updates.waitFor("DualCPUModule", "id", "DM-1-0-0-0"));
		client.call(SESSION, "Logoff");
	}

	@Test
	public void silentPmuGivesErrorOneAndNoResponse() throws Exception {
		File mute = new File(System.getProperty("pmu.mute"));
		SoapClient client = new SoapClient();
		client.call(SESSION, "Logon", "user", "password");
		UpdateReader updates = new UpdateReader(client);
		client.call(SESSION, "Subscribe", "MV-1", "logical");
		assertTrue(mute.createNewFile());
		try {
			client.call(SESSION, "Update", "quiet", "MV-1", "logical");
			assertEquals("1", updates.result("quiet").getAttribute("error"));
			updates.waitFor("AttributeUpdate", "value", "noResponse");
		} finally {
			mute.delete();
		}
		updates.forget();
		client.call(SESSION, "Update", "back", "MV-1", "logical");
		assertEquals("0", updates.result("back").getAttribute("error"));
		updates.waitFor("AttributeUpdate", "value", "ok");
		client.call(SESSION, "Logoff");
	}
}

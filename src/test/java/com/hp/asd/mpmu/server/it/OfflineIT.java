/*
 * Drives offline Marvels through the Session service. A live Marvel is saved under a new id,
 * subscribed to, sent commands and deleted. An empty Marvel is created and deleted, once more with
 * an unparseable file in the offline folder. Client settings saved by one user come back in a
 * later session. Each command takes a request id as its first argument, and UpdateReader.result
 * finds that request's CompletedTask in the update packets.
 */
package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Offline Marvels (a live Marvel saved as offline, subscribed to and sent a partition command, then
 * deleted; an empty one made and deleted), client settings and the two UI schemas.
 */
public class OfflineIT {
	@Test
	public void liveMarvelSavedAsOfflineTakesCommands() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		UpdateReader updates = new UpdateReader(client);
		// the live Marvel's tree, once the PMU stand-in has given its topology
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-1", "physical"));
		updates.waitFor("SystemBox", "id", "SB-1-0-0");
		client.call("urn:Session", "DisconnectFromMarvel", "MV-1");

		// The copy gets the id MV-81, and its elements carry 81 where the live ones carry 1, as
		// SB-81-0-0 and HP-81-0 show.
		client.call("urn:Session", "SaveAsOfflineMarvel", "MV-1", "MV-81");
		Element marvel = client.marvel("MV-81");
		assertTrue("MV-81 listed", marvel != null);
		assertEquals("offline", marvel.getAttribute("type"));

		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-81", "physical"));
		assertEquals("true", client.call("urn:Session", "Subscribe", "MV-81", "logical"));
		updates.waitFor("Marvel", "id", "MV-81");
		updates.waitFor("SystemBox", "id", "SB-81-0-0");
		updates.waitFor("HardPartition", "id", "HP-81-0");

		client.call("urn:Session", "BeginIssuingCommands", "MV-81");
		client.call("urn:Session", "CreateHardPartition", "r1", "MV-81", "offpart", 2, "1", "0");
		Element partition = updates.waitFor("HardPartition", "name", "offpart");
		assertEquals("0", updates.result("r1").getAttribute("error"));
		// The sub-partition's parent id is built from the hardPartitionNumber the server gave the
		// new partition; a number of 1, for example, gives HP-81-1.
		client.call("urn:Session", "CreateSubPartition", "r2", "HP-81-" + partition.getAttribute("hardPartitionNumber"), "offsub");
		updates.waitFor("SubPartition", "name", "offsub");
		client.call("urn:Session", "SetOCPDisplay", "r3", "SB-81-0-0", "offline text");
		updates.waitFor("AttributeUpdate", "value", "offline text");
		assertEquals("0", updates.result("r3").getAttribute("error"));
		// a command the offline Marvel does not carry out fails
		client.call("urn:Session", "SetFanSpeed", "r4", "SB-81-0-0", 1);
		// Only a non-zero error is required; its exact value is not checked.
		assertFalse("0".equals(updates.result("r4").getAttribute("error")));
		client.call("urn:Session", "EndIssuingCommands", "MV-81");

		// The schema's mode follows the Marvel's type: offline for MV-81 and live for MV-1.
		assertEquals("offline", client.callForElement("urn:Session", "GetUISchema", "MV-81").getAttribute("mode"));
		assertEquals("live", client.callForElement("urn:Session", "GetUISchema", "MV-1").getAttribute("mode"));

		client.call("urn:Session", "DisconnectFromMarvel", "MV-81");
		client.call("urn:Session", "DeleteOfflineMarvel", "MV-81");
		assertNull(client.marvel("MV-81"));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void newOfflineMarvel() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		// The call returns the new Marvel's generated id, which is then looked up in
		// GetMarvelList.
		String id = client.call("urn:Session", "SaveAsNewOfflineMarvel", "An empty one", "2P System");
		Element marvel = client.marvel(id);
		assertEquals("An empty one", marvel.getAttribute("description"));
		assertEquals("offline", marvel.getAttribute("type"));
		client.call("urn:Session", "DeleteOfflineMarvel", id);
		assertNull(client.marvel(id));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void unreadableOfflineFileIsSkipped() throws Exception {
		File unreadable = new File(SoapClient.webInf(), "offline/unreadable-offline.xml");
		unreadable.getParentFile().mkdirs();
		// This is a truncated document that no XML parser accepts; newOfflineMarvel must still
		// create, list and delete its Marvel while the file lies in the offline folder.
		Files.write(unreadable.toPath(), "<Marvel".getBytes("UTF-8"));
		try {
			newOfflineMarvel();
		} finally {
			// The file is deleted in finally, so a failing test does not leave it behind for later
			// tests.
			unreadable.delete();
		}
	}

	@Test
	public void clientSettingsComeBack() throws Exception {
		// The user name is unique to this run, so no earlier settings exist and GetClientSettings
		// first answers null.
		String user = "settings-" + System.currentTimeMillis();
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", user, "password"));
		assertNull(client.callForElement("urn:Session", "GetClientSettings"));
		Element settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				new ByteArrayInputStream("<Settings><Window width='640'/></Settings>".getBytes("UTF-8"))).getDocumentElement();
		client.call("urn:Session", "SaveClientSettings", settings);
		client.call("urn:Session", "Logoff");
		// A new client is a new HTTP session, so the settings must have outlived the Logoff.
		client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", user, "password"));
		Element back = client.callForElement("urn:Session", "GetClientSettings");
		assertEquals("Settings", back.getLocalName());
		assertEquals("640", SoapClient.first(back, "Window").getAttribute("width"));
		client.call("urn:Session", "Logoff");
	}
}

/*
 * Checks logon by session id, platforms added and removed through the host's control port, and the
 * console relay. Each command to that port goes through host, which waits for its acknowledgement
 * before the test goes on. Tests that add a platform remove it again, consoleRelay in a finally
 * block.
 */
package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.Test;

/**
 * The server loaded with the console-host stand-in (stubs/host, profile console-host): its sessions,
 * its platform list (changed through its control port, 127.0.0.1:6501) and its console daemon.
 * Run by the profile console-host alone.
 */
public class ConsoleHostIT {
	@Test
	public void logonWithSessionId() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "session-1"));
		client.call("urn:Session", "Logoff");
		// Unknown session ids are refused with false on both the user and the admin endpoint, not
		// with a fault.
		assertEquals("false", new SoapClient().call("urn:Session", "Logon", "no-such-session"));
		assertEquals("false", new SoapClient().call("urn:AdminSession", "Logon", "no-such-session"));
		SoapClient admin = new SoapClient();
		assertEquals("true", admin.call("urn:AdminSession", "Logon", "session-2"));
		admin.call("urn:AdminSession", "Logoff");
	}

	@Test
	public void platformAddedAndRemoved() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "session-1"));
		// MV-9 is absent at first, so the checks after it see only what the add and remove do.
		assertNull(client.marvel("MV-9"));
		host("add MV-9 10.231.0.2 T-1 Added by the test");
		assertNotNull(client.marvel("MV-9"));
		host("remove MV-9");
		assertNull(client.marvel("MV-9"));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void consoleRelay() throws Exception {
		host("add MV-8 10.231.0.2 T-1");
		try {
			try (Socket relay = RelayIT.connectToRelay()) {
				relay.getOutputStream().write("relay session-1@10.231.0.2 23\r\n".getBytes("US-ASCII"));
				// After the relay request the relay answers with the console name and then sends
				// back what the client writes.
				RelayIT.readUntil(relay, "Console MV-8-console-23\r\n");
				relay.getOutputStream().write("ping\r\n".getBytes("US-ASCII"));
				RelayIT.readUntil(relay, "ping");
			}
			try (Socket relay = RelayIT.connectToRelay()) {
				relay.getOutputStream().write("relay no-such-session@10.231.0.2 23\r\n".getBytes("US-ASCII"));
				// An unknown session gets the connection closed: read returns -1 at the end of the
				// stream.
				assertEquals(-1, relay.getInputStream().read());
			}
		} finally {
			host("remove MV-8");
		}
	}

	/** Sends one command to the stand-in's control port; it answers once the server has heard it. */
	private static void host(String command) throws Exception {
		Socket s = new Socket("127.0.0.1", 6501);
		try {
			// Two-minute read timeout, because the answer only comes once the server has taken in
			// the change.
			s.setSoTimeout(120000);
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			out.println(command);
			assertEquals(command, "ok", new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")).readLine());
		} finally {
			s.close();
		}
	}
}

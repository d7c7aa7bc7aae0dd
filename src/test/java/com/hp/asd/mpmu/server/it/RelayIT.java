package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The telnet relay (TCP 711) without the console host: the far side is the PMU stand-in's telnet
 * port (10.231.0.2:23), which echoes; a target on the server's own host is refused.
 */
public class RelayIT {
	@Test
	public void relayCarriesBytesBothWaysAndLogsTheRemoteSide() throws Exception {
		final String ping = "ping " + System.nanoTime();
		try (Socket relay = connectToRelay()) {
			relay.getOutputStream().write("relay 10.231.0.2\r\n".getBytes("US-ASCII"));
			relay.getOutputStream().write((ping + "\r\n").getBytes("US-ASCII"));
			readUntil(relay, ping);
		}
		File[] logs = new File(SoapClient.webInf(), "log").listFiles((dir, name) -> name.contains("-10.231.0.2-23-") && name.endsWith(".log"));
		String logged = "";
		for (File log : logs)
			logged += new String(Files.readAllBytes(log.toPath()), "US-ASCII");
		assertTrue("no relay log *-10.231.0.2-23-*.log with " + ping, logged.contains(ping));
	}

	@Test
	public void relayRefusesATargetOnItsOwnHost() throws Exception {
		try (ServerSocket local = new ServerSocket(0)) {
			for (String host : new String[] { "127.0.0.2", "10.231.0.1" })
				try (Socket relay = connectToRelay()) {
					relay.getOutputStream().write(("relay " + host + " " + local.getLocalPort() + "\r\n").getBytes("US-ASCII"));
					assertEquals(host, -1, relay.getInputStream().read());
				}
		}
	}

	/** Connects to the relay, waiting for the server to bring it up. */
	static Socket connectToRelay() throws Exception {
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket("127.0.0.1", 711);
				s.setSoTimeout(10000);
				return s;
			} catch (ConnectException e) {
				if (i == 60)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	/** Reads until the text has come; fails on end of stream or after the socket's time-out. */
	static String readUntil(Socket s, String text) throws IOException {
		StringBuilder got = new StringBuilder();
		InputStream in = s.getInputStream();
		while (got.indexOf(text) < 0) {
			int c = in.read();
			if (c < 0)
				throw new IOException("Closed before '" + text + "'; got '" + got + "'");
			got.append((char) c);
		}
		return got.toString();
	}
}

package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The telnet relay (TCP 711) without the console host: the far side is a server of this test on
 * 127.0.0.2, which greets and then echoes upper-cased.
 */
public class RelayIT {
	@Test
	public void relayCarriesBytesBothWaysAndLogsTheRemoteSide() throws Exception {
		final String greeting = "far side " + System.nanoTime();
		final ServerSocket far = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
		Thread farSide = new Thread() {
			public void run() {
				try (Socket s = far.accept()) {
					OutputStream out = s.getOutputStream();
					out.write((greeting + "\r\n").getBytes("US-ASCII"));
					byte[] buffer = new byte[256];
					for (int n; (n = s.getInputStream().read(buffer)) > 0; )
						out.write(new String(buffer, 0, n, "US-ASCII").toUpperCase().getBytes("US-ASCII"));
				} catch (IOException e) {
				}
			}
		};
		farSide.setDaemon(true);
		farSide.start();
		try (Socket relay = connectToRelay()) {
			relay.getOutputStream().write(("relay 127.0.0.2 " + far.getLocalPort() + "\r\n").getBytes("US-ASCII"));
			readUntil(relay, greeting);
			relay.getOutputStream().write("ping\r\n".getBytes("US-ASCII"));
			readUntil(relay, "PING");
		} finally {
			far.close();
		}
		String part = "-127.0.0.2-" + far.getLocalPort() + "-";
		File[] logs = new File(SoapClient.webInf(), "log").listFiles((dir, name) -> name.contains(part) && name.endsWith(".log"));
		assertTrue("no relay log *" + part + "*.log", logs.length > 0);
		String logged = new String(Files.readAllBytes(logs[0].toPath()), "US-ASCII");
		assertTrue(logged, logged.contains(greeting) && logged.contains("PING"));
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

/*
 * Races a response lookup against a command time-out. The main thread holds the command's lock, as
 * the timer task does, and removes the command from the active table while holding it. The lookup
 * must then return null.
 */
package com.hp.asd.mpmu.server.smlanlib;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hp.asd.mpmu.server.smlanlib.xml.XMLDocument;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

public class CoreServiceTest {

	@Test
	public void timeoutStillFindsACommandWhileAMismatchingResponseIsChecked() throws Exception {
		DataTransformerTest.configure();
		CoreService cs = new CoreService(null, null, null);
		Field f = CoreService.class.getDeclaredField("m_activeCmdTable");
		f.setAccessible(true);
		Hashtable table = (Hashtable) f.get(cs);
		SimpleCommand cmd = new SimpleCommand("<a/>", new XMLDocument().createDocument("<a/>"), null);
		table.put("7", cmd);
		// The slot starts as cmd, so a null afterwards can only come from findCmdWithLock.
		SimpleCommand[] found = { cmd };
		Thread response = new Thread(() -> found[0] = cs.findCmdWithLock("7", "8001", "10.0.0.1"));
		synchronized (cmd) { // as the timer task does
			response.start();
			// Spins until the response thread blocks on a monitor while cmd's lock is still held.
			while (response.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			assertSame(cmd, table.remove("7"));
		}
		response.join();
		assertNull(found[0]);
	}
}

/*
 * Exercises the Session service's logon rules with one SoapClient session per test. A call made
 * before Logon is refused, and a session accepts only one Logon. Logoff ends a TrustedLogon, after
 * which a plain Logon is accepted again.
 */
package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;

public class LogonIT {
	@Test
	public void logonThenMarvelList() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		Element list = client.callForElement("urn:Session", "GetMarvelList");
		// byId searches every element of the list, so MV-1 may sit at any depth; if it is absent,
		// the failure message prints the whole list.
		assertTrue(SoapClient.toString(list), SoapClient.byId(list, "MV-1") != null);
		assertEquals("true", client.call("urn:Session", "IsLoggedOn"));
		try {
			client.call("urn:Session", "Logon", "user", "password");
			fail("a second Logon was accepted");
		} catch (SoapClient.Fault e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Logon already invoked"));
		}
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void trustedLogonEndsAtLogoff() throws Exception {
		SoapClient client = new SoapClient();
		client.call("urn:Session", "TrustedLogon");
		client.call("urn:Session", "Logoff");
		assertEquals("false", client.call("urn:Session", "IsLoggedOn"));
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void callBeforeLogonIsRefused() throws Exception {
		try {
			// A fresh client has no session cookie yet, so the server sees a session in which no
			// Logon was made.
			new SoapClient().callForElement("urn:Session", "GetMarvelList");
			fail("GetMarvelList answered before Logon");
		} catch (SoapClient.Fault e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Logon wasn't invoked"));
		}
	}
}

package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LogonIT {
	@Test
	public void logonThenMarvelList() throws Exception {
		SoapClient client = new SoapClient();
		assertEquals("true", client.call("urn:Session", "Logon", "user", "password"));
		Element list = client.callForElement("urn:Session", "GetMarvelList");
		NodeList marvels = list.getElementsByTagNameNS("*", "Marvel");
		boolean found = false;
		for (int i = 0; i < marvels.getLength(); i++)
			found |= "MV-1".equals(((Element) marvels.item(i)).getAttribute("id"));
		assertTrue(SoapClient.toString(list), found);
		client.call("urn:Session", "Logoff");
	}

	@Test
	public void callBeforeLogonIsRefused() throws Exception {
		try {
			new SoapClient().callForElement("urn:Session", "GetMarvelList");
			fail("GetMarvelList answered before Logon");
		} catch (SoapClient.Fault e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Logon wasn't invoked"));
		}
	}
}

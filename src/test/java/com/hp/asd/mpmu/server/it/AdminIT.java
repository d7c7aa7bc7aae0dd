package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdminIT {
	static final String ADMIN = "urn:AdminSession";
	static final String SESSION = "urn:Session";
	static final String CFG = "http://schemas.amsd.com/mpmu/marvel/configuration";

	@Test
	public void secondAdministratorIsRefused() throws Exception {
		SoapClient first = new SoapClient();
		assertEquals("true", first.call(ADMIN, "Logon", "admin", "password"));
		try {
			SoapClient second = new SoapClient();
			try {
				second.call(ADMIN, "Logon", "other", "password");
				fail("a second administrator was let in");
			} catch (SoapClient.Fault e) {
				assertTrue(e.getMessage(), e.getMessage().contains("exclusive control"));
			}
		} finally {
			first.call(ADMIN, "Logoff");
		}
		SoapClient third = new SoapClient();
		assertEquals("true", third.call(ADMIN, "Logon", "other", "password"));
		third.call(ADMIN, "Logoff");
	}

	@Test
	public void templatesWrittenComeBack() throws Exception {
		SoapClient admin = new SoapClient();
		assertEquals("true", admin.call(ADMIN, "Logon", "admin", "password"));
		Element original = admin.callForElement(ADMIN, "GetMarvelTemplates");
		try {
			Element changed = (Element) original.cloneNode(true);
			Element template = changed.getOwnerDocument().createElementNS(CFG, "MarvelTemplate");
			template.setAttribute("id", "T-9");
			template.setAttribute("name", "Written");
			template.setAttribute("description", "written by AdminIT");
			changed.appendChild(template);
			admin.call(ADMIN, "SetMarvelTemplates", changed);
			Element back = admin.callForElement(ADMIN, "GetMarvelTemplates");
			assertEquals(SoapClient.toString(back), "Written", byId(back, "T-9").getAttribute("name"));
		} finally {
			admin.call(ADMIN, "SetMarvelTemplates", original);
			admin.call(ADMIN, "Logoff");
		}
	}

	@Test
	public void marvelAddedIsSubscribedAndRemovedIsDropped() throws Exception {
		SoapClient admin = new SoapClient();
		assertEquals("true", admin.call(ADMIN, "Logon", "admin", "password"));
		SoapClient client = new SoapClient();
		assertEquals("true", client.call(SESSION, "Logon", "user", "password"));
		Element original = admin.callForElement(ADMIN, "GetMarvelConfigurations");
		try {
			Element changed = (Element) original.cloneNode(true);
			Element marvel = changed.getOwnerDocument().createElementNS(CFG, "MarvelConfiguration");
			marvel.setAttribute("id", "MV-2");
			marvel.setAttribute("type", "live");
			marvel.setAttribute("description", "Marvel 2");
			marvel.setAttribute("pmuAddress", "10.231.0.2");
			marvel.setAttribute("templateRef", "T-1");
			changed.appendChild(marvel);
			admin.call(ADMIN, "SetMarvelConfigurations", changed);
			assertTrue("MV-2 not in GetMarvelConfigurations", byId(admin.callForElement(ADMIN, "GetMarvelConfigurations"), "MV-2") != null);

			long end = System.currentTimeMillis() + 15000;
			while (byId(client.callForElement(SESSION, "GetMarvelList"), "MV-2") == null && System.currentTimeMillis() < end)
				Thread.sleep(250);
			assertTrue("MV-2 not in GetMarvelList", byId(client.callForElement(SESSION, "GetMarvelList"), "MV-2") != null);

			// the state comes with the partitioning, which a subscription to "logical" asks for
			assertEquals("true", client.call(SESSION, "Subscribe", "MV-2", "logical"));
			assertEquals("ok", waitForState(client, "ok"));

			admin.call(ADMIN, "SetMarvelConfigurations", original);
			assertEquals("removed", waitForState(client, "removed"));
			client.call(SESSION, "DisconnectFromMarvel", "MV-2");
			end = System.currentTimeMillis() + 15000;
			while (byId(client.callForElement(SESSION, "GetMarvelList"), "MV-2") != null && System.currentTimeMillis() < end)
				Thread.sleep(250);
			Element list = client.callForElement(SESSION, "GetMarvelList");
			assertTrue(SoapClient.toString(list), byId(list, "MV-2") == null);

			// the removal has ended: a Marvel added again is seen again
			admin.call(ADMIN, "SetMarvelConfigurations", changed);
			end = System.currentTimeMillis() + 15000;
			while (byId(client.callForElement(SESSION, "GetMarvelList"), "MV-2") == null && System.currentTimeMillis() < end)
				Thread.sleep(250);
			assertTrue("MV-2 not back in GetMarvelList", byId(client.callForElement(SESSION, "GetMarvelList"), "MV-2") != null);
		} finally {
			admin.call(ADMIN, "SetMarvelConfigurations", original);
			client.call(SESSION, "Logoff");
			admin.call(ADMIN, "Logoff");
		}
	}

	/** Reads update packets until MV-2's state is the one awaited (or 30 s pass); returns the last state seen. */
	private static String waitForState(SoapClient client, String awaited) throws Exception {
		String state = null;
		long end = System.currentTimeMillis() + 30000;
		while (!awaited.equals(state) && System.currentTimeMillis() < end) {
			if (!"true".equals(client.call(SESSION, "IsUpdatePacketAvailable"))) {
				Thread.sleep(250);
				continue;
			}
			Element packet = client.callForElement(SESSION, "GetUpdatePacket");
			NodeList updates = packet.getElementsByTagNameNS("*", "AttributeUpdate");
			for (int i = 0; i < updates.getLength(); i++) {
				Element u = (Element) updates.item(i);
				if ("MV-2".equals(u.getAttribute("parentElementID")) && "state".equals(u.getAttribute("name")))
					state = u.getAttribute("value");
			}
			client.call(SESSION, "AcknowledgeUpdatePacket", packet.getAttribute("packetID"));
		}
		return state;
	}

	private static Element byId(Element root, String id) {
		NodeList all = root.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++)
			if (id.equals(((Element) all.item(i)).getAttribute("id")))
				return (Element) all.item(i);
		return null;
	}
}

/*
 * Drives the administrator session over SOAP: one administrator at a time, templates written and
 * read back, and Marvel configurations whose addition and removal reach a user session's Marvel
 * list and updates. Each test logs on through SoapClient, puts back what it changed in a finally
 * block and logs off, so later tests see the server's original configuration.
 */
package com.hp.asd.mpmu.server.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;

public class AdminIT {
	static final String ADMIN = "urn:AdminSession";
	static final String SESSION = "urn:Session";
	/**
	 * Namespace of the MarvelTemplate and MarvelConfiguration elements the tests add.
	 */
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
			// Logoff sits in finally so that a failed check does not leave the first administrator
			// logged on, which would keep refusing every later administrator logon.
			first.call(ADMIN, "Logoff");
		}
		// Once the first administrator has logged off, the user name refused before is let in, so
		// the refusal lasts only as long as that session.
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
			// A deep clone, so original stays unchanged and can be written back in the finally
			// block.
			Element changed = (Element) original.cloneNode(true);
			Element template = changed.getOwnerDocument().createElementNS(CFG, "MarvelTemplate");
			template.setAttribute("id", "T-9");
			template.setAttribute("name", "Written");
			template.setAttribute("description", "written by AdminIT");
			changed.appendChild(template);
			admin.call(ADMIN, "SetMarvelTemplates", changed);
			Element back = admin.callForElement(ADMIN, "GetMarvelTemplates");
			// The new template is looked up by its id, and the whole reply is the failure message,
			// so a missing template shows what came back instead.
			assertEquals(SoapClient.toString(back), "Written", SoapClient.byId(back, "T-9").getAttribute("name"));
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
		UpdateReader updates = new UpdateReader(client);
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
			assertTrue("MV-2 not in GetMarvelConfigurations", SoapClient.byId(admin.callForElement(ADMIN, "GetMarvelConfigurations"), "MV-2") != null);
			listed(client, true);

			// the state comes with the partitioning, which a subscription to "logical" asks for
			assertEquals("true", client.call(SESSION, "Subscribe", "MV-2", "logical"));
			updates.waitFor("AttributeUpdate", "parentElementID", "MV-2", "name", "state", "value", "ok");

			// Writing back the original set drops MV-2: the client sees its state go to removed,
			// disconnects, and the list must then leave it out.
			admin.call(ADMIN, "SetMarvelConfigurations", original);
			updates.waitFor("AttributeUpdate", "parentElementID", "MV-2", "name", "state", "value", "removed");
			client.call(SESSION, "DisconnectFromMarvel", "MV-2");
			listed(client, false);

			// the removal has ended: a Marvel added again is seen again
			admin.call(ADMIN, "SetMarvelConfigurations", changed);
			listed(client, true);
		} finally {
			admin.call(ADMIN, "SetMarvelConfigurations", original);
			admin.call(ADMIN, "Logoff");
			// gone again before the next test, which shares MV-1's PMU
			listed(client, false);
			client.call(SESSION, "Logoff");
		}
	}

	/** Waits up to 15 s for GetMarvelList to list MV-2 (or not), then asserts it does (or not). */
	private static void listed(SoapClient client, boolean listed) throws Exception {
		// Polls every 250 ms for up to 15000 ms; if the deadline passes, the GetMarvelList
		// assertion still runs and fails with the list in its message.
		long end = System.currentTimeMillis() + 15000;
		while ((client.marvel("MV-2") != null) != listed && System.currentTimeMillis() < end)
			Thread.sleep(250);
		Element list = client.callForElement(SESSION, "GetMarvelList");
		assertEquals(SoapClient.toString(list), listed, SoapClient.byId(list, "MV-2") != null);
	}
}

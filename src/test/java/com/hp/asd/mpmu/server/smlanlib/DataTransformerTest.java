/*
 * Tests DataTransformer when one of its data files is empty. configure installs a proxy
 * ServerConfiguration whose mapDataFile points at WEB-INF/data in the source tree, or at an empty
 * temp file for the named files. It also clears the cached static transformers and resolver, so
 * each test loads them anew.
 */
package com.hp.asd.mpmu.server.smlanlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.asd.mpmu.server.common.ServerConfiguration;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLDocument;
import com.hp.asd.mpmu.server.smlanlib.xml.XSLTransformer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

public class DataTransformerTest {

	/**
	 * Data files come from WEB-INF/data, except those named, which are swapped for an empty file;
	 * the shared transformers and resolver are cleared.
	 */
	static void configure(final String... broken) throws Exception {
		final File empty = File.createTempFile("empty", ".xml");
		empty.deleteOnExit();
		// Every method other than mapDataFile answers null. The data path is relative, so the
		// tests expect the project root as their working directory.
		SMLANLIBConfig.setServerConfiguration((ServerConfiguration) Proxy.newProxyInstance(
				ServerConfiguration.class.getClassLoader(), new Class[] { ServerConfiguration.class },
				(p, m, a) -> !"mapDataFile".equals(m.getName()) ? null
						: Arrays.asList(broken).contains(a[0]) ? empty : new File("src/main/webapp/WEB-INF/data", (String) a[0])));
		for (String[] f : new String[][] { { "DataTransformer", "m_xslt" }, { "DataTransformer", "m_xml" }, { "SMLANLIBConfig", "m_uriResolver" } }) {
			Field field = Class.forName("com.hp.asd.mpmu.server.smlanlib." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			// The fields are static, so the receiver is null; without this reset, a transformer
			// loaded by an earlier test would be reused.
			field.set(null, null);
		}
	}

	@Test
	public void withoutResolverTheXmlTransformerStillLoads() throws Exception {
		configure("Configuration.xml");
		// An empty Configuration.xml makes init report false, yet 16 zero bytes under code 0000
		// still decode.
		assertFalse(DataTransformer.init());
		assertNotNull(new DataTransformer().binary2smlanByCode(new byte[16], "0000"));
	}

	@Test
	public void withoutSharedTransformersNullOrTheAlternate() throws Exception {
		configure("SMLANProtocol.xsd");
		DataTransformer t = new DataTransformer();
		// With an empty SMLANProtocol.xsd, both conversions give null.
		assertNull(t.binary2smlan(new byte[16], "GetIPConnectionsResponse"));
		Document doc = new XMLDocument().createDocument("<a/>");
		assertNull(t.libraryDoc2smlanDoc(doc, new StringBuffer()));

		File xslt = File.createTempFile("alt", ".xslt");
		xslt.deleteOnExit();
		// The alternate stylesheet maps any document to a lone b element, which is enough for a
		// non-null result.
		Files.write(xslt.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><b/></xsl:template></xsl:stylesheet>").getBytes());
		XSLTransformer alt = new XSLTransformer();
		assertTrue(alt.load(xslt.getPath()));
		t.setAltXsltTransformer(alt);
		assertNotNull(t.libraryDoc2smlanDoc(doc, new StringBuffer()));
	}
}

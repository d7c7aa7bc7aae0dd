package com.hp.asd.mpmu.server.it;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A SOAP client of the server's RPC router: one instance is one HTTP session (its cookie is kept).
 * Parameters: String, Integer, Byte, Boolean, String[] (SOAP encoding) and Element (literal XML).
 */
public class SoapClient {
	public static final String ENDPOINT = System.getProperty("mpmu.endpoint", "http://localhost:8080/mpmu/servlet/rpcrouter");
	static final String SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	static final String LITERAL_XML = "http://xml.apache.org/xml-soap/literalxml";
	/** While this file exists the PMU stand-in answers nothing; it lies in the build folder. */
	static final File MUTE = new File(System.getProperty("pmu.mute", "target/pmu-standin.mute"));

	/** A SOAP fault: the message is the faultstring. */
	public static class Fault extends IOException {
		public Fault(String faultString) {
			super(faultString);
		}
	}

	private String cookie;

	/** Calls a method whose result is a simple value; returns its text (null for void). */
	public String call(String service, String method, Object... params) throws IOException {
		Element result = invoke(service, method, SOAP_ENC, params);
		return result == null ? null : result.getTextContent();
	}

	/** Calls a method whose result is an Element (literal XML) and returns that element. */
	public Element callForElement(String service, String method, Object... params) throws IOException {
		Element result = invoke(service, method, LITERAL_XML, params);
		for (Node n = result == null ? null : result.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	/** @return the Marvel of that id in GetMarvelList, or null */
	public Element marvel(String id) throws IOException {
		return byId(callForElement("urn:Session", "GetMarvelList"), id);
	}

	/** @return the served webapp's WEB-INF: the one in the build folder (beside the stand-in's mute file) with a log folder */
	static File webInf() {
		File build = MUTE.getParentFile();
		for (File webapp : build.listFiles())
			if (new File(webapp, "WEB-INF/log").isDirectory())
				return new File(webapp, "WEB-INF");
		throw new AssertionError("no served WEB-INF under " + build);
	}

	/** @return the response's return element, or null for a void method. */
	private Element invoke(String service, String method, String encodingStyle, Object[] params) throws IOException {
		StringBuilder args = new StringBuilder();
		for (int i = 0; i < params.length; i++)
			args.append(param("p" + i, params[i]));
		String envelope = "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'"
				+ " xmlns:SOAP-ENC='" + SOAP_ENC + "' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
				+ " xmlns:xsd='http://www.w3.org/2001/XMLSchema'><SOAP-ENV:Body>"
				+ "<ns1:" + method + " xmlns:ns1='" + service + "' SOAP-ENV:encodingStyle='" + encodingStyle + "'>"
				+ args + "</ns1:" + method + "></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		HttpURLConnection c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", "\"\"");
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		try (OutputStream out = c.getOutputStream()) {
			out.write(envelope.getBytes("UTF-8"));
		}
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";", 2)[0];
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		Document response = parse(in);
		Element body = first(response.getDocumentElement(), "Body");
		Element fault = first(body, "Fault");
		if (fault != null)
			throw new Fault(first(fault, "faultstring").getTextContent());
		return first(first(body, null), null);
	}

	private static String param(String name, Object value) throws IOException {
		if (value instanceof Element)
			return "<" + name + " SOAP-ENV:encodingStyle='" + LITERAL_XML + "'>" + toString((Element) value) + "</" + name + ">";
		if (value instanceof String[]) {
			String[] items = (String[]) value;
			StringBuilder s = new StringBuilder("<" + name + " xsi:type='SOAP-ENC:Array' SOAP-ENC:arrayType='xsd:string[" + items.length + "]'>");
			for (String item : items)
				s.append(param("item", item));
			return s.append("</" + name + ">").toString();
		}
		String type = value instanceof Integer ? "int" : value instanceof Byte ? "byte" : value instanceof Boolean ? "boolean" : "string";
		return "<" + name + " xsi:type='xsd:" + type + "' SOAP-ENV:encodingStyle='" + SOAP_ENC + "'>" + escape(String.valueOf(value)) + "</" + name + ">";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** @return the first element child of parent with that local name (any name if null). */
	static Element first(Element parent, String localName) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	/** @return the element under root with that id, or null */
	static Element byId(Element root, String id) {
		NodeList all = root.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++)
			if (id.equals(((Element) all.item(i)).getAttribute("id")))
				return (Element) all.item(i);
		return null;
	}

	static Document parse(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
		} catch (Exception e) {
			throw new IOException("Not a SOAP response: " + bytes, e);
		}
	}

	static String toString(Element element) throws IOException {
		try {
			StringWriter s = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element), new StreamResult(s));
			return s.toString().replaceFirst("^<\\?xml[^>]*\\?>", "");
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}

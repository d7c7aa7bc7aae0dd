package com.hp.asd.mpmu.server.smlanlib.xml;

import com.hp.asd.mpmu.server.smlanlib.utils.Log;

import java.io.File;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates namespace-aware DOM documents from strings and files and turns documents back into
 * strings. Failures are written to the error log and give null. After validateOn, every parsed
 * document must be valid against that XML Schema, or createDocument gives null.
 */
public class XMLDocument {

	private DocumentBuilderFactory m_factory;
	private DocumentBuilder m_builder;

	public XMLDocument() {
		m_factory = DocumentBuilderFactory.newInstance();
		m_factory.setNamespaceAware(true);
	}

	/**
	 * Validates every document parsed from now on against the given XML Schema file. If the
	 * schema cannot be loaded, the error is logged and parsing stays as it was.
	 * @param schemaPath path of the XML Schema file
	 */
	public synchronized void validateOn(String schemaPath) {
		try {
			Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new File(schemaPath));
			m_factory.setSchema(schema);
			m_builder = null;
		} catch (SAXException e) {
			Log.logError("schema " + schemaPath + " not loaded: " + e.getMessage());
		}
	}

	/**
	 * @param xml an XML string
	 * @return the document, or null if the string is not (valid) XML.
	 */
	public Document createDocument(String xml) {
		return createDocument(new InputSource(new StringReader(xml)));
	}

	/**
	 * @param source the source to parse, e.g. new InputSource(filePath)
	 * @return the document, or null if the source cannot be read or is not (valid) XML.
	 */
	public synchronized Document createDocument(InputSource source) {
		try {
			return builder().parse(source);
		} catch (Exception e) {
			String where = source.getSystemId() != null ? " in " + source.getSystemId() : "";
			Log.logError("XML not parsed" + where + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return a new empty document, or null if none can be made.
	 */
	public synchronized Document createNewDocument() {
		try {
			return builder().newDocument();
		} catch (Exception e) {
			Log.logException(e);
			return null;
		}
	}

	/**
	 * Serializes a document without an XML declaration.
	 * @return the XML string, or null on failure.
	 */
	public String createString(Document document) {
		try {
			DOMImplementationLS ls = (DOMImplementationLS) document.getImplementation().getFeature("LS", "3.0");
			LSSerializer serializer = ls.createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
			return serializer.writeToString(document);
		} catch (Exception e) {
			Log.logError("XML not serialized: " + e);
			return null;
		}
	}

	private DocumentBuilder builder() throws Exception {
		if (m_builder == null) {
			m_builder = m_factory.newDocumentBuilder();
			m_builder.setErrorHandler(DOMParser.FAIL_ON_ERROR);
		}
		return m_builder;
	}
}

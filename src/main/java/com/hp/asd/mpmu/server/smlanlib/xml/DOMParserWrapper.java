package com.hp.asd.mpmu.server.smlanlib.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * A DOM parser that SchemaHolder loads by class name (SchemaHolder.DEFAULT_PARSER_NAME).
 */
public interface DOMParserWrapper {

	/**
	 * Sets a SAX or Xerces parser feature for the following parses.
	 */
	public void setFeature(String featureId, boolean state)
		throws SAXNotRecognizedException, SAXNotSupportedException;

	/**
	 * Parses the source and returns its document.
	 */
	public Document parse(InputSource source) throws SAXException, IOException;
}

package com.hp.asd.mpmu.server.smlanlib.xml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * DOMParserWrapper over Xerces' DOMParser. Errors, validation errors included, end the parse
 * with a SAXParseException; warnings are ignored.
 */
public class DOMParser implements DOMParserWrapper {

	/** Ends a parse at its first error, validation errors included; ignores warnings. */
	static final ErrorHandler FAIL_ON_ERROR = new ErrorHandler() {
		public void warning(SAXParseException e) {
		}
		public void error(SAXParseException e) throws SAXException {
			throw e;
		}
		public void fatalError(SAXParseException e) throws SAXException {
			throw e;
		}
	};

	private final org.apache.xerces.parsers.DOMParser m_parser = new org.apache.xerces.parsers.DOMParser();

	public DOMParser() {
		m_parser.setErrorHandler(FAIL_ON_ERROR);
	}

	public void setFeature(String featureId, boolean state)
		throws SAXNotRecognizedException, SAXNotSupportedException {
		m_parser.setFeature(featureId, state);
	}

	public Document parse(InputSource source) throws SAXException, IOException {
		try {
			m_parser.parse(source);
			return m_parser.getDocument();
		} finally {
			// The parser keeps no reference to the returned document.
			m_parser.dropDocumentReferences();
		}
	}
}

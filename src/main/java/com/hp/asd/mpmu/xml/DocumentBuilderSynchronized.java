package com.hp.asd.mpmu.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A DOM document builder that may be shared by several threads: an implementation lets one
 * thread at a time use its builder.
 */
public interface DocumentBuilderSynchronized
{
    public Document newDocument ();

    public Document parse (File f) throws SAXException, IOException;

    public Document parse (String uri) throws SAXException, IOException;

    public Document parse (InputStream is) throws SAXException, IOException;

    /**
     * @param systemId base for resolving relative URIs in the document
     */
    public Document parse (InputStream is, String systemId) throws SAXException, IOException;

    public Document parse (InputSource is) throws SAXException, IOException;
}

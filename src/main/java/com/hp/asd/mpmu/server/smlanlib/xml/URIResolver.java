/*
 * Keeps parsed DOM documents in memory under a URI and gives them to an XSLT transformer when a
 * stylesheet refers to that URI. Documents are registered with addDocument or loadDocument before
 * the transform runs; resolve only looks them up.
 */
package com.hp.asd.mpmu.server.smlanlib.xml;

import com.hp.asd.mpmu.util.error.Precondition;

import java.util.Hashtable;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class URIResolver implements javax.xml.transform.URIResolver 
{ 
	private XMLDocument m_xmlDoc;
	/**
	 * Maps each URI string to its Document; adding the same URI again replaces the earlier
	 * document.
	 */
	private Hashtable    m_documents;


	public URIResolver() 
	{ 
		m_documents = new Hashtable();
		m_xmlDoc  = new XMLDocument();
	}

	public void addDocument(java.lang.String uri, org.w3c.dom.Document document) 
	{
		Precondition.check(uri != null, "Non-null uri");
		Precondition.check(document != null, "Non-null document");

		m_documents.put(uri, document); 
	}

	public Document getDocument(java.lang.String uri) 
	{
		Precondition.check(uri != null, "Non-null uri");

		return (Document)m_documents.get(uri); 
	}

	/**
	 * Parses the file through the shared XMLDocument; returns false and registers nothing when no
	 * document comes back.
	 */
	public boolean loadDocument(java.lang.String uri, java.lang.String filePath) 
	{
		Precondition.check(uri != null, "Non-null uri");
		Precondition.check(filePath != null, "Non-null filePath");

		Document doc = m_xmlDoc.createDocument(new InputSource(filePath));

		if (null == doc)
			return false;

		addDocument(uri, doc);

		return true;
	}

	public void removeDocument(java.lang.String uri) 
	{ 
		Precondition.check(uri != null, "Non-null uri");

		m_documents.remove(uri); 
	}

	/**
	 * Matches href exactly and ignores base; a null result lets the transformer fall back to its
	 * own resolution.
	 */
	public Source resolve(java.lang.String href, java.lang.String base) throws TransformerException 
	{
		Document doc = (Document)m_documents.get(href);

		if (null == doc)
			return null;

		DOMSource source = new DOMSource(doc);

		source.setSystemId(href);

		return source; 
	} 
}

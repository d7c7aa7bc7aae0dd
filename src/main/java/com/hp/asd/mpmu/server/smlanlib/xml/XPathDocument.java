package com.hp.asd.mpmu.server.smlanlib.xml;

import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Fast access to a single node, or a single attribute, using a single 
 * XPath query, and either a string, or a document containing the 
 * XML. This class is meant to read values from a single document or string. 
 *
 * Example usage of string-driven XPathDocument:
 * 1) XPathDocument xpathDoc = new XPathDocument();
 * 2) xpathDoc.createFromString(String hpsm_xml);
 * 3) xpathDoc.addNamespace("ns1","ns1URL");
 * 4) xpathDoc.addNamespace("ns2","ns2URL");
 * 4) String value = xpathDoc.getValueJaxen( "/ns2:findIncidentMSG/ns1:keySpec/ns1:ID/text()" ; 
 *
 * Example usage of document-driven XPathDocument:
 * 1) javax.xml.parsers.DocumentBuilderFactory builderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
 * 2) ((DocumentBuilderFactory) builderFactory).setNamespaceAware(true);
 * 3) DocumentBuilder builder = builderFactory.newDocumentBuilder();
 * 4) builder.setErrorHandler(this); where 'this' implements org.xml.sax.ErrorHandler 
 * 6) Document hpsm_doc = builder.parse(new org.xml.sax.InputSource(new ByteArrayInputStream(hpsm_xml.getBytes())));
 * 7) xpathDoc.createFromDocument(hpsm_doc);
 * 7) Same as steps 3 and 4 above
 */
public class XPathDocument {

    private org.w3c.dom.Document m_document;
    private XMLDocument m_xmlDocument;
    private long m_lastModifiedTime;
    private String m_xmlPath ;
	private java.util.HashMap m_prefixMap ;
	
    public XPathDocument() {
	     m_document = null;
	     m_xmlDocument = new XMLDocument();
	     m_lastModifiedTime = 0 ;
	     m_xmlPath = null;
	     m_prefixMap = new java.util.HashMap();
    }
    
    /**
     * A null doc still replaces the current document and returns false. Clearing m_xmlPath stops
     * getValueJaxen from reloading a file over this document.
     */
    public boolean createFromDocument( Document doc ){ // Thread Safe
	    	
		m_document = doc ;
		m_xmlPath = null ; // Not from file
		m_lastModifiedTime = 0 ; // Not from file
		
		return( m_document != null ) ;
    }

    /**
     * Creates a DOM object representing 'xmlString' in memory.
     * @param xmlString An xml formated string.
     * @return whether the creation was successful or not.
     */
    public boolean createFromString( String xmlString ){ //Thread Safe
    	
    	Precondition.check( xmlString != null, "Non-null xmlString" );
    	
    	m_document = m_xmlDocument.createDocument( xmlString );
		m_xmlPath = null ; // Not from file
		m_lastModifiedTime = 0 ; // Not from file

		return( m_document != null );
	}

	/**
	 * Creates DOM object from a XML file.
	 *
	 * @param xmlPath The path of the xml file.  
	 * @return whether the creation was successful or not.
	 */
    public synchronized boolean createFromFile( String xmlPath ){

		Precondition.check( xmlPath != null, "Non-null xmlPath" );
		
		Document doc = null ;

		// File.lastModified gives 0 for a missing file, so a missing file that was previously
		// readable counts as changed.
		long timeModified = ( new File( xmlPath ) ).lastModified() ;

		// Parses only when there is no document, the path differs ignoring case, or the timestamp
		// moved. When the cached document is current nothing is parsed and false is returned,
		// while the cached document stays in use.
		if( m_document == null
		|| !xmlPath.equalsIgnoreCase( m_xmlPath )
		|| m_lastModifiedTime != timeModified )
		{
			// The timestamp is stored before parsing, so a version of the file that fails to parse
			// is not retried until the file changes again.
			m_lastModifiedTime = timeModified ;

			doc = m_xmlDocument.createDocument( new InputSource( xmlPath ) );
		}

		if( doc != null ){ 
			// Don't change our state till doc is ok.
			m_document = doc ;
			m_xmlPath = xmlPath ;
			return( true );
		}else{
			return( false );
		}
    }
    
    public String getValueJaxen( String xPath ) { // Not Thread Safe class variable Doc is used
    
    Precondition.check( xPath != null, "Non-null XPath" );
	Assertion.check( m_document != null, "Non-null m_document" );

		// This can swap m_document for a newer parse before the query runs.
		if( m_xmlPath != null ){
			// We are reading from a file. It might be changed since we read it
			createFromFile( m_xmlPath );
		}
		
		org.jaxen.dom.DOMXPath  xpathSelector = null;
		org.w3c.dom.Node node = null;
		try {
			xpathSelector = new org.jaxen.dom.DOMXPath( xPath );
			// Every registered prefix is bound on each call, so prefixes added after loading still
			// apply.
			Iterator iter = m_prefixMap.keySet().iterator();
			while( iter.hasNext() ){
				String key = (String) iter.next();
				String prefixValue = (String)m_prefixMap.get(key);
				xpathSelector.addNamespace(key,prefixValue);
			}
			
			node = (org.w3c.dom.Node) xpathSelector.selectSingleNode( m_document );
	
			// A non-matching expression and a JaxenException, such as an unbound prefix, both
			// yield null.
			if( node == null ) return( null ) ;
		} catch( org.jaxen.JaxenException e ) {
			com.hp.asd.mpmu.server.smlanlib.utils.Log.logException(e);
			return( null );
		}
		// For an element node DOM returns null here, which is why getValueTextJaxen appends
		// /text().
		return(node.getNodeValue());
    }

    public String getValueTextJaxen( String xPath ) { // Not Thread Safe class variable Doc is used
    
		Precondition.check( xPath != null, "Non-null XPath" );
		
		// For example "/a/b" becomes "/a/b/text()".
		return this.getValueJaxen(xPath + "/text()");
    } 
    
    public void addNamespace(String prefix, String nsURI){
    	Precondition.check(prefix != null, "Non-null prefix");
    	Precondition.check(nsURI != null, "Non-null namespace");
    	// An existing prefix is rebound to the new URI.
    	m_prefixMap.put(prefix, nsURI);
    }
    
    public void removePrefix(String prefix){
    	Precondition.check(prefix != null, "Non-null prefix");
    	m_prefixMap.remove(prefix);
    }
    
    /**
	 * Some test-code
	 */
	static public void main(String[] argv) throws Exception {
		XPathDocument xmlDoc = new XPathDocument();
		xmlDoc.createFromString("<s:A>xxxx</s:A>");
		xmlDoc.addNamespace("s", "http://www.amsd.com");
		xmlDoc.getValueJaxen("/");
	}

}// end class XPathDocument

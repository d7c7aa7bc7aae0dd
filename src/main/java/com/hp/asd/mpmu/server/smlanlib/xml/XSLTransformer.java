package com.hp.asd.mpmu.server.smlanlib.xml;

import com.hp.asd.mpmu.server.smlanlib.utils.Log;
import com.hp.asd.mpmu.util.error.Assertion;
import com.hp.asd.mpmu.util.error.Precondition;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A utility class for using the stylesheet object
 */
public class XSLTransformer implements javax.xml.transform.ErrorListener{	
	
	// constants
	private static final String transformerImplementation 			= "javax.xml.transform.TransformerFactory";
	private static final String compiledTransformerImplementation 	= "org.apache.xalan.xsltc.trax.TransformerFactoryImpl";
	private static final String clarkTransformerImplementation		= "com.hp.asd.mpmu.xml.trax4clark.TransformerFactoryImpl";
	
	// Transformer factory class used when not null.
	private static String useCustomTransform	= clarkTransformerImplementation;
	
	// stylesheet path
	private String  m_stylesheetPath ;
	private XMLDocument m_xml ;
	private Templates m_template;
	private URIResolver m_resolver;
	private java.util.ArrayList m_errorList;
	private TransformerFactory m_tFactory;
	private long m_lastModifiedTime; 
	
	public XSLTransformer() {
		m_stylesheetPath = null ;
		m_xml = new XMLDocument() ; // For creating XML Documents.
		m_template = null ;
		m_resolver = null;										   
		m_errorList = new java.util.ArrayList();
		m_tFactory = null;
		m_lastModifiedTime = 0;
	}
	
	/**********************************************************************************
	 * Called by transformer when a fatal error occurs.
	 * @param e An instance of a TransformerException object that describes the error.
	 * @exception throws TransformerException
	 */	
	public void fatalError(javax.xml.transform.TransformerException e) 
		throws javax.xml.transform.TransformerException 
	{
	   // The message is added only if absent, because transformDoc2Obj adds the rethrown
	   // exception's message with the same check. This keeps one entry per error.
	   String msg = this.getLocationString(e); 
	   if( !m_errorList.contains(msg) ){
	   	m_errorList.add(msg) ;
	   }
	   throw e; // Throw it back and it is handled outside.
	}
	/**********************************************************************************
	 * Called by transformer when a warning occurs
	 * @param e An instance of a TransformerException object that describes the warning.
	 */		
	public void warning(TransformerException e) {
		 // Warnings do not throw, so the transformation goes on. They share the list with errors,
		 // and repeats are kept.
		 m_errorList.add(this.getLocationString(e)) ;
	}
	
	/**********************************************************************************
	 * Called by transformer when an error occurs.
	 * @param e An instance of a TransformerException object that describes the error.
	 * @exception throws TransformerException
	 */		
	public void error(javax.xml.transform.TransformerException e) 
		throws javax.xml.transform.TransformerException 
	{
			m_errorList.add(this.getLocationString(e));
			// Rethrowing makes every recoverable error abort the transformation.
			throw e;
	}
	/**********************************************************************************
	 * Returns a location string built from the contents of the passed TransformerException
	 * @param e, An instance of a TransformerException object that describes the error.
	 */		
	private String getLocationString(TransformerException e) {
		
		javax.xml.transform.SourceLocator locator = e.getLocator();
		StringBuffer buf = new StringBuffer();
		if (locator !=null) {
			String local = ""; 		
			if (null != locator.getPublicId() )
				local = locator.getPublicId();
			else if (null != locator.getSystemId())
				local = locator.getSystemId();
			else 	local = "SystemId Unknown";
			
			// Example: "style.xsl; Line 12; Column 5; " followed by the message. SourceLocator
			// reports -1 for an unknown line or column.
			buf.append(local + "; Line " + locator.getLineNumber() + "; Column " 
					+ locator.getColumnNumber() + "; ");
			
		}
		buf.append( e.getMessage() );
		return buf.toString();
	}
	/**********************************************************************************
	 * Returns a new transformer for the transformation.
	 * Synchronized because m_tFactory is shared and the transformer
	 * may be changed by the other threads. 
	 * We don't synchronize Templates because they can be used safely by multiple threads
	 * concurrently.
	 */	
	private synchronized Transformer getTransformer(){
		
		// Calls _load, so a stylesheet changed on disk is recompiled here. That also clears the
		// error list.
		Assertion.check( m_template != null, "Non-null m_template" );
			
		Transformer transformer = null ;
		try {
			// We modified the Templates if the file has been updated. (Thread Safe )
			m_template = this._load( m_template );
			// Alas, Templates are thread safe, but not Transformer
			transformer = m_template.newTransformer();
			transformer.setErrorListener( this );
			transformer.setURIResolver( m_resolver );
		} catch ( javax.xml.transform.TransformerConfigurationException e ) {
			// A null return makes the assertion in transformDoc2Obj fail.
			m_errorList.add(e.getMessageAndLocation()) ;
			return null ;
		} 
		return( transformer );		
	}
	/**********************************************************************************
	 * Creates the template according to the specified source path.
	 */	
	
	public boolean load(String path)
	{
		// The path must be set first because _load reads it. If a template already exists and the
		// new compile fails, the old template is kept and true is returned.
		m_stylesheetPath = path;
		
		m_template = _load(m_template);
		return ( m_template != null ) ;
	}
	
	private Templates _load(	Templates template)
	{
		Templates templates = null ;

		String stylesheetPath = m_stylesheetPath ;
		// The list is cleared on every call, including the one from each transform.
		m_errorList.clear() ;

		// A missing file gives 0, which counts as a change once a real timestamp was stored.
		long timeModified = ( new File( stylesheetPath ) ).lastModified() ;

		if( template == null
		|| m_lastModifiedTime != timeModified )
		{
			// If we are here, then our stylesheet file has changed.
			// The factory is created with the system property temporarily
			// pointing to the custom Transformer class name.
			m_lastModifiedTime = timeModified ;
 
			try {
					// The factory is built once per instance and reused for every recompile. One instance
					// at a time swaps the JVM-wide property, so each restores the value it found.
					synchronized( XSLTransformer.class ){
					if( m_tFactory == null ){
						
						String previousFactoryName = null;
						
						if ( useCustomTransform != null ){
							java.util.Properties systemProperties=System.getProperties();
							
							// The JAXP lookup in newInstance reads this JVM-wide property first.
							// Its old value is saved so it can be restored right after.
							previousFactoryName = systemProperties.getProperty(transformerImplementation);
							
						    systemProperties.setProperty(transformerImplementation,useCustomTransform);														  
						    System.setProperties(systemProperties);
						}
						
						m_tFactory = TransformerFactory.newInstance();
						
						if ( useCustomTransform != null ){
							java.util.Properties systemProperties=System.getProperties(); 
							
							// Restoring or removing the property keeps later newInstance calls
							// elsewhere in the JVM on their former factory.
							if ( previousFactoryName != null )
							   systemProperties.setProperty(transformerImplementation,previousFactoryName);
							else
								systemProperties.remove(transformerImplementation);
							
						    System.setProperties(systemProperties);
						}
					}
					}
					templates = m_tFactory.newTemplates( new SAXSource( new InputSource( stylesheetPath ) ) );
			}catch( javax.xml.transform.TransformerException ex ){
				// No ErrorListener is set on the factory, so compile errors only reach the log,
				// not m_errorList.
				Log.logError(stylesheetPath + "\n" + ex.getMessageAndLocation());
			}
		}
		// On failure the previous template, possibly null, is kept.
		return templates != null ? templates : template ;
	}
	
	/**
	 * Sets the Resolver that is to be used to resolve external entities, xsl:import,
	 * DOCUMENT() calls, etc.
	 * @param resolver An implementation of the URIResolver interface that is to be used to resolve URIs.
	 */
	public void setURIResolver(URIResolver resolver) {
		Precondition.check( resolver != null, "Non-null resolver" );
		
		// getTransformer applies the resolver to every new transformer, so a change takes effect
		// on the next transform.
		m_resolver = resolver ;
	}

	/**********************************************************************************
	 * Used for transforming Docment or String XML.
	 * @param doc, the document used in the transformation
	 * @param type, what will be converted into after transformation
	 */	
	private Object transformDoc2Obj( Document doc, Class type ){

		Object    obj           = null;
		// Any type other than Document selects string output.
		boolean   wantDOMResult = type.equals( Document.class ) ;
		Transformer transformer = null ;
		DOMSource dsource		= null;
		Assertion.check( m_template != null, "Non-null m_template" );

		// Cleared per transform, so getErrors reports only the latest run.
		m_errorList.clear() ;
		
		transformer = getTransformer() ;
		
		Assertion.check( transformer != null, "Non-null transformer" );

		if( wantDOMResult ) {
			obj = new javax.xml.transform.dom.DOMResult( m_xml.createNewDocument() );
		} else {
			obj = new StringWriter();
		}

		dsource = new javax.xml.transform.dom.DOMSource(doc);
		// Gives the source a base URI equal to the stylesheet path, so relative references in it
		// resolve from there.
		dsource.setSystemId( m_stylesheetPath ) ;
		
		try{
			if( wantDOMResult ) {
				transformer.transform( dsource, (javax.xml.transform.dom.DOMResult)obj );
			} else {
				transformer.transform( dsource, new StreamResult( (StringWriter) obj ) );
			}
		}catch( javax.xml.transform.TransformerException e ){
			// Errors already passed to our error listener are not added again,
			// otherwise we could be reporting the same error twice.
			String msg = getLocationString( e );
			if( !m_errorList.contains(msg) ){
				m_errorList.add(msg) ;
			}
			return( null );
		}
		return( wantDOMResult ? ((DOMResult)obj).getNode() : obj.toString() );
	}

	public Document transformDoc2Doc( Document doc ){ // Thread safe, Assumed input and output XMLDoc.
	    Precondition.check( doc != null, "Non-null doc" );
	    return (Document) transformDoc2Obj( doc, Document.class );
	}

	public String transformDoc2String( Document doc ){ // Thread safe

	    Precondition.check( doc != null, "Non-null doc" );

		return (String) transformDoc2Obj( doc, String.class );
	}
	
	/**********************************************************************************
	 * Transform from an InputSource object doc.
	 * @param src, the InputSource used as the source in the transformation
	 */		
	public Document transformSrc2Doc( InputSource src ){ // Thread safe

		Precondition.check( src != null, "Non-null src" )	;

		return( transformDoc2Doc( this.source2Document(src) ) );
	}
	
	

	/**********************************************************************************
	 * Transform XML within an input source into a string representation.
	 * @param src, the source of the transformation assumed to be valid xml text.
	 */		
    public String transformSrc2String( InputSource src ){ // Thread safe

		Precondition.check( src != null, "Non-null src" )	;
		
		return( transformDoc2String( this.source2Document(src) ) );
    }
    
    
    /**********************************************************************************
	 * Transform an XML string to a Document.
	 * @param xmlString, source string the source of the transformation.
	 */	  
    public Document transformString2Doc( String xmlString ){

		Precondition.check( xmlString != null, "Non-null xmlString" );
		
		return( transformSrc2Doc( this.string2Source(xmlString)));
    }
    
    /**
     * Transform an XML string to a string.
     * @param xmlString the source of the transformation.
     * @return the result of the transformation, or null if it failed.
     */
    public String transformString2String( String xmlString ){ // Thread safe while used only from this class.

		Precondition.check( xmlString != null, "Non-null xmlString" );
		
		return( transformSrc2String( this.string2Source(xmlString)));
    }
    
    private InputSource string2Source( String xmlString ){
		// The parser reads the characters as they are. The system id lets relative
		// references in the string resolve against the stylesheet path.
		InputSource src = new InputSource( new StringReader( xmlString ) );
		src.setSystemId( m_stylesheetPath ) ;
		return( src );
    }
    
    private Document source2Document( InputSource src ){
		return( m_xml.createDocument( src ) );
    }
    
    public String[] getErrors() // Thread Safe while errorList does not change size for a given Transform instance.
    {
    	// With an empty list this returns an empty array.
    	return (String[]) m_errorList.toArray(new String[0]);
    }
    
    public void getErrorsStringBuffer( StringBuffer buf ){
    	// A null buffer is ignored. With no errors the buffer is left as it is.
    	if( buf == null ) return ;
    	String[] Errors = getErrors();
    	for( int i = 0 ; i < Errors.length ; i++ ){
    		buf.append( Errors[i] ) ;
    		buf.append("\n");
    	}
    }


}// end class XSLTransformer

package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;
import com.hp.asd.mpmu.server.smlanlib.xml.XSLTransformer;
import com.hp.asd.mpmu.util.error.Precondition;

import org.w3c.dom.Document;

/**
 * This class encapsulates all XSL, XML transformations needed by SMLANLIB. Alternative transformers can be set to replace the shared ones.
 */
class DataTransformer
{
    /**
     * These shared transformers are used by every instance. Each call locks the transformer it
     * uses, so only one thread runs it at a time. init sets each one only once it is loaded.
     */
    private static volatile XSLTransformer m_xslt = null;
    private static volatile XMLTransformer m_xml = null;
    /**
     * These alternates belong to one instance and, when set, take precedence in the methods that
     * consult them.
     */
    private XMLTransformer       m_xmlAlt = null; // alternate metadata transformer  
    private XSLTransformer       m_xsltAlt = null; // alternate xslt transformer 


    public DataTransformer()
    {
        // The result of init is not checked. Any shared transformer still null is tried again on
        // the next construction.
        init();
        m_xmlAlt = null;
    }

    /**
     * transforms a binary command to xml SMLAN-format
     * 
     * @param bData
     *            a binary command byte array
     * @param packetName
     *            the packetName defined by xsd spec file
     * @return a <code>String</code> containing an xml SMLAN-format command string; <code>null</code> otherwise
     */
    protected String binary2smlan(byte[] bData, String packetName)
    {
        Precondition.check(bData != null, "Non-null bData");
        Precondition.check(packetName != null, "Non-null packetName");
        
        String xml = null;
        if (m_xmlAlt == null && m_xml != null)
        {
            synchronized (m_xml)
            {
                xml = m_xml.Binary2String(bData, packetName);
            }
        }
        else if (m_xmlAlt != null)
        {
            synchronized (m_xmlAlt) // if there is an alternative metadata transformer then use it
            {
                xml = m_xmlAlt.Binary2String(bData, packetName);
            }
        }
        return xml;
    }

    /**
     * transforms a binary command to xml SMLAN-format and uses packetCode to find the packetName in xsd metadata
     * 
     * @param bData
     *            a binary command byte array
     * @param packetCode
     *            the code of the packetName defined by xsd spec file
     * @return a <code>String</code> containing an xml SMLAN-format command string; <code>null</code> otherwise
     */
    protected String binary2smlanByCode(byte[] bData, String packetCode)
    {
        Precondition.check(bData != null, "Non-null bData");
        Precondition.check(packetCode != null, "Non-null packetCode");
        
        String xml = null;
        
        if (m_xmlAlt == null && m_xml != null)
        {
            synchronized (m_xml)
            {
                xml = m_xml.Binary2StringByCode(bData, packetCode);
            }
        }
        else if (m_xmlAlt != null)
        {
            synchronized (m_xmlAlt) // if there is an alternative metadata transformer then use it
            {
                xml = m_xmlAlt.Binary2StringByCode(bData, packetCode);
            }
        }
        
        return xml;
    }

    /**
     * loads the shared xslt and xml transformers if not loaded yet
     * 
     * @return <code>true</code> if both transformers are available <code>false</code> otherwise
     */
    public static synchronized boolean init()
    {
        // init transformers
        if (m_xslt == null)
        {
            XSLTransformer xslt = new XSLTransformer();
            // A failed load leaves m_xslt null, so the xml transformer is still loaded, and false
            // is returned at the end.
            if (!xslt.load(SMLANLIBConfig.getXSLTSpecFilePath()))
            {
                xslt = null;
            }
            else if (SMLANLIBConfig.getURIResolver() == null)
            {
                // Without a URI resolver the loaded xslt is discarded; the xml transformer is
                // still tried.
                xslt = null;
            }
            else
            {
                xslt.setURIResolver(SMLANLIBConfig.getURIResolver());
            }
            m_xslt = xslt;
        }
        if (m_xml == null)
        {
            XMLTransformer xml = new XMLTransformer();
            if (!xml.load(SMLANLIBConfig.getXSDSpecFilePath()))
            {
                xml = null;
            }
            m_xml = xml;
        }

        if (m_xml == null || m_xslt == null)
            return false;
        else
            return true;

    }
    
    protected Document libraryDoc2smlanDoc( Document srcDoc, StringBuffer errorStr )
    {
        Precondition.check(srcDoc != null, "Non-null document");
        Document doc = null;
        // The alternate is used whenever it is set, as in smlan2libraryDoc. If neither exists, the
        // result is null.
        if (m_xsltAlt == null && m_xslt != null)
        {
            synchronized (m_xslt)
            {
                doc = m_xslt.transformDoc2Doc(srcDoc);
                if (doc == null) m_xslt.getErrorsStringBuffer(errorStr);
            }
        }
        else if (m_xsltAlt != null)
        {
            synchronized (m_xsltAlt)
            {
                doc = m_xsltAlt.transformDoc2Doc(srcDoc);
                if (doc == null) m_xsltAlt.getErrorsStringBuffer(errorStr);
            }
        }
        return doc;
    }

    /**
     * replaces the existing xml transformer for all incoming binary !!!data!!! with an new one !!!caution!!!: the existing one will not be closed !!!
     * 
     * @param xmlT
     *            the xml transformer for incoming binary !!!data!!!
     */
    public void setAltXmlTransformer(XMLTransformer xmlT)
    {
        this.m_xmlAlt = xmlT;
    }

    /**
     * replaces the existing xslt transformer by a new instance specified as an alternative, the old one will NOT be closed.
     * 
     * @param xsltT
     *            the xslt transformer for incoming xml smlan docs
     */
    public void setAltXsltTransformer(XSLTransformer xsltT)
    {
        this.m_xsltAlt = xsltT;
    }

    protected Document smlan2libraryDoc(String smlanDocStr, StringBuffer errorStr)
    {
        Precondition.check(smlanDocStr != null, "Non-null xmlString");

        // evaluates which transformer should be used 
        Document doc = null;
        // The alternate is used whenever it is set, even if the shared xslt failed to load. If
        // neither exists, the result is null.
        if (m_xslt != null || m_xsltAlt != null)
        {
            if (m_xsltAlt == null)
            {
                synchronized (m_xslt)
                {
                    doc = m_xslt.transformString2Doc(smlanDocStr);
                    if (doc == null) m_xslt.getErrorsStringBuffer(errorStr);
                }
            }
            else
            {
                synchronized (m_xsltAlt)
                {
                    doc = m_xsltAlt.transformString2Doc(smlanDocStr);
                    if (doc == null) m_xsltAlt.getErrorsStringBuffer(errorStr);
                }
            }
        }
        return doc;
        
    }

    protected byte[] smlanDoc2binary(Document doc, StringBuffer errorStr)
    {
        Precondition.check(doc != null, "Non-null document");
        
        byte[] ret = null;
        // This always uses the shared xml transformer; m_xmlAlt is consulted only by the
        // binary2smlan methods. Without it the result is null.
        if (m_xml != null)
        {
            synchronized (m_xml)
            {
                ret = m_xml.Document2Binary(doc, SMLANLIBConfig.getXSDSpecFilePath(), false);
                // Errors are appended to the caller's buffer only when the conversion fails.
                if (ret == null) errorStr.append(m_xml.getErrorMessage() );
            }
        }
        return ret;
    }
    
}

/*
 * Resolves stylesheet hrefs to Source objects held in a map keyed by href, falling back to a
 * wrapped resolver and then to parsing the href as a local file. resolve checks the map first only
 * for hrefs with the server URN prefix. Any other href, or a prefixed one that isn't registered,
 * goes to the previous resolver. If that gives null, the href is loaded from disk and cached.
 * Documents can also be registered up front, as DOM trees or file paths, through the constructors
 * and addDocument.
 */
package com.hp.asd.mpmu.server.utils;

import com.hp.asd.mpmu.server.Server;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ServerURIResolver implements URIResolver
{
    URIResolver oldURIResolver = null;
    Map documents = null;
    public final static String uriPrefix = "urn:amsd.com:mpmu:server:";
    public ServerURIResolver()
    {
        documents = new HashMap();
    }
    public ServerURIResolver(URIResolver oldURIResolver)
    {
    	this();
        this.oldURIResolver =  oldURIResolver;
    }
    public ServerURIResolver(String href, Document doc)
    {
    	this();
        addDocument(href, doc);
    }
    public ServerURIResolver(String href, String docFilePath)
    {
    	this();
        addDocument(href, docFilePath);
    }
    public ServerURIResolver(URIResolver res, String href, Source s)
    {
    	this(res);
        addDocument(href, s);
    }
    public void setOldURIResolver(URIResolver oldURIResolver)
    {
        this.oldURIResolver = oldURIResolver;
    }
    private void addDocument(String href, Source s)
    {
        documents.put(href, s);
    }
    public void addDocument(String href, Document doc)
    {
        addDocument(href, new DOMSource(doc, href));
    }
    public void addDocument(String href, String docFilePath)
    {
        Document doc = loadDocument(docFilePath);
        // A missing, unreadable or unparsable file leaves nothing registered, so lookups for that
        // href still return null.
        if (doc != null)
            addDocument(href, doc);
    }
    private Document loadDocument(String docFilePath) 
    {
        Document doc = null;
        File file = new File(docFilePath);
        if (file.isFile() && file.canRead())
        {
            try
            {
                doc = Server.updateManager().documentBuilder().parse(file.getAbsolutePath());
            } catch (SAXException e)
            {
                // Parse and I/O errors are reported through Server.dumpException and swallowed, so
                // the caller just sees a null document.
                Server.dumpException(e, "ServerURIResolver.loadDocument");
            } catch (IOException e)
            {
                Server.dumpException(e, "ServerURIResolver.loadDocument");
            }
        }
        return doc;
    }
    private Source getSource(String href)
    {
        return documents.containsKey(href) ? (Source) documents.get(href) : null;
    }
    private Source getSource(String href, String docFilePath)
    {
        if (getSource(href) == null)
        	addDocument(href, docFilePath);
        return getSource(href);
    }
    public Source resolve(String href, String base) throws TransformerException
    {
        // Unprefixed hrefs skip the map here, but the file fallback below still looks in the map
        // first.
        Source s = href.startsWith(uriPrefix) ? getSource(href) : null;
        if ((s == null) && (oldURIResolver != null))
            s = oldURIResolver.resolve(href, base);
        // Last resort treats href itself as a file path; a successful load is cached under that
        // href, so later calls return the same Source.
        if (s == null)
            s = getSource(href, href);
        return s;
    }
}

/*
 * Saves a CDL that arrives in chunks over several responses into an entry of a file below the log
 * folder. storeResponse reads Length and EntityHandle from each good response, and a Length or
 * handle of "0" ends the command. Otherwise the first chunk opens a CDLFile entry, using the file
 * name, entry name and marketing model from the command XML, and each chunk is appended.
 * genBinaryCommand sends the last handle so the next request continues from it. getResponse
 * commits the entry on success, rolls it back otherwise, and returns a fixed GetCDLResponse
 * document.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;
import com.hp.asd.mpmu.server.smlanlib.xml.XPathDocument;
import com.hp.asd.mpmu.server.utils.CDLFile;
import com.hp.asd.mpmu.util.error.Assertion;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;

public class CDLCommand extends SimpleCommand
{
    private String m_entityHandle = null;

    private CDLFile.CDLEntry m_cdlEntry = null;

    /**
     * The defines document is loaded once for the class; the assertion fires if that file cannot
     * be read.
     */
    static private XPathDocument m_xPathDoc = new XPathDocument();
    static
    {
        Assertion.check(m_xPathDoc.createFromFile(SMLANLIBConfig.getXMLDefinesFilePath()),"M-Defines");
    }

    private CDLCommand(String cmdXMLString, Document cmdXMLDocument, Object key)
    {
        super(cmdXMLString, cmdXMLDocument, key);
    }

    public static SimpleCommand createCommand(String cmdXMLString,
            Document cmdXMLDocument, Object key)
    {
        return new CDLCommand(cmdXMLString, cmdXMLDocument, key);
    }

    public BinaryCommand genBinaryCommand()
    {
        // The handle is "0" before any response has supplied one.
        EntryGenerator.setEntityHandle(m_entityHandle == null ? "0" : m_entityHandle);
        return super.genBinaryCommand();
    }

    public Document getResponse()
    {
        Document doc = null;
        // Commits only when the status is good and the command has not fully timed out. A commit
        // IOException ends the command with that message and returns null.
        if (goodStatus() && !(isFullTimeOut()))
        {
            try
            {
                if (m_cdlEntry != null)
                    m_cdlEntry.commit();
            }
            catch (IOException e)
            {
                doneWithError(e.getMessage());
                return doc;
            }
            // The response is a fixed empty element. On conversion failure it is appended to the
            // error text of the event.
            String responseXML = "<GetCDLResponse></GetCDLResponse>";
            StringBuffer xmlStr = new StringBuffer();
            doc = smlan2libraryDoc(responseXML, xmlStr);
            if (doc == null)
            {
                xmlStr.append('\n');
                xmlStr.append(responseXML);
                EventLib.collectErrorEvent("response.invalid",
                        EventLib.createSource("smlanlib"),
                        getCurrentAction(), xmlStr);
            }
        }
        else
        {
            if (m_cdlEntry != null)
                m_cdlEntry.rollback();
        }

        // Cleared after commit or rollback so the entry is finished once.
        m_cdlEntry = null;
        return doc;
    }

    public boolean isCacheble()
    {
        return false;
    }

    public boolean goodStatus()
    {
        return super.goodStatus();
    }

    /**
     * Unlike the superclass path, this stores the code and status directly and decides completion
     * chunk by chunk.
     */
    public void storeResponse(String responseXML, String errorCode, String desc,
            Object transData)
    {
        m_responseCode = errorCode;
        m_responseStatus = desc;
        XMLTransformer xt = (XMLTransformer) transData;
        if (goodStatus() && responseXML != null)
        {
            String length = xt.getDecodedEntry("Length");
            // A length of "0" means no data is left, so the command finishes without touching the
            // entry.
            if ("0".equals(length))
            {
                m_cmdDone = true;
                return;
            }
            m_entityHandle = xt.getDecodedEntry("EntityHandle");
            // A missing or empty handle ends the command with a format error.
            if (m_entityHandle == null || m_entityHandle.length() <= 0)
            {
                doneWithError(SMLANLIBConfig.getResourceString("lib.cdl.illegal_format"));
            }
            else
            {
                if ("0".equals(m_entityHandle))
                    m_cmdDone = true;
                else
                {
                    m_responseStatus = null;
                    // The entry is opened only for the first data chunk; later chunks reuse it.
                    if (m_cdlEntry == null)
                    {
                        XPathDocument xpd = new XPathDocument();
                        if (xpd.createFromDocument(m_cmdXMLDocument))
                        {
                            CDLFile cdlFile = null;
                            // The prefix must be registered before the smll: paths below can
                            // match.
                            xpd.addNamespace("smll","http://schemas.amsd.com/mpmu/smlan/logical");
                            String fileName = xpd
                                    .getValueJaxen("/smll:SaveCDL/smll:Input/smll:FileName/@value");
                            // the file name must stay below the log folder
                            if (fileName != null && !isRelativeName(fileName))
                            {
                                doneWithError("Illegal FileName");
                                return;
                            }
                            try
                            {
                                // The checked relative name is mapped into the server's log path.
                                cdlFile = CDLFile.getFile(SMLANLIBConfig
                                        .getServerConfiguration().mapLogPath(
                                                fileName));
                            }
                            catch (IOException ex1)
                            {
                                doneWithError(ex1.getMessage());
                                return;
                            }
                            String MmStr = xpd.getValueJaxen("/smll:SaveCDL/smll:Input/smll:MarketingModel/@value");
                            // a quote would break out of the XPath string literal below
                            if (MmStr != null && MmStr.indexOf('\'') >= 0)
                            {
                                doneWithError("Illegal MarketingModel");
                                return;
                            }
                            String LangStr;
                            int Mm;
                            // Locked because all instances share m_xPathDoc.
                            synchronized (m_xPathDoc)
                            { // m_xPathDoc is shared by all instances
                                try
                                {
                                    // A missing or non-numeric number for the model makes parseInt
                                    // throw, and that is reported as an illegal model.
                                    Mm = Integer.parseInt(m_xPathDoc.getValueJaxen("/Defs/DataType/Define[" +
                                                                       "@id=string('"+MmStr+"')]/@number"));
                                }
                                catch (NumberFormatException nfe)
                                {
                                    doneWithError("Illegal MarketingModel");
                                    return;
                                }
                                LangStr = m_xPathDoc.getValueJaxen("/Defs/DataType/Define[" +
                                                                   "@id=string('"+MmStr+"')]/@text");
                                if (LangStr == null || LangStr.length() == 0)
                                {
                                    doneWithError("Illegal MarketingModel");
                                    return;
                                }
                            }
                            m_cdlEntry = cdlFile.createEntry(xpd
                                    .getValueJaxen("/smll:SaveCDL/smll:Input/smll:EntryName/@value"),
                                    Mm, LangStr);
                        }
                        else
                        {
                            doneWithError(SMLANLIBConfig.getResourceString("lib.internal.error"));
                            return;
                        }
                    }
                    // Appends the decoded chunk, then restarts the timeout for the next chunk.
                    m_cdlEntry.addDataChunk(xt.getBinaryDecodedEntry("Data"));
                    initTimeOut();
                }
            }
        }
        else
            m_cmdDone = true;
    }

    /**
     * Always refuses binary data, returning false.
     */
    public boolean putBinaryData(BinaryData binaryResponse)
    {
        return false;
    }

    /**
     * Rejects absolute names, names starting with a slash or a backslash, and any ".." segment
     * split on either separator. For example, "cdl/a.bin" passes and "cdl/../x" fails.
     */
    private static boolean isRelativeName(String name)
    {
        if (new File(name).isAbsolute() || name.startsWith("/") || name.startsWith("\\"))
            return false;
        String[] parts = name.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++)
        {
            if ("..".equals(parts[i]))
                return false;
        }
        return true;
    }
}

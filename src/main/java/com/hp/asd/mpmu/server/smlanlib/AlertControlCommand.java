/*
 * SimpleCommand for alert subscriptions that also accepts the B00D status, which
 * isAlreadySubcribed treats as already subscribed. storeResponse stores the response through the
 * superclass, then keeps the SID decoded by the transformer for a good or B00D status. getResponse
 * converts the next queued response XML to a library document for those same statuses. Its results
 * are never cached.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;

import org.w3c.dom.Document;

class AlertControlCommand extends SimpleCommand
{
    private String m_SID;

    private AlertControlCommand(String cmdXMLString, Document cmdXMLDocument,
            Object key)
    {
        super(cmdXMLString, cmdXMLDocument, key);
    }

    public static SimpleCommand createCommand(String cmdXMLString,
            Document cmdXMLDocument, Object key)
    {
        return new AlertControlCommand(cmdXMLString, cmdXMLDocument, key);
    }

    /**
     * The superclass runs first so the status checks see this response. m_SID is reset, so any
     * other status leaves it null.
     */
    public void storeResponse(String responseXML, String errorCode, String desc,
            Object transData)
    {

        super.storeResponse(responseXML, errorCode, desc, transData);
        m_SID = null;
        if (isAlreadySubcribed() || goodStatus())
        {
            m_SID = ((XMLTransformer) transData).getDecodedEntry("SID");
        }
    }

    public boolean isCacheble()
    {
        return false;
    }

    public boolean isAlreadySubcribed()
    {
        return "B00D".equals(m_responseStatus);
    }

    public String getSID()
    {
        return m_SID;
    }

    public Document getResponse()
    {

        Document doc = null;

        // Any other status returns null and leaves the response queue untouched.
        if (isAlreadySubcribed() || goodStatus())
        {
            long ct = System.currentTimeMillis();
            String responseXML = (String) m_responseXMLQueue.dequeue();
            StringBuffer xmlStr = new StringBuffer();
            doc = smlan2libraryDoc(responseXML, xmlStr);
            if (doc == null)
                EventLib.collectErrorEvent("response.invalid",
                        EventLib.createSource("smlanlib"),
                        getCurrentAction(), xmlStr);
            // Slot 1 of m_logicalTime accumulates the time spent converting responses.
            m_logicalTime[1] += System.currentTimeMillis() - ct;
        }
        return doc;
    }
}

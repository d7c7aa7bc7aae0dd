package com.hp.asd.mpmu.server;

import org.apache.soap.rpc.SOAPContext;
import org.w3c.dom.Element;

/**
 * AdminInternalApi
 *
 * This is the Marvel Server's internal API interface into the external
 * administrative API provided via SOAP.
 */

public interface AdminInternalApi {
    /**
     * Returns false when the credentials are rejected; the overload below logs on with an existing
     * session id instead.
     */
    public boolean   Logon(org.apache.soap.rpc.SOAPContext ctx, String userId, String password);
    public boolean   Logon(org.apache.soap.rpc.SOAPContext ctx, String sessionId);
    public void      Logoff();
    public boolean   IsLoggedOn();
    /**
     * Returns the root element of the stored document.
     */
    public Element   GetMarvelConfigurations();
    public Element   GetMarvelTemplates();
    public void      SetMarvelConfigurations(Element configurations);
    public void      SetMarvelTemplates(Element templates);
}

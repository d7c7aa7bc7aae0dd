/*
 * Turns request events into per-id result handling. Each callback strips the "_" suffix from the
 * request id and passes it through Ununiqize. It then either completes the request at once or
 * keeps the result until requestCompletelyProcessed. The storage and completion hooks are empty
 * protected methods here, so storing and delivering results is left to subclass overrides.
 */
package com.hp.asd.mpmu.server;

import org.w3c.dom.Element;

public class RequestListenerImpl implements RequestListener {
    private UpdateListener updateListener;
    private static final String enumerationDelimiter = "_";
    
    private String Unenumerate(String id) {
        Server.log("Session", "Session.Unenumerate w/ id='" + id + "'");
        // Cuts at the first "_", so "req_3" becomes "req" and "a_b_c" becomes "a"; null and ids
        // without "_" pass unchanged.
        if (id != null && id.indexOf(enumerationDelimiter) != -1)
            id = id.substring(0, id.indexOf(enumerationDelimiter));
        Server.log("Session", "Session.Unenumerate after id='" + id + "'");
        return id;
    }
    
    public RequestListenerImpl(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }
    
    protected String Uniqize(String id) {
        return null;
    }
    
    /**
     * Returns null here, so requestFinished does nothing and the lookups below use a null id
     * unless a subclass overrides this.
     */
    protected String Ununiqize(String id) {
        return null;
    }
    
    protected void addRequestResult(String id, Element result) {
    }
    
    protected void removeRequestResult(String id) {
    }
    
    protected boolean isRequestResultExist(String id) {
        return false;
    }
    
    protected Element getRequestResult(String id) {
        return null;
    }
    
    protected void completeRequest(String id, Element result) {
    }
    
    public void requestFinished(RequestEvent evt, String listener) {
        String requestId = ((RequestInfo) evt.getSource()).getRequestId();
        String id = Ununiqize(Unenumerate(requestId));
        if (id != null) {
            ServerAction action = ((RequestInfo) evt.getSource()).getServerAction();
            // Completes at once when there is no listener, when the marvel has no such registered
            // listener ("explicit" is looked up by the request id), or when the action failed;
            // otherwise keeps the result.
            if (listener == null ||
                !Server.updateManager().isListenerExist(action.getAction().getMarvelId(),
                        "explicit".equals(listener)?requestId:listener, updateListener) ||
                    !action.getAction().isResultSuccess())
                completeRequest(id, evt.result());
            else
                addRequestResult(id, evt.result());
        }
    }
    
    public boolean isFinishUpdateBatchRequested(RequestEvent evt) {
        String requestId = ((RequestInfo) evt.getSource()).getRequestId();
        String id = Ununiqize(Unenumerate(requestId));
        return isRequestResultExist(id);
    }
    
    public void requestCompletelyProcessed(RequestEvent evt) {
        String requestId = ((RequestInfo) evt.getSource()).getRequestId();
        String id = Ununiqize(Unenumerate(requestId));
        // Delivers a kept result once, then removes it so a repeat call finds nothing.
        if (isRequestResultExist(id)) {
            completeRequest(id, getRequestResult(id));
            removeRequestResult(id);
        }
    }
    
    // always reports the request as finished
    public boolean isRequestFinished(RequestEvent evt) {
        return true;
    }
    
    public String getRequestId(String id) {
        return id;
    }
}

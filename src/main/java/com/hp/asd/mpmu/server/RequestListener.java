/*
 * Callbacks fired as a request finishes and completes, plus hooks for update batching and mapping
 * request ids.
 */
package com.hp.asd.mpmu.server;

import java.util.EventListener;

public interface RequestListener extends EventListener {

    public void requestFinished(RequestEvent evt, String listener);
    
    public boolean isFinishUpdateBatchRequested(RequestEvent evt);
    
    public void requestCompletelyProcessed(RequestEvent evt);
    
    public boolean isRequestFinished(RequestEvent evt);
    
    String getRequestId(String id);
}

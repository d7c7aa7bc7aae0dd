/*
 * Exposes a request's listener, id and action to listener code.
 */
package com.hp.asd.mpmu.server;

public interface RequestInfo {
    RequestListener getRequestListener();
    String getRequestId();
    ServerAction getServerAction();
}

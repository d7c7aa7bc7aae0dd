/*
 * Carries a finished request's result element, along with the request source, to request
 * listeners.
 */
package com.hp.asd.mpmu.server;

import java.util.EventObject;

import org.w3c.dom.Element;

public class RequestEvent extends EventObject {
    Element result;

    public RequestEvent(Object source, Element result) {
        super(source);
        this.result = result;
    }
    
    Element result() {
        return result;
    }
}

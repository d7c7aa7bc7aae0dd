package com.hp.asd.mpmu.server.common;

/**
 * This is to be implement, if easier to manage identity object, internally used
 */
public interface SeparateIdentity
{
    /**
     * return the object that identify uniquely the object to be stored in this queue
     */
    public Object getIdentityObject();
}

package com.hp.asd.mpmu.server.common;

/**
 * This is to be implement, if easier to manage identity object, internally used
 */
public interface SeparateObject
{
    /**
     * return the real object that this identity object stands for
     */
    public Object getObjectFromIdentity();
}

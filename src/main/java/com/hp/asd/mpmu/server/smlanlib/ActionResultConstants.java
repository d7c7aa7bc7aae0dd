/*
 * String result codes that go into the error attribute of Result elements. ActionWaiterService
 * writes LIB_INTERNAL when it rejects an action.
 */
package com.hp.asd.mpmu.server.smlanlib;

public class ActionResultConstants
{
    public final static String OK = "0";

    public final static String TIMEOUT = "1";

    public final static String SMLAN = "2";

    public final static String LIB_INTERNAL = "3";

    public final static String OK_MIX = "10";

    public final static String LIB_INTERNAL_MIX = "12";

    public final static String LIB_CANTRESOLVE_MARVEL = "15";

}

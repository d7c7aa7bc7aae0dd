package com.hp.asd.mpmu.util;

/**
 * The version of the server.
 */
public class Version {

    private static final String VERSION = "1.0";

    private Version() {
    }

    /**
     * The version number alone, e.g. "1.0".
     */
    public static String version() {
        return VERSION;
    }

    /**
     * One line naming the server and its version.
     */
    public static String about() {
        return "MPMU server " + VERSION;
    }
}

package com.hp.asd.mpmu.util.error;

/**
 * Checks an internal assertion.
 */
public class Assertion {

    private Assertion() {
    }

    /**
     * Throws a RuntimeException carrying the message when the condition is false.
     * The message states what was expected.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException("Assertion failed: " + message);
        }
    }
}

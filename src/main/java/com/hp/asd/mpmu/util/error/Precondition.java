package com.hp.asd.mpmu.util.error;

/**
 * Checks a method's precondition.
 */
public class Precondition {

    private Precondition() {
    }

    /**
     * Throws a RuntimeException carrying the message when the condition is false.
     * The message states what was expected.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException("Precondition failed: " + message);
        }
    }
}

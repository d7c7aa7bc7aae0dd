package com.hp.asd.mpmu.util.error;

/**
 * Checks a method's postcondition.
 */
public class Postcondition {

    private Postcondition() {
    }

    /**
     * Throws a RuntimeException carrying the message when the condition is false.
     * The message states what was expected.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException("Postcondition failed: " + message);
        }
    }
}

package com.hp.asd.mpmu.update.processor;

/**
 * One update directive bound to the document it changes.
 */
public interface UpdateProcessor {

    /**
     * Applies the directive to the document. The caller holds the document's lock.
     */
    void process();
}

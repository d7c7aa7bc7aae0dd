package com.hp.asd.mpmu.update.processor;

import org.w3c.dom.Element;

/**
 * Chooses the processor for an update directive.
 */
public interface UpdateProcessorFactory {

    /**
     * @param update
     *            update directive
     * @return processor of the directive, or null for an unknown directive
     */
    UpdateProcessor getAppropriateProcessor(Element update);
}

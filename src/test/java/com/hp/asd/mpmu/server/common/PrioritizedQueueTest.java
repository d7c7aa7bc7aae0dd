/*
 * Checks that an ActionList keeps an action completed twice: isExist stays true until the action
 * is taken from the actionCompleted queue, and turns false once it has been.
 */
package com.hp.asd.mpmu.server.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;

public class PrioritizedQueueTest {

    @Test
    public void actionCompletedTwiceStaysTrackedUntilTaken() {
        ActionList list = new ActionList();
        Action action = new Action() {
            public Element getActionXml() { return null; }
            public boolean isVip() { return false; }
        };
        list.add(action);
        assertSame(action, list.actionAdded().remove());
        // The second complete on the same action must not drop it, since the assertions below
        // still find it and take it once.
        list.complete(action);
        list.complete(action);
        assertTrue(list.isExist(action));
        assertSame(action, list.actionCompleted().remove());
        assertFalse(list.isExist(action));
    }
}

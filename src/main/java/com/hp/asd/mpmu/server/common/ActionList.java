/*
 * Tracks each action from entering the input queue until it is dequeued from the output queue,
 * with the two queues' listeners keeping one shared set of keys in step. Callers queue work with
 * add and finish it with complete; each call wakes threads waiting on that queue's monitor.
 * Anything in the set but in neither queue is counted as in progress.
 */
package com.hp.asd.mpmu.server.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ActionList {
    private Set alActions = Collections.synchronizedSet(new HashSet());
    /**
     * Adding to the input queue records the action in the set, and a merge into an already queued
     * entry drops the merged one.
     */
    private PrioritizedQueue actionAdded = new PrioritizedQueue(new QueueListener() {
        // QueueListener
        public void entryAdded(Object entry) {
            add(entry);
        }

        public void entryRemoved(Object entry) {
        }

        public void entryMerged(Object entry) {
            remove(entry);
        }
    });
    /**
     * Only dequeuing from the output queue removes an action from the set, so it stays tracked
     * while being processed.
     */
    private PrioritizedQueue actionCompleted = new PrioritizedQueue(new QueueListener() {
        // QueueListener
        public void entryAdded(Object entry) {
        }

        public void entryRemoved(Object entry) {
            remove(entry);
        }

        public void entryMerged(Object entry) {
        }
    });

    private Object getKeyObject(Object action) {
        return action;
    }
    
    private void add(Object action) {
        Object keyObject = getKeyObject(action);
        synchronized (alActions) {
            if (alActions.contains(keyObject)) {
                throw new IllegalArgumentException("ActionList does not contain this action '" + action.toString() + "'");
            }
            alActions.add(keyObject);
        }
    }

    private void remove(Object action) {
        Object keyObject = getKeyObject(action);
        synchronized (alActions) {
            if (!alActions.contains(keyObject)) {
                throw new IllegalArgumentException("ActionList does not contain this action '" + action.toString() + "'");
            }
            alActions.remove(keyObject);
        }
    }
    public synchronized boolean isExist(Object action) {
        return alActions.contains(getKeyObject(action));
    }

    public EventsQueue actionAdded() {
        return actionAdded;
    }

    public EventsQueue actionCompleted() {
        return actionCompleted;
    }

    public synchronized void add(Action action) {
        synchronized (actionAdded) {
            // VIP actions go to the highest priority, all others to the lowest.
            actionAdded.add(action, action.isVip());
            actionAdded.notifyAll();
        }
    }

    public synchronized void complete(Action action) {
        synchronized (actionCompleted) {
            actionCompleted.add(action, action.isVip());
            actionCompleted.notifyAll();
        }
    }

    /**
     * The cast selects the private set removal instead of calling this method again.
     */
    public synchronized void remove(Action action)
    {
        remove((Object) action);
    }

    public int size()
    {
        return alActions.size();
    }
    
    public String toString() {
        int iSize1 = actionAdded.size();
        int iSize2 = actionCompleted.size();
        // For example, 2 queued, 1 completed and 5 tracked gives 2/1/2.
        return iSize1+"/"+iSize2+"/"+(alActions.size() - iSize1 - iSize2)+" (Input/Output/In progress)";
    }
}

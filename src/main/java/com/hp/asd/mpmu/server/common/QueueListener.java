package com.hp.asd.mpmu.server.common;

/**
 * Queues call these while holding their own lock, on the thread that added or removed the entry.
 */
public interface QueueListener
{
    public void entryAdded(Object entry);
    /**
     * will remove by a dequeue
     */
    public void entryRemoved(Object entry);
    /**
     * will remove from a dequeue to be merged to another one present in the queue
     */
    public void entryMerged(Object entry);
}

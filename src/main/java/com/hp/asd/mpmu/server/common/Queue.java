/*
 * First-in first-out queue of objects that reports each add and removal to at most one listener.
 * New entries go to the head of a linked list and removal takes the tail, so the oldest entry
 * comes out first.
 */
package com.hp.asd.mpmu.server.common;

import com.hp.asd.mpmu.util.error.Precondition;

import java.util.LinkedList;

/**
 * Basic Fifo queue
 */
public class Queue implements EventsQueue
{
    private LinkedList  queue = new LinkedList();
    QueueListener queueListener;
    
    public Queue()
    {
    }
    
    public Queue(QueueListener listener)
    {
        this();
        addQueueListener(listener);
    }
    
    private void addQueueListener(QueueListener listener)
    {
        // A second listener is rejected through the precondition check.
        Precondition.check(queueListener == null, "One QueueListener only");
        this.queueListener = listener;
    }
    
    public synchronized void add(Object object)
    {
        // Example: adding A then B leaves [B, A], and remove then takes A from the tail.
        queue.addFirst(object);
        RaiseEntryAdded(object);
    }
    /**
     * removes the oldest entry; throws if the queue is empty
     */
    public synchronized Object remove() {
        Object resultObject = null;
        if (queue.isEmpty() == false)
        {
            resultObject = queue.removeLast();
            RaiseEntryRemoved(resultObject);
            return resultObject;
        }
        // Waiter checks isOccur before calling remove, because an empty queue throws instead of
        // returning null.
        throw new IllegalStateException("Queue is empty.");
    }
    
    private void RaiseEntryAdded(Object object)
    {
        if (queueListener != null)
        {
            queueListener.entryAdded(object);
        }
    }
    private void RaiseEntryRemoved(Object object)
    {
        if (queueListener != null)
        {
            queueListener.entryRemoved(object);
        }
    }
  
    public boolean isOccur() {
        return size() != 0;  
    }
    
    protected int size()
    {
        return queue.size();
    }
    
    public String toString()
    {
        return "Queue w/ "+size()+" entry(s).";
    }
}

/*
 * Holds alerts in a plain FIFO queue whose listener ignores every event; add queues an alert and
 * wakes any thread waiting on the queue, which a consumer drains through alertRetrived.
 */
package com.hp.asd.mpmu.server.common;

/**
 * This is to hold alerts
 */
public class AlertList
{
    private Queue         alerts   = new Queue(new QueueListener()
    {
        // QueueListener
        public void entryAdded(Object entry)
        {
        }

        public void entryRemoved(Object entry)
        {
        }

        public void entryMerged(Object entry)
        {
        }
    });
    

    public EventsQueue alertRetrived()
    {
        return alerts;
    }

    public synchronized void add(Alert object)
    {
        synchronized (alerts)
        {
            alerts.add(object);
            // Wakes waiters blocked on this queue's monitor.
            alerts.notifyAll();
        }
    }

    public int size()
    {
        return alerts.size();
    }
    
    public String toString()
    {
        return ""+alerts.size();
    }
}

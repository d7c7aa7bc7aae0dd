package com.hp.asd.mpmu.server.common;

import com.hp.asd.mpmu.util.error.Precondition;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Priorities run from 0 to 3. remove takes from the highest non-empty level, first in first out
 * within a level. Re-adding an entry that is already queued never duplicates it. The entry can
 * move up in priority but never down.
 */
public class PrioritizedQueue implements EventsQueue
{
    public static final int minPriority = 0;
    public static final int maxPriority = 3;

    // entry, its priority info
    private Map entries = new HashMap();
    /**
     * Indexed by priority, so index 3 is served first.
     */
    private LinkedList[] prioritizedQueues = new LinkedList[maxPriority + 1];
    QueueListener queueListener;

    public PrioritizedQueue()
    {
        for (int i = 0; i < prioritizedQueues.length; i++)
        {
            prioritizedQueues[i] = new LinkedList();
        }
    }

    public PrioritizedQueue(QueueListener listener)
    {
        this();
        addQueueListener(listener);
    }

    private void addQueueListener(QueueListener listener)
    {
        Precondition.check(queueListener == null, "One QueueListener only");
        this.queueListener = listener;
    }

    public synchronized void add(Object entry)
    {
        add(entry, minPriority);
    }

    public synchronized void add(Object entry, boolean isVip)
    {
        if (isVip)
        {
            add(entry, maxPriority);
        }
        else
        {
            add(entry);
        }
    }

    public synchronized void add(Object entry, int newPriority)
    {
        Precondition.check(minPriority <= newPriority && newPriority <= maxPriority, "priority in range [" + minPriority + " : " + maxPriority + "]");

        // just making sure we compare correctly objects
        Object keyObject = entry;
        // The identity object is what gets stored and compared. remove hands back the real object
        // only if that identity implements SeparateObject.
        if (entry instanceof SeparateIdentity)
        {
            keyObject = ((SeparateIdentity) entry).getIdentityObject();
        }

        if (entries.containsKey(keyObject))
        {
            // already added
            EntryInfo info = (EntryInfo) entries.get(keyObject);
            int priority = info.getPriority();
            // indexOf relies on equals against the stored key, which the entries map guarantees is
            // present at this priority.
            ListIterator lit = prioritizedQueues[priority].listIterator(prioritizedQueues[priority].indexOf(keyObject));
            Object object = lit.next();
            Object objectToNotify = object;
            if (object instanceof SeparateObject)
            {
                // we have to get the real object back
                SeparateObject sp = (SeparateObject) object;
                objectToNotify = sp.getObjectFromIdentity();
            }
            // Merging is decided by the new key, against the stored one. The listener is told
            // about the real object.
            if (keyObject instanceof Mergeable)
            {
                Mergeable entryMergeable = (Mergeable) keyObject;
                if (entryMergeable.isMergableInto(object))
                {
                    entryMergeable.mergeInto(object);
                    RaiseEntryMerged(objectToNotify);
                }
            }
            // replace by new priority
            if (newPriority > priority)
            {
                lit.previous();
                lit.remove();
                info.setPriority(newPriority);
                prioritizedQueues[newPriority].addLast(keyObject);
            }
            else
            {
                lit.previous();
                lit.set(keyObject);
            }
            // When another object replaces the old entry, the listener sees the old one removed and
            // then the new one added, even though the size does not change. An entry equal to the
            // new one is still queued, so it is not reported removed.
            if (!objectToNotify.equals(entry))
            {
                RaiseEntryRemoved(objectToNotify);
            }
        }
        else
        {
            // just add it
            prioritizedQueues[newPriority].addLast(keyObject);
            // The map records each entry's current level, so a re-add finds its list without
            // scanning every level.
            entries.put(keyObject, new EntryInfo(newPriority));
        }
        RaiseEntryAdded(entry);
    }

    /**
     * removes the first entry of the highest non-empty priority; throws if the queue is empty
     */
    public synchronized Object remove()
    {
        Object resultObject = null;
        for (int i = prioritizedQueues.length - 1; i >= 0; i--)
        {
            if (prioritizedQueues[i].size() != 0)
            {
                resultObject = prioritizedQueues[i].removeFirst();
                // Removed by the stored key, before unwrapping, because that key is what the map
                // holds.
                entries.remove(resultObject);
                if (resultObject instanceof SeparateObject)
                {
                    // we have to get the real object back
                    SeparateObject sp = (SeparateObject) resultObject;
                    resultObject = sp.getObjectFromIdentity();
                }
                RaiseEntryRemoved(resultObject);
                return resultObject;
            }
        }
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

    private void RaiseEntryMerged(Object object)
    {
        if (queueListener != null)
        {
            queueListener.entryMerged(object);
        }
    }

    public boolean isOccur()
    {
        return size() != 0;
    }

    /**
     * Counts distinct entries, never duplicates.
     */
    protected int size()
    {
        return entries.size();
    }

    public String toString()
    {
        return "Queue w/ " + size() + " entry(s).";
    }
    
    /**
     * this class is for lookup. It holds the current priority of an entry.
     */
    private class EntryInfo
    {
        private int priority;

        public EntryInfo(int priority)
        {
            this.priority = priority;
        }

        public int getPriority()
        {
            return priority;
        }

        public void setPriority(int priority)
        {
            this.priority = priority;
        }
    }
}

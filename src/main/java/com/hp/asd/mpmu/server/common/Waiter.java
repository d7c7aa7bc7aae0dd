/*
 * Consumer loop: waits on the queue's monitor, then passes each queued event to the notifee until
 * done is set.
 */
package com.hp.asd.mpmu.server.common;

public final class Waiter
{
    private EventsQueue queue;
    private Notifiable notifee;
    public volatile boolean done;

    public Waiter(EventsQueue queue, Notifiable notifee)
    {
        this.queue = queue;
        this.notifee = notifee;
        this.done = false;
    }
    
    public void waitForEvent() throws InterruptedException {
        while(!done) {
            synchronized (queue) {
                // The one-second timeout rechecks done and the queue even without a notifyAll.
                queue.wait(1000);
            }
            while(queue.isOccur() ) {
                notifee.onEvent(queue.remove());
            }
        }
    }
}

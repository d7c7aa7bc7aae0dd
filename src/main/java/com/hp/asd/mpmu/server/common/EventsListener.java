package com.hp.asd.mpmu.server.common;

import com.hp.asd.mpmu.server.Server;

/**
 * This is a class to be use a thread that will listen to events once run is called.
 * It will then wait until there is ont to process.
 */
public abstract class EventsListener implements Runnable, Notifiable {
	public Waiter waiter;
	/**
	 * The waiter feeds every event removed from this queue to onEvent, one at a time, on the
	 * thread that calls run.
	 */
	public EventsListener(EventsQueue queueOfEventsToHandle) {
	    waiter = new Waiter(queueOfEventsToHandle, this);
	}
	/**
	 * Returns when waiter.done is set, on interrupt, or after any exception from onEvent. Events
	 * still queued stay there.
	 */
	public void run()
	{
	    try
	    {
	        waiter.waitForEvent();
	    }
	    catch (InterruptedException iexp)
	    {
	        Server.trace("Thread '"+Thread.currentThread().getName()+"' has been interrupted");
	    }
	    catch(Throwable exp)
	    {
	        Server.dumpException(exp, "RequestManager.Listener.run");
	    }
	}
	public abstract void onEvent(Object event);
}

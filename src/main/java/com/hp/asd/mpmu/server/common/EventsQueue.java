/*
 * Queue contract polled by Waiter: check isOccur, then remove.
 */
package com.hp.asd.mpmu.server.common;

public interface EventsQueue {
	public void add(Object object);
	public Object remove();
	public boolean isOccur();
}

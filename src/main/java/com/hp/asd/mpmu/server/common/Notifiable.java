package com.hp.asd.mpmu.server.common;

/**
 * Waiter calls this once for each dequeued event.
 */
public interface Notifiable {
	/**
	 * will notify that something hapened to the object
	 * @param event an object representating an event
	 */
	public void onEvent(Object event);
}

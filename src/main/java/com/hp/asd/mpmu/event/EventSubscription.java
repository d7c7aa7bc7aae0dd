package com.hp.asd.mpmu.event;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A subscription to the collected events; its logger writes them in a thread of its own, so
 * collecting never waits for the file.
 */
public final class EventSubscription {

	private final EventCollector m_collector;
	private final BlockingQueue m_queue = new LinkedBlockingQueue();
	private EventLogger m_logger = null;

	EventSubscription(EventCollector collector) {
		m_collector = collector;
	}

	/**
	 * Starts a daemon thread that writes every event from now on, that the logger accepts, with
	 * the logger. A second call does nothing.
	 */
	public synchronized void startListeningInSeparateThread(final EventLogger logger) {
		if (m_logger != null || logger == null)
			return;
		m_logger = logger;
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						logger.write((String) m_queue.take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "EventLogger");
		t.setDaemon(true);
		t.start();
		m_collector.add(this);
	}

	/**
	 * Queues the event's text if the logger accepts the event; called in the collecting thread.
	 */
	void deliver(Event event) {
		if (m_logger.accepts(event))
			m_queue.add(event.toXml());
	}
}

package com.hp.asd.mpmu.event;

/**
 * The process-wide event hub: events collected by its collector go to every subscription that
 * listens.
 */
public final class EventManager {

	private static final EventManager m_instance = new EventManager();

	private final EventCollector m_collector = new EventCollector();

	private EventManager() {
	}

	public static EventManager getEventManagerInstance() {
		return m_instance;
	}

	public EventCollector getEventCollector() {
		return m_collector;
	}

	/**
	 * @return a new subscription; it gets events once it listens.
	 */
	public EventSubscription getNewEventSubscription() {
		return new EventSubscription(m_collector);
	}
}

package com.hp.asd.mpmu.event;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes events and hands them to the listening subscriptions.
 */
public final class EventCollector {

	private final List m_subscriptions = new CopyOnWriteArrayList();

	EventCollector() {
	}

	/**
	 * Hands the event to every listening subscription. Each one takes the event's state at this
	 * moment, so later changes of the event or its data items do not show.
	 */
	public void collect(Event event) {
		if (event == null)
			return;
		for (Iterator i = m_subscriptions.iterator(); i.hasNext();)
			((EventSubscription) i.next()).deliver(event);
	}

	void add(EventSubscription subscription) {
		m_subscriptions.add(subscription);
	}
}

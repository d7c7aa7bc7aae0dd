package com.hp.asd.mpmu.server.common;

import org.w3c.dom.Element;

/**
 * An action is everything we wish to do in the service.
 * It has to implement at least hashCode (and equals).
 */
public interface Action {
	/**
	 * @return the xml representation of this action
	 */
	public Element getActionXml();
	/**
	 * True queues the action at the highest priority, ahead of ordinary actions.
	 */
	public boolean isVip();
}

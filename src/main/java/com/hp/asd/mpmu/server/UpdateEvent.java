package com.hp.asd.mpmu.server;

import java.util.EventObject;

import org.w3c.dom.Element;

/* It's an update event*/
public class UpdateEvent extends EventObject {	
	private Element update;

	public UpdateEvent(Object source, Element update) {
		super(source);
		// May be null; the Storage listener rejects null through a precondition.
		this.update = update;
	}

	/**
	 * Returns an Element representing an Update
	 */
	public Element update() {
		return this.update;
	}
	
}

package com.hp.asd.mpmu.server.common;

/**
 * The mergable is to use to add entries, to merge similar ones together into ones. For example performing N time the same action is useless. We can merge all together into one to do only once this action.
 */
public interface Mergeable {
	/**
	 * Called on the new entry, with the entry already queued as argument. mergeInto must update
	 * that queued entry.
	 */
	public boolean isMergableInto(Object object);
	public void mergeInto(Object object);
}

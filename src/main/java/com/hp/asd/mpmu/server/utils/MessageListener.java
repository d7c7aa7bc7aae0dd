/*
 * Callback interface: implementers receive each message string and answer with booleans.
 */
package com.hp.asd.mpmu.server.utils;

public interface MessageListener {

	public boolean messageArrived(String msg);

	public boolean isTransformIntoProceeding();
	
}

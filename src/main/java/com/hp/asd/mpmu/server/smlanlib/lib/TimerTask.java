/*
 * Timer task base that keeps its given argument array for subclasses' run().
 */
package com.hp.asd.mpmu.server.smlanlib.lib;

public abstract class TimerTask extends java.util.TimerTask {

	protected Object[] m_cmdline = null;
	
	protected TimerTask(Object[] cmdline) {
		m_cmdline = cmdline;
	}
	
	public abstract void run();
}

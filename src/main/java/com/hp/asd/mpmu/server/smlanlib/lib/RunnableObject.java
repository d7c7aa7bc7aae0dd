/*
 * Runs a subclass's run() on its own daemon thread and stops it cooperatively: stop() raises a
 * volatile flag and joins, so run() must poll the flag, for example through standIdle(), or stop()
 * waits until run() returns on its own.
 */
package com.hp.asd.mpmu.server.smlanlib.lib;

import com.hp.asd.mpmu.util.error.Precondition;

public abstract class RunnableObject implements Runnable {
	
	private Thread m_Thread = null;
	private String m_processName = getClass().getName();
	protected volatile boolean m_stopThreadFlag = false;
	
	public String getProcessName() {
		return m_processName;
	}
	
	public void setProcessName(String name) {
		Precondition.check(name != null, "Non-null processName");
		m_processName = name;
	}
	
	public boolean isAlive() {
		return m_Thread!=null && m_Thread.isAlive();
	}
	
	public abstract void run();
	
	public boolean start() {
		m_Thread = new Thread(this);
		m_Thread.setDaemon(true);
		m_Thread.start();
		return m_Thread.isAlive();
	}
	
	public boolean start(double priority) {
		m_Thread = new Thread(this);
		// Positive priorities scale over 5..10, others over 5..9; for example 0.5 gives
		// 5+(int)(5*0.5)=7 and -1 gives 1.
		int min = 5, max = 5 + (priority > 0 ? 5 : 4);
		m_Thread.setPriority(min + (int) ((max - min) * priority));
		m_Thread.setDaemon(true);
		m_Thread.start();
		return m_Thread.isAlive();
	}
	public boolean stop() {
		if (isAlive()) {
			m_stopThreadFlag = true;
			try {
				m_Thread.join();
				return true;
			} catch (InterruptedException i) { return false; }
		}
		return false;
	}

	/**
	 * Returns true when interrupted or when a stop was requested, so a loop can end on it.
	 */
	protected boolean standIdle(long millisec) {
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException i) {
			return true;
		}
		return m_stopThreadFlag;
	}
	
	protected boolean checkThread() {
		if (m_Thread != null && m_Thread.isAlive()) {
			return (Thread.currentThread() == m_Thread);
		}
		return false;
	}
}

package com.hp.asd.mpmu.server.telnet;

import com.hp.asd.mpmu.server.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Relay server: accepts TCP connections from clients (usually telnet)
 * and hands each one over to a RelayConnection.
 */

public class Relay implements Runnable {
	
	private static final int		  RELAY_PORT = 711;
	private static volatile Thread m_relayServer = null;
	
	protected static final int	  CMFD_DEFAULT_PORT = 6500;
	protected static final String CMFD_DEFAULT_ADDRESS = "127.0.0.1";
	
	private Relay() {
		// bypass instance creation to prevent misuse
	}
	
	/**
	 * main loop: loop for the main relay server single thread 
	 * responsible of managing client connections.
	 * the thread ends when 'stop' is called.
	 */
	public void run()
	{
		// only the running relay server thread executes the loop
		if ((null != m_relayServer) && m_relayServer.isAlive()) {
			// Any thread other than the one start created returns at once, so calling run directly
			// does nothing.
			if (Thread.currentThread() != m_relayServer)
				return;
		
			// create the server socket
			ServerSocket	listener = null;
			try {
				listener = new ServerSocket(RELAY_PORT);
			} catch (IOException ex) {
				System.err.println(ex.getMessage());
				// If the port cannot be bound the thread ends. m_relayServer still holds the dead
				// thread, and start can then run again.
				return;
			}
			
			// relay loop: loop until shutdown request
			while (true) {
				try {
					final Socket	io = listener.accept();
					
					// check if stopping (or replaced by a later start): the dummy connection made
					// by stop is closed, not handed to RelayConnection
					if (Thread.currentThread() != m_relayServer) {
						io.close();
						break;
					}
					RelayConnection.accept(io);
				} catch (IOException ex) {
					// Accept errors are logged and the loop keeps listening.
					Server.log("Relay: " + ex.getMessage());
				}
			}
			// free the port for a later start
			try {
				listener.close();
			} catch (IOException ex) {
				Server.log("Relay: " + ex.getMessage());
			}
		}
	}
	
	
	/**
	 * Starts the relay thread
	 * @return true if successful
	 */
	public static boolean start()
	{
		// Returns false while a relay thread is still running.
		if ((null != m_relayServer) && m_relayServer.isAlive())
			return false;
		
		m_relayServer = new Thread(new Relay());
		// As a daemon the relay does not keep the JVM alive.
		m_relayServer.setDaemon(true);
		m_relayServer.start();
		return true;
	}
	
	
	/**
	 * stop: stops the relay thread and all managed connections.
	 * is assumed the 'start' method was called before this one.
	 */
	public static boolean stop()
	{
		// The flag is cleared before the wake-up connect so the loop exits after that accept
		// returns.
		if (null == m_relayServer)
			return false;
		
		// stop relay server thread
		m_relayServer = null;
		
		// wake-up the relay server via a dummy connect so that it ends cleanly
		try {
			new Socket(InetAddress.getLocalHost(), Relay.RELAY_PORT).close();
		}
		catch (IOException ex) {
			Server.log("Relay: " + ex.getMessage());
		}
		
		// detach all relay connections
		RelayConnection.detachAll();
		return true;
	}
}

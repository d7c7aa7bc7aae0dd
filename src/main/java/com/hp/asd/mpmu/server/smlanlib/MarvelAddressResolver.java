package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.server.smlanlib.utils.Log;
import com.hp.asd.mpmu.util.Queue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fills in each command's originator IP, the local address used to reach its destination, and
 * passes it from the incoming to the outgoing queue. Results are kept per destination and
 * refreshed periodically.
 */
public class MarvelAddressResolver {
	/** Interval for update originatorIP in resolver
	 *  Default 360 second
	 */
	private static final long UPDATE_DELAY_TIME = 360000L;
	/** Interval for clean-up resolver's temporary database
	 *  Default 120 second
	 */
	private static final long TIMER_DELAY_TIME = 120000L;
	/** Idle time after which an unused resolver record is removed
	 *  Default 3600 second
	 */
	private static final long ACCESS_DELAY_TIME = 3600000L;
	/**
	 * Holds address pairs of destination and originator IPs,
	 * time stamp when it were updated last time,
	 * time stamp when it were accessed last time,
	 * Error detail string in case of errors.
	 * Key: destination IP, 
	 * Value: Object[] { destIP, originatorIP, updateTimeStamp, accessTimeStamp, errorDetail, listBuffer },
	 * 			originatorIP and errorDetail are both NULL while IP is in resolving
	 */
	HashMap m_ipHash = new HashMap();
	/** Queue with commands for IP resolving
	 */
	Queue m_resolverQueue = new Queue();
	/** Queue with commands which are comming from external source
	 */
	private Queue m_inQueue;
	/** Queue with commands which have originatorIP resolved
	 */
	private Queue m_outQueue;
	private Timer m_timer = null;
	/** Index of destIP into m_ipHash Object[]
	 */
	static int DESTINATION_IP = 0;
	/** Index of originatorIP into m_ipHash Object[]
	 */
	private static int ORIGINATOR_IP = 1;
	/** Index of updateTimeStamp into m_ipHash Object[]
	 */
	static int UPDATE_TIME_STAMP = 2;
	/** Index of accessTimeStamp into m_ipHash Object[]
	 */
	static int ACCESS_TIME_STAMP = 3;
	/** Index of error detail into m_ipHash Object[]
	 */
	private static int SOCKET_ERROR = 4;
	/** Index of listBuffer into m_ipHash Object[]
	 */
	static int LIST_BUFFER = 5;
	/** Default real connection's destination port.
	 */
	private static int DESTINATION_PORT = 23;
	/** Default real connection's destination port.
	 *  Second probe.
	 */
	private static int SECOND_DESTINATION_PORT = 322;

	/** Class Constructor
	 * 
	 * @param incomingQueue
	 * @param outcomingQueue
	 */
	MarvelAddressResolver(Queue incomingQueue, Queue outcomingQueue) {
		m_inQueue = incomingQueue;
		m_outQueue = outcomingQueue;
		createIncomingThread();
		createResolverThread();
		createRefreshTask();
	}

	/** Create timer task for clean up ipHash database.
	 */
	private void createRefreshTask() {
		m_timer = new Timer(true);
		// Runs every 120 s on a daemon timer. A record resolved more than 360 s ago is
		// re-resolved, unless it has no waiting commands and was last used over 3600 s ago; then
		// it is dropped.
		m_timer.schedule(new TimerTask() {
			public void run() {
				synchronized (m_ipHash) {
					Object[] objs = m_ipHash.values().toArray();
					Object[] item;
					for (int i = 0; i < objs.length; i++) {
						item = (Object[]) objs[i];
						if (item[UPDATE_TIME_STAMP] != null) {
							if (System.currentTimeMillis() - ((Long) item[UPDATE_TIME_STAMP]).longValue() > UPDATE_DELAY_TIME) {
								if (((List) item[LIST_BUFFER]).size() == 0
										&& System.currentTimeMillis() - ((Long) item[ACCESS_TIME_STAMP]).longValue() > ACCESS_DELAY_TIME) {
									// remove idle object for long period of
									// time
									m_ipHash.remove(item[DESTINATION_IP]);
								}
								else {
									// A null update stamp keeps later timer passes from queuing
									// the same record again before the resolver finishes. The old
									// originator IP stays set meanwhile, so incoming commands keep
									// getting it.
									item[UPDATE_TIME_STAMP] = null;
									m_resolverQueue.enqueue(item);
								}
							}
						}
					}
				}
			}
		} , TIMER_DELAY_TIME , TIMER_DELAY_TIME);
	}

	/** Create input thread.
	 */
	private void createIncomingThread() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				for (;;) {
					// waiting for command
					SimpleCommand cmd = (SimpleCommand) m_inQueue.dequeue();
					if (cmd == null) continue;
					// getting destination IP
					String destIP = cmd.escalateDestinationIP();
					if (destIP == null) {
						// send command to out queue "as is"
						m_outQueue.enqueue(cmd);
						continue;
					}
					// preparing resolver record by destination IP
					synchronized (m_ipHash) {
						Object[] ipRecord = (Object[]) m_ipHash.get(destIP);
						if (ipRecord == null) {
							// The first command for a destination waits in the list buffer until
							// the resolver thread stores a result.
							ipRecord = new Object[] { destIP, null, null, null, null, new LinkedList() };
							((List) ipRecord[LIST_BUFFER]).add(cmd);
							m_ipHash.put(destIP, ipRecord);
							m_resolverQueue.enqueue(ipRecord);
						}
						else {
							// Either an originator IP or an error detail means the record has been
							// resolved at least once.
							if (ipRecord[ORIGINATOR_IP] != null || ipRecord[SOCKET_ERROR] != null) {
								cmd.setupOriginatorIP((String) ipRecord[ORIGINATOR_IP] , (String) ipRecord[SOCKET_ERROR]);
								m_outQueue.enqueue(cmd);
							}
							else {
								((List) ipRecord[LIST_BUFFER]).add(cmd);
							}
						}
						// Stamped on every command, so a destination in use is never dropped as
						// idle.
						ipRecord[ACCESS_TIME_STAMP] = new Long(System.currentTimeMillis());
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Create resolver thread.
	 */
	private void createResolverThread() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Socket socket = null;

				for (;;) {
					// waiting for command
					Object[] ipRecord = (Object[]) m_resolverQueue.dequeue();
					if (ipRecord == null) continue;
					String originatorIP = null;
					String errorDetail = null;
					String socketError = null;
					try {
						try {
							// getting resolved locale IP address
							socket = new Socket(InetAddress.getByName((String) ipRecord[DESTINATION_IP]) , DESTINATION_PORT);
						}
						catch (IOException ioe1) {
							errorDetail = ioe1.getMessage() + " " + ipRecord[DESTINATION_IP] + ":" + DESTINATION_PORT;
							// probe second socket connection
							socket = new Socket(InetAddress.getByName((String) ipRecord[DESTINATION_IP]) , SECOND_DESTINATION_PORT);
						}
						originatorIP = socket.getLocalAddress().getHostAddress();

						try {
							socket.close();
						}
						catch (IOException ioe2) {}
					}
					catch (IOException ioe) {
						// When both ports fail, the port-23 message is kept. Success on port 322
						// leaves no error detail.
						socketError = ioe.getMessage() + " " + ipRecord[DESTINATION_IP] + ":" + DESTINATION_PORT;
						if (errorDetail != null) {
							socketError = errorDetail;
						}
					}
					// updating resolved locale IP information
					synchronized (m_ipHash) {
						ipRecord[UPDATE_TIME_STAMP] = new Long(System.currentTimeMillis());
						ipRecord[ORIGINATOR_IP] = originatorIP;
						ipRecord[SOCKET_ERROR] = socketError;
						for (Iterator it = ((List) ipRecord[LIST_BUFFER]).iterator(); it.hasNext();) {
							SimpleCommand cmd = (SimpleCommand) it.next();
							cmd.setupOriginatorIP((String) ipRecord[ORIGINATOR_IP] , (String) ipRecord[SOCKET_ERROR]);
							m_outQueue.enqueue(cmd);
						}
						// Log diagnostic message
						if (ipRecord[ORIGINATOR_IP] == null) Log.logError("NIC Status [" + ipRecord[DESTINATION_IP] + "] [" + ipRecord[SOCKET_ERROR] + "] [" + ((List) ipRecord[LIST_BUFFER]).size() + "] ");
						((List) ipRecord[LIST_BUFFER]).clear();
						socket = null;
						errorDetail = null;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}

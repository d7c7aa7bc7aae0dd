/*
 * Receives UDP datagrams on one bound socket and sends commands and responses through a second,
 * unbound socket. init creates both sockets, so it must succeed before run or either send method
 * is used; start calls the no-argument init, which binds to all addresses on port 711 unless an
 * earlier init already succeeded. The run loop queues each received payload as a BinaryResponse
 * carrying the sender address and arrival time.
 */
package com.hp.asd.mpmu.server.smlanlib;

import com.hp.asd.mpmu.server.smlanlib.event.EventLib;
import com.hp.asd.mpmu.server.smlanlib.lib.RunnableObject;
import com.hp.asd.mpmu.server.smlanlib.utils.Log;
import com.hp.asd.mpmu.util.Queue;
import com.hp.asd.mpmu.util.error.Precondition;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class NetworkService extends RunnableObject {
	public static final int DEFAULT_PORT_0 = 711;
	public static final int SOCKET_TIME_OUT = 2 * 1000;
	public static final int SOCKET_BUFFER_SIZE = 32000;
	public static final int PACKET_MAX_SIZE = 4096;

	private Queue m_outPacketQueue = null;
	private DatagramSocket m_sSocket = null;
	private DatagramSocket m_rSocket = null;
	private byte[] m_buffer = new byte[PACKET_MAX_SIZE];
	private int m_workingPort;

	/**
	 * Static count of constructed instances; the constructor's incremented value numbers this
	 * instance's process name.
	 */
	private static int m_counter = 0;
	private int m_number = 0;

	private int DEFAULT_PORT = DEFAULT_PORT_0;

	public NetworkService(Queue outPacketQueue) {
		Precondition.check(outPacketQueue != null, "Non-null outPacketQueue");
		m_outPacketQueue = outPacketQueue;
		m_number = ++m_counter;
		setProcessName("NetworkService." + m_number);
	}

	protected boolean init() {
		return init(null, DEFAULT_PORT);
	}

	protected boolean init(int defaultPort) {
		return init(null, defaultPort);
	}

	public boolean init(InetAddress workingAddress) {
		return init(workingAddress, DEFAULT_PORT);
	}

	public boolean init(InetAddress workingAddress, int workingPort) {
		// After a successful init, later calls return true without rebinding, even with a
		// different address or port.
		if (m_sSocket != null) return true;
		String addr = "0.0.0.0";
		if (workingAddress != null) addr = workingAddress.getHostAddress();
		addr += "." + workingPort;
		try {
			m_rSocket = new DatagramSocket(workingPort, workingAddress);
			m_sSocket = new DatagramSocket();
			// The 2 second receive timeout lets run recheck m_stopThreadFlag; the timeout arrives
			// as an IOException that the loop ignores.
			m_rSocket.setSoTimeout(SOCKET_TIME_OUT);
			m_rSocket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
			m_workingPort = workingPort;
			setProcessName("NetworkService." + m_number + "." + addr);
			return true;
		}
		catch (SocketException sEx) {
			Log.logError("" + sEx.getMessage() + " on " + addr);
			// m_sSocket being null marks the service as not initialised, so resetting both fields
			// lets a later init try again.
			m_sSocket = null;
			m_rSocket = null;
			return false;
		}
	}

	public boolean start() {
		if (this.isAlive()) return false;
		if (this.init()) return super.start(1.0);
		return false;
	}

	public void run() {
		Thread.currentThread().setName(this.getProcessName());

		DatagramPacket packet = new DatagramPacket(m_buffer, m_buffer.length);
		EventLib.collectProccesEvent("process.start", EventLib.createSource("smlanlib"), getProcessName());

		while (!m_stopThreadFlag) {
			try {

				// receive shrinks the length to the last datagram's size, so it is reset each
				// pass; one byte short of the buffer caps each datagram at 4095 bytes.
				packet.setLength(m_buffer.length - 1);
				m_rSocket.receive(packet);
				long timeStamp = System.currentTimeMillis();

				// The copy is needed because m_buffer is overwritten by the next receive.
				byte[] tmp = new byte[packet.getLength()];
				System.arraycopy(m_buffer, 0, tmp, 0, packet.getLength());

				m_outPacketQueue.enqueue(new BinaryResponse(tmp, packet.getAddress()
						.getHostAddress(), timeStamp));
			}
			catch (IOException a_ioEx) {
			}
		}
		EventLib.collectProccesEvent("process.stop", EventLib.createSource("smlanlib"), getProcessName());
	}

	/**
	 * Sends binary command to network
	 * @param binaryCommand
	 * @return true -- command sent successfully, otherwise -- false
	 */
	public boolean sendBinaryCmd(BinaryCommand binaryCommand) {
		Precondition.check(binaryCommand != null, "Non-null binaryCommand");
		try {
			return sendDatagramPacket(binaryCommand.genDatagramPacket());
		}
		catch (IOException ioEx) {
			binaryCommand.setErrorMessage(ioEx.getMessage());
			return false;
		}
	}

	/**
	 * Sends binary response to network
	 * @param binaryResponse
	 * @return true - response sent successfully, otherwise -- false
	 */
	public boolean sendBinaryResponse(BinaryResponse binaryResponse) {
		Precondition.check(binaryResponse != null, "Non-null binaryResponse");
		try {
			return sendDatagramPacket(binaryResponse.genDatagramPacket());
		}
		catch (IOException ioEx) {
			return false;
		}
	}

	private synchronized boolean sendDatagramPacket(DatagramPacket packet)
			throws IOException {
		if (packet != null) {
			// Every packet goes to the working port whatever genDatagramPacket set; with the
			// default init that is 711. Synchronized so concurrent senders use m_sSocket one at a
			// time.
			packet.setPort(m_workingPort);
			m_sSocket.send(packet);
			return true;
		}
		return false;
	}
}

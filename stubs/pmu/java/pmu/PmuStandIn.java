package pmu;

import com.hp.asd.mpmu.server.smlanlib.EntryGenerator;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLTransformer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A plain stand-in for a Marvel's management processor (PMU), a device: not the device's software.
 * It answers the SMLAN requests of the server from the small state of one Marvel (PmuState) and uses
 * the server's own codec and SMLANProtocol.xsd. UDP 711 and TCP 23 (accepted and echoed; the server
 * connects only to learn its own address) at the given address; a reply goes to port 711 of the
 * request's SourceIP. While the mute file exists it answers nothing (a PMU that does not answer).
 * Its state changes through the trigger file: "rack box temperature" there sets that box's temperature,
 * and the stand-in sends the address that subscribed to alerts (AlertsOn) an EnvironmentChanged alert.
 *
 * Usage: java pmu.PmuStandIn path/to/SMLANProtocol.xsd [address, default 10.231.0.2] [mute file] [trigger file]
 */
public class PmuStandIn {

	public static final int SMLAN_PORT = 711;

	public static final int TELNET_PORT = 23;

	private final XMLTransformer m_codec = new XMLTransformer();

	private final PmuHandlers m_handlers;

	private final PmuState m_state;

	private final String m_address;

	private DatagramSocket m_socket;

	private File m_mute;

	private File m_trigger;

	private long m_alertId;

	public PmuStandIn(String xsdPath, String address, PmuState state) {
		if (!m_codec.load(xsdPath))
			throw new IllegalArgumentException("SMLAN schema not loaded: " + xsdPath);
		m_address = address;
		state.agentAddress = address;
		m_handlers = new PmuHandlers(state);
		m_state = state;
	}

	public static void main(String[] args) throws Exception {
		String address = args.length > 1 ? args[1] : "10.231.0.2";
		PmuStandIn pmu = new PmuStandIn(args[0], address, new PmuState());
		if (args.length > 2)
			pmu.m_mute = new File(args[2]);
		if (args.length > 3)
			pmu.m_trigger = new File(args[3]);
		pmu.startTelnet();
		pmu.watchTrigger();
		pmu.serve();
	}

	/** Accepts TCP 23 and echoes what it gets, one thread per connection. */
	void startTelnet() throws Exception {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(m_address), TELNET_PORT));
		Thread t = new Thread(() -> {
			for (;;) {
				try {
					final Socket s = server.accept();
					Thread echo = new Thread(() -> {
						try (Socket c = s) {
							InputStream in = c.getInputStream();
							OutputStream out = c.getOutputStream();
							byte[] buf = new byte[512];
							int n;
							while ((n = in.read(buf)) > 0)
								out.write(buf, 0, n);
						} catch (Exception e) {
						}
					}, "echo");
					echo.setDaemon(true);
					echo.start();
				} catch (Exception e) {
					log("telnet: " + e);
				}
			}
		}, "telnet");
		t.setDaemon(true);
		t.start();
	}

	/** Answers SMLAN datagrams until the process ends. */
	void serve() throws Exception {
		m_socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(m_address), SMLAN_PORT));
		log("PMU stand-in listening on " + m_address + " UDP " + SMLAN_PORT + ", TCP " + TELNET_PORT);
		byte[] buf = new byte[4096];
		for (;;) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			m_socket.receive(p);
			byte[] data = new byte[p.getLength()];
			System.arraycopy(buf, 0, data, 0, data.length);
			if (m_mute != null && m_mute.exists()) {
				log("muted: " + data.length + " bytes from " + p.getAddress().getHostAddress() + " not answered");
				continue;
			}
			try {
				synchronized (m_codec) {
					answer(data, p.getAddress().getHostAddress());
				}
			} catch (Exception e) {
				log("request from " + p.getAddress().getHostAddress() + " not answered: " + e);
			}
		}
	}

	private void answer(byte[] data, String from) throws Exception {
		if (m_codec.Binary2StringByCode(data, "0000") == null) {
			log("datagram from " + from + " too short");
			return;
		}
		String code = m_codec.getDecodedEntry("ResponseCode");
		String identifier = m_codec.getDecodedEntry("Identifier");
		if ((Integer.parseInt(code, 16) & 0x8000) != 0) {
			log("acknowledged: " + code + " " + identifier + " from " + from);
			return;
		}
		String xml = m_codec.Binary2StringByCode(data, code);
		Map<String, String> request = new LinkedHashMap<String, String>();
		String replyTo = from;
		String packet = null;
		if (xml != null) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			packet = root.getNodeName();
			collectFields(root, request);
			replyTo = EntryGenerator.decodeHexIpAddress(request.get("SourceIP"));
		}
		PmuHandlers.Reply reply = packet == null ? null : m_handlers.handle(packet, request);
		String responseCode = Integer.toHexString(Integer.parseInt(code, 16) | 0x8000).toUpperCase();
		String status = reply == null ? "0005" : reply.status;
		boolean header = reply == null || !"0000".equals(reply.status) && reply.body.length() == 0;
		send(header ? "Header" : packet + "Response", replyTo, identifier, responseCode, status, header ? "" : reply.body);
		log(packet + " " + request + " -> " + responseCode + " status " + status);
	}

	/** Encodes the packet (a Header alone, or a Header and then the body) and sends it to port 711 of the address. */
	private void send(String packet, String to, Object identifier, String code, String status, CharSequence body) throws Exception {
		String header = "<SourceIP>" + EntryGenerator.encodeIpAddress(m_address) + "</SourceIP>"
				+ "<DestinationIP>" + EntryGenerator.encodeIpAddress(to) + "</DestinationIP>"
				+ "<Identifier>" + identifier + "</Identifier><ResponseCode>" + code + "</ResponseCode>"
				+ "<Status>" + status + "</Status>";
		String xml = "Header".equals(packet) ? "<any><Header>" + header + "</Header></any>"
				: "<any><" + packet + "><Header>" + header + "</Header>" + body + "</" + packet + "></any>";
		byte[] binary = m_codec.String2Binary(xml, packet, false);
		if (binary == null)
			throw new IllegalStateException(m_codec.getErrorMessage() + " in " + xml);
		m_socket.send(new DatagramPacket(binary, binary.length, InetAddress.getByName(to), SMLAN_PORT));
	}

	/** Reads the trigger file every 200 ms, changes the state it names and deletes it. */
	void watchTrigger() {
		Thread t = new Thread(() -> {
			for (;;) {
				try {
					Thread.sleep(200);
					if (m_trigger == null || !m_trigger.exists())
						continue;
					String[] f = new String(Files.readAllBytes(m_trigger.toPath()), "UTF-8").trim().split("\\s+");
					m_trigger.delete();
					int rack = Integer.parseInt(f[0]), box = Integer.parseInt(f[1]);
					synchronized (m_state) {
						m_state.entity(rack, box, 255).temperature = Integer.parseInt(f[2]);
					}
					sendAlert(16, rack, box, 255);
				} catch (Exception e) {
					log("trigger: " + e);
				}
			}
		}, "trigger");
		t.setDaemon(true);
		t.start();
	}

	/** Sends the subscriber an alert (code 0B01, severity 0); nothing without a subscriber. */
	void sendAlert(int type, int rack, int box, int slot) throws Exception {
		String to;
		synchronized (m_state) {
			to = m_state.alertSubscriber;
		}
		if (to == null) {
			log("alert " + type + " not sent: nobody subscribed");
			return;
		}
		synchronized (m_codec) {
			send("Alert", to, ++m_alertId, "0B01", "0000", "<AlertType>" + type + "</AlertType><Severity>0</Severity><Rack>"
					+ rack + "</Rack><Box>" + box + "</Box><Slot>" + slot + "</Slot>");
		}
		log("alert " + type + " (" + rack + " " + box + " " + slot + ") -> " + to);
	}

	/** Leaf fields by name; a later field of the same name (in a list) wins. */
	private static void collectFields(Node node, Map<String, String> fields) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (((Element) child).getElementsByTagName("*").getLength() == 0)
				fields.put(child.getNodeName(), child.getTextContent().trim());
			else
				collectFields(child, fields);
		}
	}

	static void log(String message) {
		System.out.println(new java.util.Date() + " " + message);
		System.out.flush();
	}
}

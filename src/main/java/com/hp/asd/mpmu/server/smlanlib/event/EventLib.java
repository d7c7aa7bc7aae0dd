package com.hp.asd.mpmu.server.smlanlib.event;

import com.hp.asd.mpmu.event.Event;
import com.hp.asd.mpmu.event.EventManager;
import com.hp.asd.mpmu.event.Name;
import com.hp.asd.mpmu.event.Priority;
import com.hp.asd.mpmu.event.XmlDataItem;
import com.hp.asd.mpmu.event.XmlDataItem2;
import com.hp.asd.mpmu.server.smlanlib.xml.XMLDocument;
import com.hp.asd.mpmu.util.Version;

import org.w3c.dom.Document;

/**
 * Static helpers that build Event objects, turning dotted base and detail strings into Name
 * chains, and hand them to the global event collector.
 */
public class EventLib { 

	/*
	 * shared event keys
	 */
	public final static String DATA = "data";
	public final static String PMU_ADDRESS = "pmuAddress";

	public final static String DATAGRAM = "datagram";
	public final static String DATAGRAM_SIZE = "received";
	public final static String DECODED_SIZE = "decoded";
	
	public final static String MESSAGE = "message";
	/*
	 * type keys
	 */
	public final static String RESPONSE = "Response";
	public final static String REQUEST = "Request";
	public final static String ACTION = "Action";
	
	/*
	 * base component name
	 */
	public final static String S_SMLANLIB = "smlanlib";
	
	/**
	 * Creates a data source extension.
	 * Extends a given data source string by a thread name.
	 */
	public static String createSource(String source) {
		// Appends the calling thread's name, e.g. "smlanlib.pmu" on thread "Thread-3" gives
		// "smlanlib.pmu.Thread-3"; a null source becomes "null.Thread-3".
		return new StringBuffer().append(source).append(".").append(getThreadName()).toString();
	}
	
	/**
	 * Returns the current thread name.
	 * @return The current thread name.
	 */
	public static String getThreadName() {
		return Thread.currentThread().getName();
	}
	
	/*
	 * convert an array of error strings into a StringBuffer
	 */
	private static StringBuffer error2StringBuffer(String[] err) {
		// Every entry is preceded by a newline, so a non-empty result starts with "\n"; an empty
		// array gives an empty buffer, and a null array throws NullPointerException.
		StringBuffer mb = new StringBuffer();
		for (int i = 0; i < err.length; i++) {
			mb.append("\n").append(err[i]);
		}
		return mb;
	}
	
	/**
	 * Creates a critical event and adds it to the EventCollector.
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp.pseudo
	 * @param detail detail name (separated by dots) e.g. snmpSystemInfo.timeoutException
	 * @param doc
	 * @param parent
	 * @param msg
	 */
	public static void collectCriticalEvent(String base, String detail, Document doc, XmlDataItem parent, StringBuffer msg) {
		// The data item is typed Request and holds a snapshot of doc's root element; a null doc
		// leaves it empty.
		Event ev = new Event(decodeName(base), decodeName(detail), Priority.PRIORITY_CRITICAL);
		XmlDataItem2 data = createData(doc, REQUEST);
		ev.setAttribute(MESSAGE, msg);
		ev.setAttribute(DATA, data);
		data.setParent(parent);
		collect(ev);
	}
	
	/**
	 * Creates a critical event and adds it to the EventCollector.
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.shmem
	 * @param detail detail name (separated by dots) e.g. outgoingListenerUpdateError
	 * @param source
	 * @param err
	 */
	public static void collectCriticalEvent(String base, String detail, String source, String[] err) {
		Event ev = createEvent(base, detail, Priority.PRIORITY_CRITICAL);
		ev.setAttribute(MESSAGE, error2StringBuffer(err));
		ev.setAttribute("source", source);
		collect(ev);
	}
	
	/**
	 * Creates a critical event and adds it to the EventCollector.
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.shmem
	 * @param detail detail name (separated by dots) e.g. sharedMemoryCloseException
	 * @param source
	 * @param message
	 */
	public static void collectCriticalEvent(String base, String detail, String source, String message) {
		Event ev = createEvent(base, detail, Priority.PRIORITY_CRITICAL);
		ev.setAttribute(MESSAGE, message);
		ev.setAttribute("source", source);
		collect(ev);
	}
	
	/**
	 * Creates an error event and adds it to the EventCollector.
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g. smlanlib.pmu.snmp.snmpInformationTimer
	 * @param data
	 * @param err
	 */
	public static void collectErrorEvent(String base, String detail, XmlDataItem data, String[] err) {
		Event ev = createEvent(base, detail, Priority.PRIORITY_ERROR);
		ev.setAttribute(MESSAGE, error2StringBuffer(err));
		// Only this overload skips a null data item; the others store DATA as given.
		if (data!=null) ev.setAttribute(DATA, data);
		collect(ev);
	}
	
	/**
	 * Creates a critical event and adds it to the EventCollector.
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g. smlanlib.pmu.snmp.uncaughtException
	 * @param data
	 * @param message
	 */
	public static void collectCriticalEvent(String base, String detail, XmlDataItem data, String message) {
		Event ev = createEvent(base, detail, Priority.PRIORITY_CRITICAL);
		ev.setAttribute(MESSAGE, message);
		ev.setAttribute(DATA, data);
		collect(ev);
	}
	
	/**
	 * Creates an error event and adds it to the EventCollector.
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g. smlanlib.pmu.snmp.uncaughtException
	 * @param data
	 * @param message
	 */
	public static void collectErrorEvent(String base, String detail, XmlDataItem data, StringBuffer message) {
		Event ev = createEvent(base, detail, Priority.PRIORITY_ERROR);
		ev.setAttribute(MESSAGE, message);
		ev.setAttribute(DATA, data);
		collect(ev);
	}
	
	/**
	 * Creates an information event (process related) and adds it to the EventCollector.
	 * @param base base name (separated by dots) e.g. snmp.snmpshm
	 * @param detail detail name (separated by dots) e.g. smlanlib.pmu.snmp.initialize
	 */
	public static void collectProccesEvent(String base, String detail, String source) {
		// A null message means no MESSAGE attribute is set.
		collectProccesEvent(base, detail, source, null);
	}

	/**
	 * Creates an information event (version related) and adds it to the EventCollector.
	 */
	public static void collectVersionEvent() {
		String about = Version.about();

		// Keeps the version event from carrying a null or empty value.
		if (about == null || about.length() == 0)
			about = "unknown";
		
		collectInformationEvent("version", about);
	}

	public static void collectInformationEvent(String id, String info) {
		// Base and detail are both the single-level name "smlanlib". The info goes under the
		// caller's id as key, not MESSAGE; a null info still collects the event, but without that
		// attribute.
		Event ev = createEvent(S_SMLANLIB, S_SMLANLIB, Priority.PRIORITY_INFORMATION);
		if (info != null)
			ev.setAttribute(id, info);
		collect(ev);
	}

	/**
	 * Creates an information event (process related) and adds it to the EventCollector.
	 * @param base base name (separated by dots) e.g. snmp.snmpshm
	 * @param detail detail name (separated by dots) e.g. smlanlib.pmu.snmp.initialize
	 * @param message
	 */
	public static void collectProccesEvent(String base, String detail, String source, String message) {
		Event ev = createEvent(base, detail, Priority.PRIORITY_INFORMATION);
		if (message != null) ev.setAttribute(MESSAGE, message);
		ev.setAttribute("source", source);
		collect(ev);
	}
	
	/**
	 * Create an event with a given base and detail name.
	 * The created event has a Priority.PRIORITY_INFORMATION.
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g. smlanlib.pmu.snmp.response
	 * @return Returns the created Event - it's up the the caller to add the pmu address and a data item.
	 */
	public static Event createEvent(String base, String detail) {
		return createEvent(base, detail, Priority.PRIORITY_INFORMATION);
	}
	
	/**
	 * Create an event with a given base and detail name and a given priority.
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g. smlanlib.pmu.snmp.response
	 * @return Returns the created Event - it's up the the caller to add the pmu address and a data item.
	 */
	public static Event createEvent(String base, String detail, Priority prio) {
		// Both names are split on dots by decodeName, so a null base or detail throws
		// NullPointerException here.
		return new Event(decodeName(base), decodeName(detail), prio);
	}
	
	/**
	 * Creates a information event with an empty data item with type 'Action'.
	 * e.g. a time out event, a write process to the pmu, ...
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g. smlanlib.pmu.snmp.shutdown
	 */
	public static Event createActionEvent(String base, String detail) {
		Event ev = createEvent(base, detail, Priority.PRIORITY_INFORMATION);
		// The typed null selects the Document overload of createData, which yields an empty Action
		// item; a bare null literal would match both overloads and not compile.
		Document doc = null;
		ev.setAttribute(DATA, createData(doc, ACTION));
		return ev;
	}
	
	/**
	 * Creates a event with an xml string as data item with type 'Response'.
	 * e.g. a read out XML data document from the pmu
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp.pseudo
	 * @param detail detail name (separated by dots) e.g snmpSystemInfo
	 * @param xml XML response data
	 */
	public static Event createResponseEvent(String base, String detail, String xml) {
		Event ev = createEvent(base, detail);
		// A null xml gives an empty Response item.
		XmlDataItem2 data = createData(xml, RESPONSE);
		ev.setAttribute(DATA, data);
		return ev;
	}
	
	/**
	 * Creates a event with a xml string a data item with type 'Response'.
	 * e.g. a read out XML data document from the pmu
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g genericResponseEvent
	 * @param xml xml response data
	 * @param pmuAddress the pmu adress
	 * @param datagram the corresponding snmp datagram
	 */
	public static Event createResponseEvent(String base, String detail, String xml, String pmuAddress, String datagram) {
		return _createResponseEvent(base, detail, xml, pmuAddress, datagram, null);
	}
	
	/**
	 * Creates a event with a xml string a data item with type 'Response'.
	 * e.g. a read out XML data document from the pmu
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g genericResponseEvent
	 * @param xml xml response data
	 * @param pmuAddress the pmu adress
	 * @param datagram the corresponding snmp datagram
	 * @param parent the parent data item
	 */
	public static Event createResponseEvent(String base, String detail, String xml, String pmuAddress, String datagram, XmlDataItem parent) {
		return _createResponseEvent(base, detail, xml, pmuAddress, datagram, parent);
	}
	
	/**
	 * Creates a event with an empty data item with type 'Response'.
	 * e.g. a read out XML data document from the pmu
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g genericResponseEvent
	 * @param pmuAddress the pmu adress
	 * @param datagram the corresponding snmp datagram
	 * @param parent the parent data item
	 */
	public static Event createResponseEvent(String base, String detail, String pmuAddress, String datagram, XmlDataItem parent) {
		return _createResponseEvent(base, detail, null, pmuAddress, datagram, parent);
	}
	
	/*
	 * Creates a event item with a xml data item and 
	 * an address and datagram attribute
	 */
	private final static Event _createResponseEvent(String base, String detail, String xml, String pmuAddress, String datagram, XmlDataItem parent) {

		Event ev = createEvent(base, detail);
		XmlDataItem2 data = createData(xml, RESPONSE);
		ev.setAttribute(DATA, data);
		// The address and datagram attributes are set even when null, but the parent is set only
		// when non-null.
		data.setAttribute(PMU_ADDRESS, pmuAddress);
		data.setAttribute(DATAGRAM, datagram);
		if (parent!=null) data.setParent(parent);
		return ev;
	}
	
	/**
	 * Creates a event item with a xml data item
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g. genericRequestEvent
	 * @param xml xml request data
	 */
	public static Event createRequestEvent(String base, String detail, String xml) {
		Event ev = createEvent(base, detail);
		XmlDataItem2 data = createData(xml, REQUEST);
		ev.setAttribute(DATA, data);
		return ev;
	}
	
	/**
	 * Creates a event item with a xml data item and 
	 * an address and datagram attribute
	 * @param base base name (separated by dots) e.g. smlanlib.pmu.snmp
	 * @param detail detail name (separated by dots) e.g. genericRequestEvent
	 * @param xml xml request data
	 * @param pmuAddress the pmu address
	 * @param datagram the corresponding snmp datagram
	 */
	public static Event createRequestEvent(String base, String detail, String xml, String pmuAddress, String datagram) {
		
		Event ev = createEvent(base, detail);
		XmlDataItem2 data = createData(xml, REQUEST);
		ev.setAttribute(DATA, data);
		data.setAttribute(PMU_ADDRESS, pmuAddress);
		data.setAttribute(DATAGRAM, datagram);
		return ev;	}
	
	public static Event createRequestEvent(String base, String detail, Document doc, String pmuAddress, String datagram, XmlDataItem parent) {
		
		Event ev = createEvent(base, detail);
		XmlDataItem2 data = createData(doc, REQUEST);
		ev.setAttribute(DATA, data);
		data.setAttribute(PMU_ADDRESS, pmuAddress);
		data.setAttribute(DATAGRAM, datagram);
		// Unlike the response path, the parent is set even when null.
		data.setParent(parent);
		return ev;	
	}
	
	/**
	 * Byte values of tab and newline in the platform default charset, compared byte by byte in
	 * prepareXMLString.
	 */
	private final static byte TAB_BYTE = "\t".getBytes()[0];
	private final static byte NEWLINE_BYTE = "\n".getBytes()[0];
	
	/**
	 * Removes every tab and newline byte in place before parsing, including any inside text
	 * content. For example, "<a>\n\t<b/>\n</a>" becomes "<a><b/></a>". Carriage returns are kept,
	 * and the bytes are encoded and decoded with the default charset.
	 */
	private final static String prepareXMLString(String xml) {
		byte[] buffer = xml.getBytes();
		int i = 0, j = 0;
		for (; i < buffer.length; i++) {
			if (buffer[i] == NEWLINE_BYTE || buffer[i] == TAB_BYTE) continue;
			buffer[j++] = buffer[i];
		}
		return new String(buffer, 0, j);
	}
	
	public static XmlDataItem2 createData(String xml, String typ) {
		Document document = null;
		if (xml!=null) {
			xml = prepareXMLString(xml);
			document = new XMLDocument().createDocument(xml);
		}
		return createData(document, typ);
	}
	
	/**
	 * A null doc gives an empty item of the given type; otherwise the root element is snapshotted.
	 */
	private final static XmlDataItem2 createData(Document doc, String typ) {
		XmlDataItem2 dataItem = new XmlDataItem2(typ);
		if (doc!=null)
			dataItem.takeDataElementSnapshot(doc.getDocumentElement());
		return dataItem;
	}
	
	/**
	 * Untyped item; doc must be non-null or getDocumentElement throws NullPointerException.
	 */
	public static XmlDataItem createData(Document doc) {

		XmlDataItem data = new XmlDataItem();
		data.takeDataElementSnapshot(doc.getDocumentElement());
		return data;
	}

	
	/**
	 * Collect an events at the global EventCollector.
	 * @param ev the to collect event
	 */
	public static void collect(Event ev) {
		EventManager.getEventManagerInstance().getEventCollector().collect(ev);
	}
	
	/**
	 * Returns the xml data of an event.
	 * @param ev the to parse event
	 * @return Returns the xml data item of the event
	 */
	public static XmlDataItem getData(Event ev) {
		// Throws ClassCastException if DATA holds something other than an XmlDataItem.
		return (XmlDataItem) ev.getAttribute(DATA);
	}
	
	/**
	 * Sets an other xml data item which is appended to the event.
	 * @param ev the destination event
	 * @param data an other data
	 */
	public static void setData(Event ev, XmlDataItem data) {
		ev.setAttribute(DATA, data);
	}
	
	/**
	 * Builds a parent-linked chain and returns the leaf. For example, "smlanlib.pmu.snmp" gives
	 * Name "snmp" whose parent is "pmu", whose parent is "smlanlib". A string without a dot gives
	 * one root Name, and "a..b" yields an empty middle segment.
	 */
	private final static Name decodeName(String nameString) {
		
		int sep;
		if ((sep = nameString.indexOf(".")) <0) return new Name(nameString);
		return decodeName((new Name(nameString.substring(0, sep))),nameString.substring(sep+1));
	}
	
	private final static Name decodeName(Name parent, String nameString) {
		
		int sep;
		if ((sep = nameString.indexOf(".")) <0) return new Name(parent, nameString);
		return decodeName((new Name(parent, nameString.substring(0, sep))),nameString.substring(sep+1));
	}
}

package com.hp.asd.mpmu.event;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * XML data carried by an event: a snapshot of an element, taken when
 * takeDataElementSnapshot is called (later changes of the element are not seen), and an
 * optional parent item, e.g. the action a request belongs to.
 */
public class XmlDataItem {

	private String m_snapshot = null;
	private XmlDataItem m_parent = null;

	public XmlDataItem() {
	}

	/**
	 * Replaces the snapshot with the current content of the element; null clears it.
	 */
	public synchronized void takeDataElementSnapshot(Element element) {
		m_snapshot = element == null ? null : serialize(element);
	}

	public synchronized void setParent(XmlDataItem parent) {
		m_parent = parent;
	}

	public synchronized XmlDataItem getParent() {
		return m_parent;
	}

	/**
	 * Writes the item as an element named tag, holding the snapshot and then the parent item
	 * as a "parent" element.
	 */
	synchronized void toXml(StringBuffer sb, String tag) {
		sb.append('<').append(tag);
		appendAttributes(sb);
		if (m_snapshot == null && m_parent == null) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (m_snapshot != null)
			sb.append(m_snapshot);
		if (m_parent != null)
			m_parent.toXml(sb, "parent");
		sb.append("</").append(tag).append('>');
	}

	/**
	 * Appends the XML attributes of the item's element; none here.
	 */
	protected void appendAttributes(StringBuffer sb) {
	}

	/**
	 * Appends ' name="value"' with the value escaped.
	 */
	static void appendAttribute(StringBuffer sb, String name, String value) {
		sb.append(' ').append(name).append("=\"");
		appendEscaped(sb, value, true);
		sb.append('"');
	}

	/**
	 * Appends text escaped for XML content or, with inAttribute, for a quoted attribute value.
	 * Characters XML cannot carry are written as '?'.
	 */
	static void appendEscaped(StringBuffer sb, String text, boolean inAttribute) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(inAttribute ? "&quot;" : "\""); break;
			case '\n': sb.append(inAttribute ? "&#10;" : "\n"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append(inAttribute ? "&#9;" : "\t"); break;
			default:
				sb.append(c < 0x20 || c == 0xFFFE || c == 0xFFFF ? '?' : c);
			}
		}
	}

	private static String serialize(Element element) {
		try {
			DOMImplementation impl = element.getOwnerDocument().getImplementation();
			LSSerializer serializer = ((DOMImplementationLS) impl.getFeature("LS", "3.0")).createLSSerializer();
			serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
			return serializer.writeToString(element);
		} catch (RuntimeException e) {
			StringBuffer sb = new StringBuffer("<unserializable>");
			appendEscaped(sb, e.toString(), false);
			return sb.append("</unserializable>").toString();
		}
	}
}

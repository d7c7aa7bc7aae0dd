package com.hp.asd.mpmu.event;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data item with a type (e.g. "Request", "Response", "Action") and string attributes (e.g.
 * pmuAddress, datagram), written as attributes of the item's element.
 */
public class XmlDataItem2 extends XmlDataItem {

	private final String m_type;
	private final Map m_attributes = new LinkedHashMap();

	public XmlDataItem2(String type) {
		m_type = type;
	}

	/**
	 * Sets an attribute; a null value leaves it out.
	 */
	public synchronized void setAttribute(String name, String value) {
		m_attributes.put(name, value);
	}

	protected synchronized void appendAttributes(StringBuffer sb) {
		if (m_type != null)
			appendAttribute(sb, "type", m_type);
		for (Iterator i = m_attributes.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			if (e.getValue() != null)
				appendAttribute(sb, (String) e.getKey(), (String) e.getValue());
		}
	}
}

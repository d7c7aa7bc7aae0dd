package com.hp.asd.mpmu.event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event: a base name (what happened, e.g. "response.receive"), a detail name (where, e.g.
 * "smlanlib.Thread-3"), a priority, a time stamp (its creation unless set) and named attributes
 * in the order they were first set. A data item attribute (XmlDataItem) is written as XML.
 */
public class Event {

	private final Name m_base;
	private final Name m_detail;
	private Priority m_priority;
	private Date m_timeStamp = new Date();
	private final Map m_attributes = new LinkedHashMap();

	public Event(Name base, Name detail, Priority priority) {
		m_base = base;
		m_detail = detail;
		m_priority = priority;
	}

	public synchronized void setAttribute(String key, Object value) {
		m_attributes.put(key, value);
	}

	public synchronized Object getAttribute(String key) {
		return m_attributes.get(key);
	}

	public synchronized void setPriority(Priority priority) {
		m_priority = priority;
	}

	synchronized Priority getPriority() {
		return m_priority;
	}

	public synchronized void setTimeStamp(Date timeStamp) {
		m_timeStamp = timeStamp;
	}

	/**
	 * Writes the event as one Event element, e.g.
	 * &lt;Event time="2024-05-01T10:00:00.000" priority="WARNING" name="request.timeout"
	 * detail="smlanlib.Thread-3"&gt;&lt;interval&gt;5000&lt;/interval&gt;&lt;data type="Request"
	 * pmuAddress="10.0.0.1"&gt;...&lt;/data&gt;&lt;/Event&gt;.
	 * Attribute values other than data items are written as text (toString).
	 */
	synchronized String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Event time=\"").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(m_timeStamp)).append('"');
		sb.append(" priority=\"").append(m_priority).append('"');
		XmlDataItem.appendAttribute(sb, "name", String.valueOf(m_base));
		XmlDataItem.appendAttribute(sb, "detail", String.valueOf(m_detail));
		sb.append('>');
		for (Iterator i = m_attributes.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String key = String.valueOf(e.getKey());
			Object value = e.getValue();
			boolean named = key.matches("[A-Za-z_][A-Za-z0-9_.-]*");
			String tag = named ? key : "attribute";
			sb.append("\n  ");
			if (value instanceof XmlDataItem) {
				((XmlDataItem) value).toXml(sb, tag);
				continue;
			}
			sb.append('<').append(tag);
			if (!named)
				XmlDataItem.appendAttribute(sb, "name", key);
			if (value == null) {
				sb.append("/>");
				continue;
			}
			sb.append('>');
			XmlDataItem.appendEscaped(sb, value.toString(), false);
			sb.append("</").append(tag).append('>');
		}
		sb.append("\n</Event>\n");
		return sb.toString();
	}
}

package com.hp.asd.mpmu.event;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Appends events at or above a priority to a file, each as one Event element (UTF-8); see
 * Event.toXml for the layout.
 */
public final class EventLogger {

	private final String m_path;
	private final Priority m_priority;
	private volatile Writer m_out;

	private EventLogger(String path, Priority priority, Writer out) {
		m_path = path;
		m_priority = priority;
		m_out = out;
	}

	/**
	 * @param path the events file, appended to
	 * @param priority the lowest priority written; null writes every event
	 * @return the logger; if the file cannot be opened, a message goes to System.err and the
	 * logger drops its events.
	 */
	public static EventLogger createEventLogger(String path, Priority priority) {
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
		} catch (IOException e) {
			System.err.println("EventLogger: cannot open " + path + ": " + e);
		}
		return new EventLogger(path, priority == null ? Priority.PRIORITY_INFORMATION : priority, out);
	}

	boolean accepts(Event event) {
		Priority p = event.getPriority();
		return m_out != null && (p == null ? Priority.PRIORITY_INFORMATION : p).isAtLeast(m_priority);
	}

	/**
	 * Writes one event's text and flushes; on a write error the logger stops writing.
	 */
	void write(String text) {
		if (m_out == null)
			return;
		try {
			m_out.write(text);
			m_out.flush();
		} catch (IOException e) {
			System.err.println("EventLogger: cannot write " + m_path + ": " + e);
			m_out = null;
		}
	}
}

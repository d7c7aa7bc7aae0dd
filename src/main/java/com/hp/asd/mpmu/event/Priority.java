package com.hp.asd.mpmu.event;

/**
 * Event priorities, from CRITICAL (highest) down to INFORMATION.
 */
public final class Priority {

	public static final Priority PRIORITY_CRITICAL = new Priority("CRITICAL", 3);
	public static final Priority PRIORITY_ERROR = new Priority("ERROR", 2);
	public static final Priority PRIORITY_WARNING = new Priority("WARNING", 1);
	public static final Priority PRIORITY_INFORMATION = new Priority("INFORMATION", 0);

	private static final Priority[] ALL = { PRIORITY_CRITICAL, PRIORITY_ERROR, PRIORITY_WARNING, PRIORITY_INFORMATION };

	private final String m_name;
	private final int m_level;

	private Priority(String name, int level) {
		m_name = name;
		m_level = level;
	}

	/**
	 * Looks a priority up by name, ignoring case and an optional "PRIORITY_" prefix: "critical",
	 * "error", "warning", "information" (or "info").
	 * @return the priority, or null for null or an unknown name.
	 */
	public static Priority get(String name) {
		if (name == null)
			return null;
		String n = name.trim().toUpperCase();
		if (n.startsWith("PRIORITY_"))
			n = n.substring("PRIORITY_".length());
		if (n.equals("INFO"))
			return PRIORITY_INFORMATION;
		for (int i = 0; i < ALL.length; i++) {
			if (ALL[i].m_name.equals(n))
				return ALL[i];
		}
		return null;
	}

	/**
	 * @return whether this priority is the given one or above it.
	 */
	boolean isAtLeast(Priority other) {
		return m_level >= other.m_level;
	}

	public String toString() {
		return m_name;
	}
}

package com.hp.asd.mpmu.event;

/**
 * One level of a dotted event name; a Name with a parent stands for "parent.name", e.g.
 * new Name(new Name("smlanlib"), "pmu") is "smlanlib.pmu".
 */
public class Name {

	private final Name m_parent;
	private final String m_name;

	public Name(String name) {
		this(null, name);
	}

	public Name(Name parent, String name) {
		m_parent = parent;
		m_name = name;
	}

	/**
	 * @return the full dotted name.
	 */
	public String toString() {
		return m_parent == null ? String.valueOf(m_name) : m_parent.toString() + "." + m_name;
	}
}

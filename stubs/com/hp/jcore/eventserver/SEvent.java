// Stand-in for the jcore framework's SEvent (the framework can't be had).
package com.hp.jcore.eventserver;

public class SEvent {
	private final String m_name;
	private final long m_id;
	private final Object m_payload;

	public SEvent(String name, long id, Object payload) {
		m_name = name;
		m_id = id;
		m_payload = payload;
	}

	public String getName() {
		return m_name;
	}

	public long getID() {
		return m_id;
	}

	public Object getPayload() {
		return m_payload;
	}
}

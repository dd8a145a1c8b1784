// Stand-in for the jcore framework's ComponentInfo (the framework can't be had).
package com.hp.jcore.framework;

public class ComponentInfo {
	private final String m_name;

	public ComponentInfo(String name) {
		m_name = name;
	}

	public String getComponentName() {
		return m_name;
	}
}

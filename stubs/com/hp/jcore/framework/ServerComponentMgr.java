// Stand-in for the jcore framework's ServerComponentMgr (the framework can't be had).
package com.hp.jcore.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The started components, by name. */
public class ServerComponentMgr {
	private final Map<String, Object> m_components = new ConcurrentHashMap<String, Object>();

	void register(String name, Object component) {
		m_components.put(name, component);
	}

	void clear() {
		m_components.clear();
	}

	/** The registered component, or null. */
	public Object getInterface(String name) {
		return m_components.get(name);
	}
}

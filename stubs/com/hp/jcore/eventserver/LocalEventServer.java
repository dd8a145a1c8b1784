// Stand-in for the jcore framework's EVENT_SERVER component (the framework can't be had).
package com.hp.jcore.eventserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalEventServer {
	private final Map<String, List<LocalEventListener>> m_listeners =
			new ConcurrentHashMap<String, List<LocalEventListener>>();

	public void addListener(String eventName, LocalEventListener listener) {
		m_listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<LocalEventListener>()).add(listener);
	}

	/** Hands the event, on the posting thread, to every listener added under its name. */
	public void postEvent(SEvent event) {
		for (LocalEventListener listener : m_listeners.getOrDefault(event.getName(), List.of()))
			listener.processEvent(event);
	}
}

// Stand-in for the jcore framework's ServerFramework (the framework can't be had): starts the
// components that the descriptor's Components list names and reports them to the monitor.
package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.msgxport.MsgXport;
import com.hp.jcore.util.DBParseException;

import java.io.IOException;
import java.util.Vector;

public class ServerFramework {
	private final ServerComponentMgr m_mgr = new ServerComponentMgr();

	public ServerFramework(ServiceDescriptor sd, boolean client, ClientFrameworkMonitor monitor)
			throws DBParseException, IOException {
		Vector<ComponentInfo> components = new Vector<ComponentInfo>();
		for (String name : sd.getString(null, "Components", "").split(","))
			if (!name.trim().isEmpty())
				components.add(new ComponentInfo(name.trim()));
		monitor.componentsUpToDate(components);
		for (ComponentInfo ci : components) {
			Object component = create(ci.getComponentName(), sd);
			monitor.componentLoaded(ci, component != null);
			monitor.componentStarted(ci, component != null);
			if (component != null)
				m_mgr.register(ci.getComponentName(), component);
		}
	}

	/** The component of that name, or null for a name the framework does not know. */
	private Object create(String name, ServiceDescriptor sd) throws IOException {
		switch (name) {
		case "EVENT_SERVER":
			return new LocalEventServer();
		case "LOGGER":
			return new LocalLoggerService(sd.getString(null, "LogFolder", "logs"));
		case "MSGXPORT":
			LocalEventServer events = (LocalEventServer) m_mgr.getInterface("EVENT_SERVER");
			return events == null ? null : new MsgXport(events);
		default:
			return null;
		}
	}

	public ServerComponentMgr getComponentMgr() {
		return m_mgr;
	}

	public void terminate() {
		m_mgr.clear();
	}
}

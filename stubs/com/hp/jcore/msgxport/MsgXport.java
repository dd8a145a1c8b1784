// Stand-in for the jcore framework's message transport, the MSGXPORT component (the framework
// can't be had). On each TornadoSetup event it reads the peer's writeUTF messages on a thread of its
// own: a first line "NAME ID", then key=value lines, posted as SEvent(NAME, ID, PropertyDB). When
// the stream ends or fails it posts MsgXportStatus 2 with {Integer code, String description, Long
// connection id}.
package com.hp.jcore.msgxport;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.PropertyDB;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;

public class MsgXport extends LocalEventListener {
	private final LocalEventServer m_events;

	public MsgXport(LocalEventServer events) {
		m_events = events;
		events.addListener("TornadoSetup", this);
	}

	public void processEvent(SEvent event) {
		Object[] parms = (Object[]) event.getPayload();
		DataInputStream dis = (DataInputStream) parms[0];
		Long connectionID = (Long) parms[3];
		new Thread(() -> read(dis, connectionID), "MsgXport-" + connectionID).start();
	}

	private void read(DataInputStream dis, Long connectionID) {
		String reason;
		try {
			while (true) {
				String message = dis.readUTF();
				int end = message.indexOf('\n');
				String[] head = (end < 0 ? message : message.substring(0, end)).trim().split("\\s+");
				PropertyDB body = new PropertyDB(new StringReader(end < 0 ? "" : message.substring(end + 1)));
				m_events.postEvent(new SEvent(head[0], Long.parseLong(head[1]), body));
			}
		} catch (IOException | RuntimeException e) {
			reason = e.toString();
		}
		m_events.postEvent(new SEvent("MsgXportStatus", 2, new Object[] { Integer.valueOf(0), reason, connectionID }));
	}
}

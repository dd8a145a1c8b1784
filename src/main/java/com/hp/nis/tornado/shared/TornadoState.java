package com.hp.nis.tornado.shared;

/**
 * The container's state. getState and sendState put its ordinal on the wire, so the order counts.
 */
public enum TornadoState {
	NULL,
	STARTED,
	FW_RUNNING,
	CONNECTED,
	DISCONNECTED
}

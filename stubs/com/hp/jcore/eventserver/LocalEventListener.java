// Stand-in for the jcore framework's LocalEventListener (the framework can't be had).
package com.hp.jcore.eventserver;

public abstract class LocalEventListener {
	public abstract void processEvent(SEvent event);
}

// Stand-in for the jcore framework's MtxEvent (the framework can't be had): an auto-reset event.
package com.hp.jcore.util;

public class MtxEvent {
	private boolean m_signaled = false;

	/** Blocks until signalEvent; a signal sent before the wait is not lost. */
	public synchronized void waitForSignal() {
		while (!m_signaled) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		m_signaled = false;
	}

	public synchronized void signalEvent() {
		m_signaled = true;
		notifyAll();
	}
}

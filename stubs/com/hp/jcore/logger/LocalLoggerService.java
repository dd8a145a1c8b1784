// Stand-in for the jcore framework's LOGGER component (the framework can't be had): tracers that
// write into the log folder.
package com.hp.jcore.logger;

import com.hp.jcore.framework.ServerComponentMgr;

import java.io.File;
import java.io.IOException;

public class LocalLoggerService {
	private final File m_folder;

	public LocalLoggerService(String folder) throws IOException {
		m_folder = new File(folder);
		if (!m_folder.isDirectory() && !m_folder.mkdirs())
			throw new IOException("Cannot create log folder " + folder);
	}

	/** The LOGGER component of that framework. */
	public static LocalLoggerService getLocalLoggerService(ServerComponentMgr mgr) {
		return (LocalLoggerService) mgr.getInterface("LOGGER");
	}

	public Tracer getTracer(String name, String fileName, String category) {
		return new Tracer(new File(m_folder, fileName));
	}
}

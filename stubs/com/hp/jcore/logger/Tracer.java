// Stand-in for the jcore framework's Tracer (the framework can't be had): appends lines to a file.
package com.hp.jcore.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Tracer {
	private final File m_file;

	Tracer(File file) {
		m_file = file;
	}

	public synchronized void trace(String line) throws IOException {
		try (Writer out = new FileWriter(m_file, true)) {
			out.write(line + System.lineSeparator());
		}
	}
}

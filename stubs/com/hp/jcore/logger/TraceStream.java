// Stand-in for the jcore framework's TraceStream (the framework can't be had): a PrintStream that
// writes each line to a tracer and on to the stream it wraps.
package com.hp.jcore.logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class TraceStream extends PrintStream {
	public TraceStream(Tracer tracer, int level, PrintStream stream) {
		super(new OutputStream() {
			private final ByteArrayOutputStream m_line = new ByteArrayOutputStream();

			@Override
			public void write(int b) throws IOException {
				stream.write(b);
				if (b != '\n') {
					m_line.write(b);
					return;
				}
				tracer.trace(m_line.toString().replace("\r", ""));
				m_line.reset();
			}

			@Override
			public void flush() {
				stream.flush();
			}
		}, true);
	}
}

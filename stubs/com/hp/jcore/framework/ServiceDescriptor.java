// Stand-in for the jcore framework's ServiceDescriptor (the framework can't be had).
package com.hp.jcore.framework;

import com.hp.jcore.util.PropertyDB;

import java.io.FileReader;
import java.io.IOException;

/** The framework's settings, read from a key=value file. */
public class ServiceDescriptor extends PropertyDB {
	/** Throws FileNotFoundException when the file is missing. */
	public ServiceDescriptor(String path) throws IOException {
		super(new FileReader(path));
	}

	/** Replaces the variable in every value. */
	public void substituteVariable(String name, String value) {
		m_values.replaceAll((key, old) -> old.replace(name, value));
	}
}

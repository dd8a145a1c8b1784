// Stand-in for the jcore framework's PropertyDB (the framework can't be had): key=value lines.
package com.hp.jcore.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyDB {
	protected final Map<String, String> m_values = new LinkedHashMap<String, String>();

	/** Reads key=value lines, skipping blank lines and # comments; closes the reader. */
	public PropertyDB(Reader text) throws IOException {
		try (BufferedReader in = new BufferedReader(text)) {
			String line;
			for (int number = 1; (line = in.readLine()) != null; number++) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				int eq = line.indexOf('=');
				if (eq < 0)
					throw new DBParseException("line " + number + " has no '=': " + line);
				m_values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	/** A null section is the top level. */
	private String get(String section, String key) {
		return m_values.get(section == null ? key : section + "." + key);
	}

	public String getString(String section, String key, String defaultValue) {
		String value = get(section, key);
		return value == null ? defaultValue : value;
	}

	public boolean getBoolean(String section, String key, boolean defaultValue) {
		String value = get(section, key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public int getInteger(String section, String key, int defaultValue) {
		String value = get(section, key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	public long getLong(String section, String key, long defaultValue) {
		String value = get(section, key);
		return value == null ? defaultValue : Long.parseLong(value);
	}

	public void setStringValue(String key, String value) {
		m_values.put(key, value);
	}

	public void setBooleanValue(String key, boolean value) {
		m_values.put(key, String.valueOf(value));
	}
}

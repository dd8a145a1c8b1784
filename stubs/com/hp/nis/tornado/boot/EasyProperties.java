// Stand-in for the agent's EasyProperties (the agent isn't in this project): settings by name, in
// the order they are set; a string value may be null.
package com.hp.nis.tornado.boot;

import java.util.LinkedHashMap;

public class EasyProperties extends LinkedHashMap<String, String> {
	public void setStringValue(String key, String value) {
		put(key, value);
	}

	public void setBooleanValue(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public void setIntValue(String key, int value) {
		put(key, String.valueOf(value));
	}

	public boolean getBooleanValue(String key, boolean defaultValue) {
		String value = get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}

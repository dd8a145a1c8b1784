// Stand-in for the jcore framework's DBParseException (the framework can't be had).
package com.hp.jcore.util;

import java.io.IOException;

public class DBParseException extends IOException {
	public DBParseException(String message) {
		super(message);
	}
}

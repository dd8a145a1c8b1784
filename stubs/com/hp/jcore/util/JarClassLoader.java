// Stand-in for the jcore framework's JarClassLoader (the framework can't be had).
package com.hp.jcore.util;

public class JarClassLoader extends ClassLoader {
	public JarClassLoader(ClassLoader parent) {
		super(parent);
	}
}

// Stand-in for the agent's boot class loader (the agent isn't in this project).
package com.hp.nis.tornado.boot;

public class JarClassLoader extends ClassLoader {
	public JarClassLoader(ClassLoader parent) {
		super(parent);
	}
}

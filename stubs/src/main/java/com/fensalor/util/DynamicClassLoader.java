/* Stand-in for the Fensalor server: the class loader of a deployed application. */
package com.fensalor.util;

public class DynamicClassLoader extends ClassLoader {

	public DynamicClassLoader(ClassLoader parent) {
		super(parent);
	}

}

/* Stand-in for the Fensalor server: a deployed application. */
package com.fensalor.deploy.runtime;

import java.io.File;

public class J2EEApplication {

	private ClassLoader classLoader;

	private File extendDir;

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void setExtendDir(File extendDir) {
		this.extendDir = extendDir;
	}

	/**
	 * JACC authorization is not rebuilt in this stand-in: no policy is set up and every request
	 * is left to the web module.
	 */
	public void initialJACC() {
	}

}

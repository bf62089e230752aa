/* Stand-in for the Fensalor server: the session store, run as a file store. */
package com.fensalor.web.session;

public class SessionStoreService implements FileSessionStoreServiceMBean {

	public static final String OBJECT_NAME = "fensalor:service=SessionStore";

	private String directory;

	@Override
	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getDirectory() {
		return this.directory;
	}

}

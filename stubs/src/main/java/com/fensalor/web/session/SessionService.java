/* Stand-in for the Fensalor server: the sessions' timeout and persistence. */
package com.fensalor.web.session;

/**
 * Holds the persistence flag, off by default, and a 1800-second default timeout.
 */
public class SessionService implements SessionServiceMBean {

	public static final String OBJECT_NAME = "fensalor:service=SessionService";

	private boolean persistSession;

	private int defaultSessionTimeout = 1800;

	@Override
	public void setPersisteSession(boolean persistSession) {
		this.persistSession = persistSession;
	}

	public boolean isPersistSession() {
		return this.persistSession;
	}

	@Override
	public void setDefaultSessionTimeout(int seconds) {
		this.defaultSessionTimeout = seconds;
	}

	public int getDefaultSessionTimeout() {
		return this.defaultSessionTimeout;
	}

}

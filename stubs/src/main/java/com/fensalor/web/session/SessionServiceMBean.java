/* Stand-in for the Fensalor server: the session service's management interface. */
package com.fensalor.web.session;

public interface SessionServiceMBean {

	void setPersisteSession(boolean persistSession);

	void setDefaultSessionTimeout(int seconds);

}

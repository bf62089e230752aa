/* Stand-in for the Fensalor server: a session store kept in a folder. */
package com.fensalor.web.session;

public interface FileSessionStoreServiceMBean extends SessionStoreServiceMBean {

	void setDirectory(String directory);

}

/* Stand-in for the Fensalor server: a session store type the factory checks; only the file store is run. */
package com.fensalor.web.session;

public interface LDBSessionStoreServiceMBean extends SessionStoreServiceMBean {

	void setDirectory(String directory);

}

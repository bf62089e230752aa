/* Stand-in for the Fensalor server: the session store's management interface. */
package com.fensalor.web.session;

public interface SessionStoreServiceMBean {

}

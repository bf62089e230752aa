/* Stand-in for the Fensalor server: hands out the services of the running server. */
package com.fensalor.server;

import com.fensalor.service.ServiceManager;

public class Config {

	static ServiceManager serviceManager;

	public static ServiceManager getServiceManager() {
		return serviceManager;
	}

	public static Object getService(String name) {
		return (serviceManager != null) ? serviceManager.getService(name) : null;
	}

}

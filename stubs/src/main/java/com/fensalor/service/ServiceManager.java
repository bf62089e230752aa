/* Stand-in for the Fensalor server: the services of a server, by object name. */
package com.fensalor.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceManager {

	private final Map<String, Object> services = new HashMap<>();

	public void register(String name, Object service) {
		this.services.put(name, service);
	}

	public Object getService(String name) {
		return this.services.get(name);
	}

}

/* Stand-in for the Fensalor server: a web module's servlet context. */
package com.fensalor.web.container;

import java.util.Set;

import javax.servlet.ServletContainerInitializer;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardContext;

public class WebContainer {

	private final StandardContext context;

	public WebContainer(StandardContext context) {
		this.context = context;
	}

	public void addServletContainerInitializer(ServletContainerInitializer initializer, Set<Class<?>> classes) {
		this.context.addServletContainerInitializer(initializer, classes);
	}

	public void start() throws LifecycleException {
		this.context.start();
		if (!this.context.getState().isAvailable()) {
			throw new IllegalStateException("Web module '" + this.context.getPath() + "' did not start");
		}
	}

}

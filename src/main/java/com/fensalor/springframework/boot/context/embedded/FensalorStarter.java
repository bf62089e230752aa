package com.fensalor.springframework.boot.context.embedded;

import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.boot.web.servlet.ServletContextInitializer;

/**
 * Runs the Spring {@link ServletContextInitializer}s when the Fensalor web container starts the
 * servlet context; a failing one fails the start.
 */
public class FensalorStarter implements ServletContainerInitializer {

	private final ServletContextInitializer[] initializers;

	public FensalorStarter(ServletContextInitializer[] initializers) {
		this.initializers = initializers;
	}

	@Override
	public void onStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
		for (ServletContextInitializer initializer : this.initializers) {
			initializer.onStartup(servletContext);
		}
	}

}

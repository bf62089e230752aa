/*
 * Binds settings under the "server" prefix and, as a web server factory customizer, turns the
 * nested thread-pool settings into service customizers on the Fensalor factory. When Spring Boot
 * customizes a factory, customize hands this object and the factory to the nested Fensalor holder.
 * The holder adds one FensalorServicesCustomizer for each positive setting, and the factory runs
 * them against its ServiceManager while it sets up the server. Factories of any other type are
 * left untouched.
 */
package com.fensalor.springframework.boot.autoconfigure.web;

import com.fensalor.service.ServiceManager;
import com.fensalor.springframework.boot.context.embedded.FensalorEmbeddedServletContainerFactory;
import com.fensalor.util.ThreadPoolService;

import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryCustomizer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.core.Ordered;

/**
 * Binds the "server" prefix; the thread settings under getFensalor() come from "server.fensalor.*".
 */
@ConfigurationProperties(prefix = "server", ignoreUnknownFields = true)
public class FensalorProperties extends ServletWebServerFactoryCustomizer implements Ordered {
	public FensalorProperties() {
		// The parent gets no ServerProperties, and customize below never calls super, so only the
		// Fensalor thread settings are applied.
		super(null);
	}

	@Override
	public void customize(ConfigurableServletWebServerFactory container) {
		if (container instanceof FensalorEmbeddedServletContainerFactory) {
			this.fensalor.customizeFensalor(this, (FensalorEmbeddedServletContainerFactory) container);
		}
	}

	/**
	 * Customizers are sorted by this value and lower values run first, so this one runs after any
	 * with a negative order and before any with a positive one.
	 */
	@Override
	public int getOrder() {
		return 0;
	}

	private String name;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Final, so binding fills this single instance through getFensalor instead of replacing it.
	 */
	private final Fensalor fensalor = new Fensalor();

	public static class Fensalor {
		/**
		 * Zero, the default, counts as unset: customizeFensalor only registers a customizer for a
		 * value above zero, so a zero or negative setting leaves the thread pool's own value in
		 * place.
		 */
		private int minSpareThreads = 0;

		private int maxSpareThreads = 0;

		private int maxThreads = 0;

		public int getMinSpareThreads() {
			return minSpareThreads;
		}

		public void setMinSpareThreads(int minSpareThreads) {
			this.minSpareThreads = minSpareThreads;
		}

		public int getMaxSpareThreads() {
			return maxSpareThreads;
		}

		public void setMaxSpareThreads(int maxSpareThreads) {
			this.maxSpareThreads = maxSpareThreads;
		}

		public int getMaxThreads() {
			return maxThreads;
		}

		public void setMaxThreads(int maxThreads) {
			this.maxThreads = maxThreads;
		}

		/**
		 * Registers up to three customizers, in the order max spare, max, min spare, and the
		 * factory runs them in that order. For example, maxThreads=200 with both spare counts left
		 * at 0 adds exactly one customizer, which sets 200 on the HTTPHandler thread pool. Each
		 * customizer reads its field through Fensalor.this when it runs, not when it is added.
		 */
		void customizeFensalor(FensalorProperties properties, FensalorEmbeddedServletContainerFactory factory) {
			if (this.maxSpareThreads > 0) {
				factory.addCustomizers(new FensalorServicesCustomizer() {
					@Override
					public void customize(ServiceManager serviceManager) {
						ThreadPoolService service = (ThreadPoolService) serviceManager
								.getService("fensalor:service=ThreadPool,name=HTTPHandler");
						service.setMaxSpareThreads(Fensalor.this.maxSpareThreads);
					}
				});
			}
			if (this.maxThreads > 0) {
				factory.addCustomizers(new FensalorServicesCustomizer() {
					@Override
					public void customize(ServiceManager serviceManager) {
						ThreadPoolService service = (ThreadPoolService) serviceManager
								.getService("fensalor:service=ThreadPool,name=HTTPHandler");
						service.setMaxThreads(Fensalor.this.maxThreads);
					}
				});
			}
			if (this.minSpareThreads > 0) {
				factory.addCustomizers(new FensalorServicesCustomizer() {
					@Override
					public void customize(ServiceManager serviceManager) {
						ThreadPoolService service = (ThreadPoolService) serviceManager
								.getService("fensalor:service=ThreadPool,name=HTTPHandler");
						service.setMinSpareThreads(Fensalor.this.minSpareThreads);
					}
				});
			}
		}
	}

	public Fensalor getFensalor() {
		return this.fensalor;
	}
}

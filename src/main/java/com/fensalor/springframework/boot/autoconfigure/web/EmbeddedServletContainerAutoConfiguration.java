/*
 * Registers a FensalorEmbeddedServletContainerFactory as the web server factory of a servlet web
 * application. The nested configuration applies only when both the Servlet API and J2EEServer are
 * on the classpath and the current context has no ServletWebServerFactory bean of its own. The
 * outer class also imports FensalorServerPropertiesAutoConfiguration, so the properties customizer
 * that tunes this factory is registered with it.
 */
package com.fensalor.springframework.boot.autoconfigure.web;

import com.fensalor.server.J2EEServer;
import com.fensalor.springframework.boot.context.embedded.FensalorEmbeddedServletContainerFactory;

import javax.servlet.Servlet;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;

/**
 * Highest precedence lets this configuration register its factory before later auto-configurations
 * that back off once a ServletWebServerFactory exists.
 */
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@Configuration
@ConditionalOnWebApplication
@Import(FensalorServerPropertiesAutoConfiguration.class)
public class EmbeddedServletContainerAutoConfiguration {
	// 注册ApusicEmbeddedServletContainerFactory
	@Configuration
	@ConditionalOnClass({ Servlet.class, J2EEServer.class })
	@ConditionalOnMissingBean(value = ServletWebServerFactory.class, search = SearchStrategy.CURRENT)
	public static class EmbeddedFensalor {

		// Built with no arguments; Spring Boot's factory customizers, FensalorProperties among
		// them, adjust it before getWebServer is called.
		@Bean
		public FensalorEmbeddedServletContainerFactory fensalorEmbeddedServletContainerFactory() {
			return new FensalorEmbeddedServletContainerFactory();
		}

	}
}

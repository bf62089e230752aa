/*
 * Enables configuration properties binding and, in a servlet web application, registers the
 * FensalorProperties customizer as a bean, so its "server" values are bound and later applied to
 * the Fensalor factory.
 */
package com.fensalor.springframework.boot.autoconfigure.web;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/*
 * 这个自动注册用来、自定义的ApusicProperties
 */


@Configuration
@EnableConfigurationProperties
@ConditionalOnWebApplication
public class FensalorServerPropertiesAutoConfiguration {

	/**
	 * Created only if the current context has no FensalorProperties bean yet; parent contexts are
	 * not searched.
	 */
	@Bean
	@ConditionalOnMissingBean(search = SearchStrategy.CURRENT)
	public FensalorProperties fensalorProperties() {
		// Created empty; the properties binder fills in the name and the nested thread settings
		// after construction.
		return new FensalorProperties();
	}
}

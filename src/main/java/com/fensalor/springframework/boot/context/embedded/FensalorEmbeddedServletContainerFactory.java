/*
 * Builds an embedded Fensalor server from the settings held by AbstractServletWebServerFactory.
 * getWebServer reads the domain home and starts the server in embedded mode. It then stops the
 * Muxer and applies address, port, SSL, session and service-customizer settings. Next it builds an
 * application and a web module, adds them to the default virtual host and starts the context with
 * Spring's initializers. The returned container reopens the Muxer when Spring calls start.
 * Customizers count only if they are added before getWebServer, and domainhome is shared by
 * initialENV, the embedded start and configJ2EEApplication.
 */
package com.fensalor.springframework.boot.context.embedded;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.net.Muxer;
import com.fensalor.net.MuxerMBean;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.service.ServiceManager;
import com.fensalor.springframework.boot.autoconfigure.web.FensalorServicesCustomizer;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.web.WebService;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.session.DBSessionStoreServiceMBean;
import com.fensalor.web.session.FileSessionStoreServiceMBean;
import com.fensalor.web.session.LDBSessionStoreServiceMBean;
import com.fensalor.web.session.SessionService;
import com.fensalor.web.session.SessionServiceMBean;
import com.fensalor.web.session.SessionStoreService;
import com.fensalor.web.session.SessionStoreServiceMBean;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.security.jacc.PolicyContextException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.Ssl;
import org.springframework.boot.web.server.WebServer;
import org.springframework.boot.web.server.WebServerException;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.server.AbstractServletWebServerFactory;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.ClassUtils;
import org.springframework.util.ResourceUtils;

public class FensalorEmbeddedServletContainerFactory extends AbstractServletWebServerFactory implements ResourceLoaderAware, ConfigurableServletWebServerFactory{
	
	/**
	 * Names the system property for the domain directory; its value is passed to startEmbedded,
	 * and its "deploy" subdirectory becomes the application's extend dir.
	 */
	private final static String DOMAIN_HOME = "com.fensalor.domain.home";
	/**
	 * Set to the Fensalor policy factory only when absent, so a value supplied beforehand wins.
	 */
	private final static String POLICY_CONF_FACTORY_PROP = "javax.security.jacc.PolicyConfigurationFactory.provider";	
	private static final Set<Class<?>> NO_CLASSES = Collections.emptySet();
	
	private Log logger = LogFactory.getLog(FensalorEmbeddedServletContainerFactory.class);
	/**
	 * Filled by addCustomizers and run in insertion order by configServiceCustomizers during
	 * getWebServer; a customizer added later does not reach a server that is already built.
	 */
	private List<FensalorServicesCustomizer> customizers = new ArrayList<>();
	private ResourceLoader resourceLoader;
	/**
	 * Reassigned by initialENV on every getWebServer call; it stays null when the property is
	 * undefined, and startup then goes on with that null.
	 */
	private String domainhome;
	
	//ConfigurableWebServerFactory  Creates a new {@link WebServer} instance.
	@Override
	public WebServer getWebServer(ServletContextInitializer... servletContextInitializers) {
		//初始化环境变量需要
		initialENV();
		
		// Created outside the try so the catch block can stop it when any later step fails.
		J2EEServer fensalorService = new J2EEServer();		
		try {
			fensalorService.startEmbedded(null, domainhome);
			
			// The Muxer is stopped right after embedded startup, so it accepts no connections
			// while configServer changes its address, port and SSL;
			// FensalorEmbeddedServletContainer.start starts it again.
			pauseEndpoint();
			configServer();			
			J2EEApplication app = new J2EEApplication();
			configJ2EEApplication(app);
			
			WebModule webModule = new WebModule(app, "", null);
			configWebModule(webModule);
			
			File docBase = getValidDocumentRoot();
			// With no usable document root, such as when running from a packaged jar, a temporary
			// directory prefixed "Fensalor-application" is used instead, so load always receives a
			// directory.
			docBase = (docBase != null ? docBase : this.createTempDir("Fensalor-application"));
			webModule.load(docBase, null);
			
			WebService webService = WebService.getInstance();
			VirtualHost host = webService.getHttpServer().getDefaultVirtualHost();
			// Added without starting so the initializer can be attached first. mergeInitializers
			// combines the passed initializers with the factory's own, and starting the context
			// then runs FensalorStarter with them.
			WebContainer context = host.addContextWithoutStart(webModule);			
			context.addServletContainerInitializer(new FensalorStarter(mergeInitializers(servletContextInitializers)), NO_CLASSES);
			context.start();			
		} catch (Exception e) {			
			if(logger.isErrorEnabled()){
				logger.error(e);
			}
			// Any setup failure is logged, the server started above is stopped, and the failure is
			// rethrown unchecked; no WebServer is returned.
			fensalorService.stop();
			throw new RuntimeException(e);
		}
		
		// The returned server is still paused, because the Muxer stays stopped until Spring calls
		// start.
		return new FensalorEmbeddedServletContainer(fensalorService);
	}

	/**
	 * Locale mappings keep only the language, so en_US and en_GB both register under "en". Spring
	 * error pages are copied into Fensalor's ErrorPage type as status code, exception name and
	 * path.
	 */
	private void configWebModule(WebModule webModule) {		
		webModule.setContextRoot(getContextPath());		
		webModule.setDisplayName(getDisplayName());
		
		for (ErrorPage errorPage : getErrorPages()) {
			webModule.addErrorPage(new com.fensalor.deploy.runtime.ErrorPage(errorPage.getStatusCode(),
					errorPage.getExceptionName(), errorPage.getPath()));
		}
		
		for (Map.Entry<Locale, Charset> entry : getLocaleCharsetMappings().entrySet()) {
			webModule.addLocaleEncodingMapping(entry.getKey().getLanguage(), entry.getValue().name());
		}
		
		for (MimeMappings.Mapping mapping : getMimeMappings().getAll()) {
			webModule.addMimeType(mapping.getExtension(), mapping.getMimeType());
		}
	}

	/**
	 * Uses Spring's resource-loader class loader when one was supplied, otherwise Spring's
	 * default, wrapped in a DynamicClassLoader. initialJACC runs after the loader and extend dir
	 * are set. Its exceptions reach getWebServer, which then stops the server.
	 */
	private void configJ2EEApplication(J2EEApplication app) throws PolicyContextException, ClassNotFoundException {
		ClassLoader parentCL = this.resourceLoader != null ? this.resourceLoader.getClassLoader()
				: ClassUtils.getDefaultClassLoader();		
		app.setClassLoader(new DynamicClassLoader(parentCL));		
		app.setExtendDir(new File(domainhome, "deploy"));		
		app.initialJACC();		
	}

	private void pauseEndpoint() {				
		MuxerMBean muxerMBean = (MuxerMBean)Config.getService(Muxer.OBJECT_NAME);
		if(muxerMBean != null){
			muxerMBean.stop();
		}
	}	
	
	private void configServer() {
		MuxerMBean muxerMBean = (MuxerMBean)Config.getService(Muxer.OBJECT_NAME);
		if(muxerMBean != null){
			// The address is set only when one is configured; otherwise the Muxer keeps its own.
			if(getAddress() != null){
				muxerMBean.setAddress(getAddress().getHostAddress());
			}			
			Ssl ssl = getSsl();
			if(ssl != null && ssl.isEnabled()){
				configSsl(muxerMBean, ssl);
				// With SSL enabled the configured port becomes the secure port, and the plain port
				// is not set.
				muxerMBean.setSecurePort(getPort());
			}else{								
				muxerMBean.setPort(getPort());
			}
		}
		// Session settings and service customizers apply even when no Muxer service exists.
		// Customizers run last, so any value they set comes after the settings above.
		configSession();
		configServiceCustomizers();
	}
	
	private void configServiceCustomizers() {
		ServiceManager serviceManager = Config.getServiceManager();
		// With no ServiceManager, every registered customizer is skipped without error.
		if(serviceManager!= null){
			for(FensalorServicesCustomizer customizer: this.customizers){
				customizer.customize(serviceManager);
			}
		}
		
	}
	
	/**
	 * Session persistence is always switched on, and the timeout is given in seconds: a 30-minute
	 * timeout becomes 1800. A valid store directory is applied only to a file, DB or LDB store;
	 * other store types are left unchanged.
	 */
	private void configSession() {
		SessionServiceMBean service = (SessionServiceMBean) Config.getService(SessionService.OBJECT_NAME);		
		service.setPersisteSession(true);
		service.setDefaultSessionTimeout((int) TimeUnit.MINUTES.toSeconds(getSessionTimeoutInMinutes()));
		
		File sessionStoreDir = getValidSessionStoreDir();
		if(sessionStoreDir != null){
			SessionStoreServiceMBean sessionStore = (SessionStoreServiceMBean)Config.getService(SessionStoreService.OBJECT_NAME);			
			if(sessionStore instanceof FileSessionStoreServiceMBean){
				((FileSessionStoreServiceMBean)sessionStore).setDirectory(sessionStoreDir.getAbsolutePath());				
			}else if(sessionStore instanceof DBSessionStoreServiceMBean){
				((DBSessionStoreServiceMBean)sessionStore).setDirectory(sessionStoreDir.getAbsolutePath());	
			}else if(sessionStore instanceof LDBSessionStoreServiceMBean){
				((LDBSessionStoreServiceMBean)sessionStore).setDirectory(sessionStoreDir.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Whole minutes with a floor of one: 90 seconds gives 1, and 30 seconds gives toMinutes 0,
	 * which is raised to 1. A null, zero or negative timeout gives 0.
	 */
	private long getSessionTimeoutInMinutes() {
		Duration sessionTimeout = getSession().getTimeout();
		if (isZeroOrLess(sessionTimeout)) {
			return 0;
		}
		return Math.max(sessionTimeout.toMinutes(), 1);
	}
	
	private boolean isZeroOrLess(Duration sessionTimeout) {
		return sessionTimeout == null || sessionTimeout.isNegative() || sessionTimeout.isZero();
	}
	
	/**
	 * Client auth NEED sends "true" and WANT sends "want". The switch has no default, so NONE
	 * leaves the Muxer's setting as it is.
	 */
	private void configSsl(MuxerMBean muxerMBean, Ssl ssl) {
		muxerMBean.setSSLEnabled(ssl.isEnabled());
		muxerMBean.setSecurePort(getPort());
		muxerMBean.setSSLProtocol(ssl.getProtocol());
		
		configureSslKeyStore(muxerMBean, ssl);
		configureSslTrustStore(muxerMBean, ssl);
		if (ssl.getClientAuth() != null) {
			switch (ssl.getClientAuth()) {
			case NEED:
				muxerMBean.setNeedClientAuth(Boolean.TRUE.toString());
				break;
			case WANT:
				muxerMBean.setNeedClientAuth("want");
				break;
			}
		}		
	}
	
	/**
	 * ResourceUtils.getURL resolves locations such as "classpath:keystore.p12" to a URL string. A
	 * missing store raises WebServerException, which getWebServer stops the server for and
	 * rethrows wrapped.
	 */
	private void configureSslKeyStore(MuxerMBean muxerMBean, Ssl ssl) {
		try {
			muxerMBean.setKeyStore(ResourceUtils.getURL(ssl.getKeyStore()).toString());
		} catch (FileNotFoundException ex) {
			throw new WebServerException("Could not load key store: " + ex.getMessage(), ex);
		}
		if (ssl.getKeyStoreType() != null) {
			muxerMBean.setKeyStoreType(ssl.getKeyStoreType());
		}
		if (ssl.getKeyStorePassword() != null) {
			muxerMBean.setKeyStorePassword(ssl.getKeyStorePassword());
		}
		if (ssl.getKeyPassword() != null) {
			muxerMBean.setKeyPassword(ssl.getKeyPassword());
		} else {
			// fall back to the key store password
			muxerMBean.setKeyPassword(ssl.getKeyStorePassword());
		}
	}

	private void configureSslTrustStore(MuxerMBean muxerMBean, Ssl ssl) {
		if (ssl.getTrustStore() != null) {
			try {
				muxerMBean.setTrustStore(ResourceUtils.getURL(ssl.getTrustStore()).toString());
			} catch (FileNotFoundException ex) {
				throw new WebServerException("Could not load trust store: " + ex.getMessage(), ex);
			}
		}
		// The trust store location is optional, but the password is always passed, even when null.
		muxerMBean.setTrustStorePassword(ssl.getTrustStorePassword());
		if (ssl.getTrustStoreType() != null) {
			muxerMBean.setTrustStoreType(ssl.getTrustStoreType());
		}		
	}
	
	/**
	 * Called at the start of every getWebServer. An undefined domain home is only logged, not
	 * thrown.
	 */
	private void initialENV(){
		//Jacc环境默认配置
		if(System.getProperty(POLICY_CONF_FACTORY_PROP) == null){
			System.setProperty(POLICY_CONF_FACTORY_PROP, "com.fensalor.security.jacc.PolicyConfigurationFactoryImpl");
		}
		//apusic数据目录		
		domainhome = System.getProperty(DOMAIN_HOME);
		if(domainhome == null){
			if(logger.isErrorEnabled()){
				logger.error("Had not defined Fensalor domain home.");
			}
		}else{
			if(logger.isDebugEnabled()){
				logger.debug("Using Fensalor domain home: " + domainhome);
			}
		}		
	}
	
	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}
	
	/**
	 * Appends and keeps duplicates, so the same customizer added twice runs twice.
	 */
	public void addCustomizers(FensalorServicesCustomizer... customizers) {
		this.customizers.addAll(Arrays.asList(customizers));
	}
	
}

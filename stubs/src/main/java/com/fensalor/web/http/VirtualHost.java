/* Stand-in for the Fensalor server: a virtual host, a Tomcat host that web modules are added to. */
package com.fensalor.web.http;

import com.fensalor.deploy.runtime.ErrorPage;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.server.Config;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.session.SessionService;
import com.fensalor.web.session.SessionStoreService;

import java.io.File;

import org.apache.catalina.Host;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;

/**
 * Builds a Tomcat StandardContext from a WebModule's root, doc base, class loader, error pages,
 * encodings and MIME types. It sets the timeout in minutes (the default 1800 seconds gives 30) and
 * a StandardManager, then adds the context to the Host unstarted.
 */
public class VirtualHost {

	private final Host host;

	public VirtualHost(Host host) {
		this.host = host;
	}

	public WebContainer addContextWithoutStart(WebModule webModule) {
		StandardContext context = new StandardContext();
		context.setName(webModule.getContextRoot());
		context.setPath(webModule.getContextRoot());
		context.setDisplayName(webModule.getDisplayName());
		context.setDocBase(webModule.getDocBase().getAbsolutePath());
		context.setParentClassLoader(webModule.getApplication().getClassLoader());
		context.setDelegate(true);
		// Leak detection that needs --add-opens on Java 17 is left off.
		context.setClearReferencesObjectStreamClassCaches(false);
		context.setClearReferencesThreadLocals(false);
		context.setClearReferencesRmiTargets(false);
		context.addLifecycleListener(new Tomcat.FixContextListener());
		for (ErrorPage errorPage : webModule.getErrorPages()) {
			org.apache.tomcat.util.descriptor.web.ErrorPage page = new org.apache.tomcat.util.descriptor.web.ErrorPage();
			page.setErrorCode(errorPage.getStatusCode());
			page.setExceptionType(errorPage.getExceptionName());
			page.setLocation(errorPage.getPath());
			context.addErrorPage(page);
		}
		webModule.getLocaleEncodings().forEach(context::addLocaleEncodingMappingParameter);
		webModule.getMimeTypes().forEach(context::addMimeMapping);
		SessionService sessionService = (SessionService) Config.getService(SessionService.OBJECT_NAME);
		SessionStoreService sessionStore = (SessionStoreService) Config.getService(SessionStoreService.OBJECT_NAME);
		context.setSessionTimeout(sessionService.getDefaultSessionTimeout() / 60);
		StandardManager manager = new StandardManager();
		// Sessions are written to the store's folder on stop and read back on start.
		manager.setPathname(sessionService.isPersistSession()
				? new File(sessionStore.getDirectory(), "SESSIONS.ser").getAbsolutePath() : null);
		context.setManager(manager);
		this.host.addChild(context);
		return new WebContainer(context);
	}

}

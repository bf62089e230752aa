/* Stand-in for the Fensalor server: boots an embedded Tomcat on the domain home and registers its services. */
package com.fensalor.server;

import com.fensalor.net.Muxer;
import com.fensalor.service.ServiceManager;
import com.fensalor.util.ThreadPoolService;
import com.fensalor.web.WebService;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.VirtualHost;
import com.fensalor.web.session.SessionService;
import com.fensalor.web.session.SessionStoreService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;

public class J2EEServer {

	private Tomcat tomcat;

	private Muxer muxer;

	public void startEmbedded(String serverName, String domainHome) throws Exception {
		File home = (domainHome != null) ? new File(domainHome) : Files.createTempDirectory("fensalor-domain").toFile();
		Properties settings = new Properties();
		File settingsFile = new File(home, "server.properties");
		if (settingsFile.isFile()) {
			try (InputStream in = new FileInputStream(settingsFile)) {
				settings.load(in);
			}
		}
		this.tomcat = new Tomcat();
		this.tomcat.setBaseDir(home.getAbsolutePath());
		StandardHost host = (StandardHost) this.tomcat.getHost();
		host.setAutoDeploy(false);
		// Web modules are added unstarted and started by their own WebContainer.
		host.setStartChildren(false);
		ThreadPoolService pool = new ThreadPoolService(settings);
		this.muxer = new Muxer(this.tomcat.getService(), pool);
		ServiceManager serviceManager = new ServiceManager();
		serviceManager.register(Muxer.OBJECT_NAME, this.muxer);
		serviceManager.register(ThreadPoolService.OBJECT_NAME, pool);
		serviceManager.register(SessionService.OBJECT_NAME, new SessionService());
		serviceManager.register(SessionStoreService.OBJECT_NAME, new SessionStoreService());
		Config.serviceManager = serviceManager;
		WebService.setInstance(new WebService(new HttpServer(new VirtualHost(host))));
		this.tomcat.start();
		this.muxer.start();
	}

	public void stop() {
		if (this.tomcat == null) {
			return;
		}
		try {
			this.muxer.stop();
			this.tomcat.stop();
			this.tomcat.destroy();
		}
		catch (LifecycleException ex) {
			throw new IllegalStateException("Fensalor server did not stop", ex);
		}
		finally {
			this.tomcat = null;
			Config.serviceManager = null;
		}
	}

}

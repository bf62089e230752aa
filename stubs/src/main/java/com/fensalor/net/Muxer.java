/* Stand-in for the Fensalor server: the listener, a Tomcat connector run by the HTTPHandler pool. */
package com.fensalor.net;

import com.fensalor.server.VMOptions;
import com.fensalor.util.ThreadPoolService;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

public class Muxer implements MuxerMBean {

	public static final String OBJECT_NAME = "fensalor:service=Muxer";

	private static final Log logger = LogFactory.getLog(Muxer.class);

	private final Service service;

	private final ThreadPoolService pool;

	private Connector connector;

	private String address;

	private int port;

	private int securePort;

	private boolean sslEnabled;

	private String sslProtocol;

	private String needClientAuth;

	private String keyStore;

	private String keyStoreType;

	private String keyStorePassword;

	private String keyPassword;

	private String trustStore;

	private String trustStoreType;

	private String trustStorePassword;

	public Muxer(Service service, ThreadPoolService pool) {
		this.service = service;
		this.pool = pool;
	}

	@Override
	public void start() throws Exception {
		if (!VMOptions.isConnectAnytime() || this.connector != null) {
			return;
		}
		Connector connector = new Connector("HTTP/1.1");
		// A port that can't be bound fails the start.
		connector.setThrowOnFailure(true);
		connector.setPort(this.sslEnabled ? this.securePort : this.port);
		if (this.address != null) {
			connector.setProperty("address", this.address);
		}
		if (this.sslEnabled) {
			configSsl(connector);
		}
		connector.getProtocolHandler().setExecutor(this.pool.start());
		this.connector = connector;
		this.service.addConnector(connector);
		logger.info("Muxer listening on " + ((this.address != null) ? this.address : "*") + ":" + getPort() + " ("
				+ connector.getScheme() + "), HTTPHandler pool: min spare " + this.pool.getMinSpareThreads()
				+ ", max spare " + this.pool.getMaxSpareThreads() + ", max " + this.pool.getMaxThreads());
	}

	private void configSsl(Connector connector) {
		connector.setScheme("https");
		connector.setSecure(true);
		connector.setProperty("SSLEnabled", "true");
		SSLHostConfig sslHostConfig = new SSLHostConfig();
		sslHostConfig.setSslProtocol(this.sslProtocol);
		if (this.needClientAuth != null) {
			sslHostConfig.setCertificateVerification(this.needClientAuth);
		}
		if (this.trustStore != null) {
			sslHostConfig.setTruststoreFile(this.trustStore);
			sslHostConfig.setTruststorePassword(this.trustStorePassword);
			sslHostConfig.setTruststoreType(this.trustStoreType);
		}
		SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig,
				SSLHostConfigCertificate.Type.UNDEFINED);
		certificate.setCertificateKeystoreFile(this.keyStore);
		if (this.keyStoreType != null) {
			certificate.setCertificateKeystoreType(this.keyStoreType);
		}
		certificate.setCertificateKeystorePassword(this.keyStorePassword);
		certificate.setCertificateKeyPassword(this.keyPassword);
		sslHostConfig.addCertificate(certificate);
		connector.addSslHostConfig(sslHostConfig);
	}

	@Override
	public void stop() {
		if (this.connector == null) {
			return;
		}
		try {
			this.service.removeConnector(this.connector);
			this.connector.destroy();
		}
		catch (LifecycleException ex) {
			throw new IllegalStateException("Muxer did not close", ex);
		}
		finally {
			this.connector = null;
			this.pool.stop();
		}
	}

	@Override
	public int getPort() {
		return (this.connector != null) ? this.connector.getLocalPort() : -1;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void setSecurePort(int securePort) {
		this.securePort = securePort;
	}

	@Override
	public void setSSLEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	@Override
	public void setSSLProtocol(String sslProtocol) {
		this.sslProtocol = sslProtocol;
	}

	@Override
	public void setNeedClientAuth(String needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	@Override
	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	@Override
	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	@Override
	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	@Override
	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	@Override
	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	@Override
	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	@Override
	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

}

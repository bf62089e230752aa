/* Stand-in for the Fensalor server: the listener's management interface. */
package com.fensalor.net;

public interface MuxerMBean {

	void start() throws Exception;

	void stop();

	int getPort();

	void setAddress(String address);

	void setPort(int port);

	void setSecurePort(int securePort);

	void setSSLEnabled(boolean sslEnabled);

	void setSSLProtocol(String sslProtocol);

	void setNeedClientAuth(String needClientAuth);

	void setKeyStore(String keyStore);

	void setKeyStoreType(String keyStoreType);

	void setKeyStorePassword(String keyStorePassword);

	void setKeyPassword(String keyPassword);

	void setTrustStore(String trustStore);

	void setTrustStoreType(String trustStoreType);

	void setTrustStorePassword(String trustStorePassword);

}

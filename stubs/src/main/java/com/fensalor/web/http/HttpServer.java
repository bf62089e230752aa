/* Stand-in for the Fensalor server: the HTTP server and its virtual hosts. */
package com.fensalor.web.http;

public class HttpServer {

	private final VirtualHost defaultVirtualHost;

	public HttpServer(VirtualHost defaultVirtualHost) {
		this.defaultVirtualHost = defaultVirtualHost;
	}

	public VirtualHost getDefaultVirtualHost() {
		return this.defaultVirtualHost;
	}

}

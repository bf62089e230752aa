/* Stand-in for the Fensalor server: the web service of the running server. */
package com.fensalor.web;

import com.fensalor.web.http.HttpServer;

public class WebService {

	private static WebService instance;

	private final HttpServer httpServer;

	public WebService(HttpServer httpServer) {
		this.httpServer = httpServer;
	}

	public static WebService getInstance() {
		return instance;
	}

	public static void setInstance(WebService webService) {
		instance = webService;
	}

	public HttpServer getHttpServer() {
		return this.httpServer;
	}

}

/* Stand-in for the Fensalor server: a web module's error page. */
package com.fensalor.deploy.runtime;

public class ErrorPage {

	private final int statusCode;

	private final String exceptionName;

	private final String path;

	public ErrorPage(int statusCode, String exceptionName, String path) {
		this.statusCode = statusCode;
		this.exceptionName = exceptionName;
		this.path = path;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getExceptionName() {
		return this.exceptionName;
	}

	public String getPath() {
		return this.path;
	}

}

/* Stand-in for the Fensalor server: a web module of a deployed application. */
package com.fensalor.deploy.runtime;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebModule {

	private final J2EEApplication application;

	private String contextRoot;

	private String displayName;

	private File docBase;

	private final List<ErrorPage> errorPages = new ArrayList<>();

	private final Map<String, String> localeEncodings = new LinkedHashMap<>();

	private final Map<String, String> mimeTypes = new LinkedHashMap<>();

	public WebModule(J2EEApplication application, String uri, String altDD) {
		this.application = application;
	}

	public void load(File docBase, String altDD) {
		this.docBase = docBase;
	}

	public J2EEApplication getApplication() {
		return this.application;
	}

	public String getContextRoot() {
		return this.contextRoot;
	}

	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public File getDocBase() {
		return this.docBase;
	}

	public List<ErrorPage> getErrorPages() {
		return this.errorPages;
	}

	public void addErrorPage(ErrorPage errorPage) {
		this.errorPages.add(errorPage);
	}

	public Map<String, String> getLocaleEncodings() {
		return this.localeEncodings;
	}

	public void addLocaleEncodingMapping(String locale, String encoding) {
		this.localeEncodings.put(locale, encoding);
	}

	public Map<String, String> getMimeTypes() {
		return this.mimeTypes;
	}

	public void addMimeType(String extension, String mimeType) {
		this.mimeTypes.put(extension, mimeType);
	}

}

/*
 * Serves small endpoints that show what the server set up. They report the handling thread's name,
 * a per-session counter with the session timeout, the servlet context's path, display name and
 * temp dir, and a content type driven by the locale. The static helpers start the application with
 * one extra configuration class, read the bound port from the web server and send GET requests
 * that ask for HTML.
 */
package com.fensalor.springframework.boot;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The small application the tests start on the Fensalor server, with one controller.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@RestController
public class TestApplication {

	@GetMapping("/hello")
	public String hello() {
		return "Hello from " + Thread.currentThread().getName();
	}

	@GetMapping("/session")
	public String session(HttpSession session) {
		Integer count = (Integer) session.getAttribute("count");
		// A new session starts at 1 and each later request adds one; the body prints the stored
		// count and then the timeout in seconds, such as "2 60".
		session.setAttribute("count", (count != null) ? count + 1 : 1);
		return session.getAttribute("count") + " " + session.getMaxInactiveInterval();
	}

	@GetMapping("/context")
	public String context(HttpServletRequest request) {
		ServletContext context = request.getServletContext();
		return context.getContextPath() + " " + context.getServletContextName() + " "
				+ context.getAttribute(ServletContext.TEMPDIR);
	}

	@GetMapping("/locale")
	public void locale(HttpServletResponse response) throws IOException {
		// No charset is given in the content type, so the response's charset is the one mapped to
		// this locale.
		response.setLocale(Locale.JAPANESE);
		response.setContentType("text/plain");
		response.getWriter().write("ja");
	}

	static ConfigurableApplicationContext start(Class<?> source, String... args) {
		// Both classes are sources, so the extra class's beans join TestApplication's;
		// Object.class adds none.
		return new SpringApplicationBuilder(TestApplication.class, source).run(args);
	}

	static int port(ConfigurableApplicationContext context) {
		return ((WebServerApplicationContext) context).getWebServer().getPort();
	}

	static HttpResponse<String> get(HttpClient client, String url) throws Exception {
		// The Accept header asks for HTML, so Spring Boot answers errors with its whitelabel page
		// rather than JSON.
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Accept", "text/html").build(),
				HttpResponse.BodyHandlers.ofString());
	}

}

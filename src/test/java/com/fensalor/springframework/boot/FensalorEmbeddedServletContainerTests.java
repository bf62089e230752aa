/*
 * Starts the test application through Spring Boot and checks the embedded Fensalor container end
 * to end. It checks that the container's web server and factory are in use, that they answer HTTP
 * and that the port is let go on close. It also checks that the unpack listener sets up a private
 * domain home, and that a missing config jar, a failing initializer or a taken port fails the
 * start. Each test starts its own context on port 0 and closes it through try-with-resources.
 */
package com.fensalor.springframework.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fensalor.springframework.boot.context.embedded.FensalorEmbeddedServletContainerFactory;
import com.fensalor.springframework.boot.listener.UnpackApplicationListener;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import javax.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.DefaultBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.DefaultResourceLoader;

class FensalorEmbeddedServletContainerTests {

	private final HttpClient client = HttpClient.newHttpClient();

	@Test
	void controllerAnswersOnTheReportedPortUntilClosed() throws Exception {
		int port;
		// Port 0 lets the server pick a free port, so the real one must be read back from the web
		// server and not from the argument.
		try (ConfigurableApplicationContext context = TestApplication.start(Object.class, "--server.port=0")) {
			assertThat(((WebServerApplicationContext) context).getWebServer().getClass().getSimpleName())
				.isEqualTo("FensalorEmbeddedServletContainer");
			assertThat(context.getBean(FensalorEmbeddedServletContainerFactory.class)).isNotNull();
			port = TestApplication.port(context);
			assertThat(port).isPositive();
			HttpResponse<String> response = TestApplication.get(this.client, "http://localhost:" + port + "/hello");
			assertThat(response.statusCode()).isEqualTo(200);
			// The controller answers with the name of the thread that ran it, so only the prefix
			// is fixed.
			assertThat(response.body()).startsWith("Hello from ");
		}
		// The port is kept outside the try so that, after close, a plain socket connect to it can
		// be shown to be refused.
		assertThatThrownBy(() -> new Socket("localhost", port).close()).isInstanceOf(ConnectException.class);
	}

	@Test
	void serverStartsFromTheUnpackedDomainHome() throws Exception {
		// Cleared first so that a value left by an earlier start in the same JVM can't satisfy the
		// checks below.
		System.clearProperty("com.fensalor.domain.home");
		try (ConfigurableApplicationContext context = TestApplication.start(Object.class, "--server.port=0")) {
			String domainHome = System.getProperty("com.fensalor.domain.home");
			// The domain home must be a folder under java.io.tmpdir whose name begins with
			// fensalor.config., holding server.properties and open to its owner only (rwx------).
			assertThat(domainHome).startsWith(new File(System.getProperty("java.io.tmpdir"), "fensalor.config.").getPath());
			assertThat(new File(domainHome, "server.properties")).isFile();
			assertThat(Files.getPosixFilePermissions(Path.of(domainHome))).isEqualTo(PosixFilePermissions.fromString("rwx------"));
			String body = TestApplication.get(this.client, "http://localhost:" + TestApplication.port(context) + "/context").body();
			// The /context body ends with the servlet context's temp dir attribute, which must lie
			// in the work folder of that domain home.
			assertThat(body).contains(new File(domainHome, "work").getPath());
		}
	}

	@Test
	void startFailsWithoutFensalorConfig() {
		SpringApplication application = new SpringApplication();
		// A class loader with no URLs and the bootstrap loader as parent finds none of the
		// application's resources, so the listener can't see the config jar.
		application.setResourceLoader(new DefaultResourceLoader(new URLClassLoader(new URL[0], null)));
		ApplicationStartingEvent event = new ApplicationStartingEvent(new DefaultBootstrapContext(), application,
				new String[0]);
		// The listener is called directly with the starting event, without running the
		// application.
		assertThatIllegalStateException().isThrownBy(() -> new UnpackApplicationListener().onApplicationEvent(event))
			.withMessage("Miss fensalor config jar file");
	}

	@Test
	void failingServletContextInitializerOrTakenPortFailsStart() throws Exception {
		// hasStackTraceContaining searches the whole cause chain, so the check holds however
		// Spring wraps the failure of the web module start.
		assertThatThrownBy(() -> TestApplication.start(FailingInitializer.class, "--server.port=0").close())
			.hasStackTraceContaining("did not start");
		// The ServerSocket keeps an ephemeral port bound while the second start tries to listen on
		// it.
		try (ServerSocket taken = new ServerSocket(0)) {
			assertThatThrownBy(() -> TestApplication.start(Object.class, "--server.port=" + taken.getLocalPort()).close())
				.hasStackTraceContaining("Unable to start embedded Fensalor server");
		}
	}

	/**
	 * Extra configuration whose one bean is an initializer that throws on every call.
	 */
	static class FailingInitializer {

		@Bean
		ServletContextInitializer failing() {
			return (servletContext) -> {
				throw new ServletException("failing initializer");
			};
		}

	}

}

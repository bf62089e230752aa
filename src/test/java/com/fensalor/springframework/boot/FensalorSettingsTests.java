/*
 * Checks that Spring Boot server settings reach the Fensalor server: thread pool sizes, SSL with
 * and without client certificates, the bind address, session timeout and persistence, error pages,
 * MIME and locale charset mappings, document root, context path and display name. Each test starts
 * the shared test application with command-line properties, and some tests add the Customized
 * configuration. Customized's customizer also records the listener's port in a static field while
 * the server starts. The client keeps cookies, so the requests of one test share an HTTP session.
 */
package com.fensalor.springframework.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fensalor.net.Muxer;
import com.fensalor.net.MuxerMBean;
import com.fensalor.server.Config;
import com.fensalor.springframework.boot.context.embedded.FensalorEmbeddedServletContainerFactory;
import com.fensalor.util.ThreadPoolService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.Socket;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

class FensalorSettingsTests {

	/**
	 * Set from the service-manager customizer in Customized while the server starts.
	 */
	static int portWhenCustomized;

	/**
	 * Static so the static Customized bean can use it; JUnit makes one folder for the class,
	 * shared by all its tests.
	 */
	@TempDir
	static Path folder;

	/**
	 * The cookie manager carries the session cookie from request to request, which the restart
	 * test needs to reach the same session on the second server.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@Test
	void threadSettingsAndServicesCustomizerReachTheServer() throws Exception {
		// The test expects max threads and min spare threads to reach the pool, while a max spare
		// of 0 leaves the pool at 25.
		try (ConfigurableApplicationContext context = TestApplication.start(Customized.class, "--server.port=0",
				"--server.fensalor.max-threads=7", "--server.fensalor.min-spare-threads=2",
				"--server.fensalor.max-spare-threads=0")) {
			ThreadPoolService pool = (ThreadPoolService) Config.getService(ThreadPoolService.OBJECT_NAME);
			assertThat(pool.getMaxThreads()).isEqualTo(7);
			assertThat(pool.getMinSpareThreads()).isEqualTo(2);
			assertThat(pool.getMaxSpareThreads()).isEqualTo(25);
			String url = "http://localhost:" + TestApplication.port(context) + "/hello";
			// The thread name shows the request ran on a thread of the HTTPHandler pool.
			assertThat(TestApplication.get(this.client, url).body()).startsWith("Hello from HTTPHandler-");
			// -1 is what the Muxer reports before it has a connector, so the customizer ran before
			// the listener opened.
			assertThat(portWhenCustomized).isEqualTo(-1);
		}
	}

	@Test
	void sslServesHttpsAndRefusesClientsWithoutCertificateWhenNeeded() throws Exception {
		// The client trusts the certificates of the same PKCS12 store the server uses, so the
		// server's certificate is accepted.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = getClass().getResourceAsStream("/fensalor.p12")) {
			keyStore.load(in, "secret".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// No key managers are given, so this client has no certificate to present.
		sslContext.init(null, trust.getTrustManagers(), null);
		HttpClient client = HttpClient.newBuilder().sslContext(sslContext).build();
		String[] ssl = { "--server.port=0", "--server.ssl.key-store=classpath:fensalor.p12",
				"--server.ssl.key-store-type=PKCS12", "--server.ssl.key-store-password=secret" };
		try (ConfigurableApplicationContext context = TestApplication.start(Object.class, ssl)) {
			String url = "https://localhost:" + TestApplication.port(context) + "/hello";
			assertThat(TestApplication.get(client, url).statusCode()).isEqualTo(200);
		}
		// The second start requires a client certificate; the client has none, so the handshake
		// fails and send throws an IOException.
		try (ConfigurableApplicationContext context = TestApplication.start(Object.class, ssl[0], ssl[1], ssl[2],
				ssl[3], "--server.ssl.client-auth=need", "--server.ssl.trust-store=classpath:fensalor.p12",
				"--server.ssl.trust-store-password=secret")) {
			String url = "https://localhost:" + TestApplication.port(context) + "/hello";
			assertThatThrownBy(() -> TestApplication.get(client, url)).isInstanceOf(IOException.class);
		}
		// A key store missing from the classpath must fail the start with this message.
		assertThatThrownBy(() -> TestApplication.start(Object.class, ssl[0], "--server.ssl.key-store=classpath:none.p12"))
			.hasStackTraceContaining("Could not load key store");
		// With server.ssl.enabled=false the server answers plain HTTP on its port.
		try (ConfigurableApplicationContext context = TestApplication.start(Object.class, ssl[0], "--server.ssl.enabled=false")) {
			String url = "http://localhost:" + TestApplication.port(context) + "/hello";
			assertThat(TestApplication.get(client, url).statusCode()).isEqualTo(200);
		}
	}

	@Test
	void serverListensOnTheConfiguredAddressOnly() throws Exception {
		try (ConfigurableApplicationContext context = TestApplication.start(Object.class, "--server.port=0",
				"--server.address=127.0.0.1")) {
			int port = TestApplication.port(context);
			assertThat(TestApplication.get(this.client, "http://127.0.0.1:" + port + "/hello").statusCode()).isEqualTo(200);
			assertThatThrownBy(() -> new Socket("127.0.0.2", port).close()).isInstanceOf(ConnectException.class);
		}
	}

	@Test
	void sessionsTimeOutAsSetAndPersistAcrossRestarts() throws Exception {
		// Sessions are stored in a folder of the class-wide temp dir, so the second start can load
		// what the first one saved.
		String[] args = { "--server.port=0", "--server.servlet.session.timeout=30s",
				"--server.servlet.session.store-dir=" + folder.resolve("sessions") };
		try (ConfigurableApplicationContext context = TestApplication.start(Object.class, args)) {
			String url = "http://localhost:" + TestApplication.port(context) + "/session";
			// The body is the session count and the max inactive interval in seconds; the 30s
			// setting is expected to show as 60.
			assertThat(TestApplication.get(this.client, url).body()).isEqualTo("1 60");
		}
		try (ConfigurableApplicationContext context = TestApplication.start(Object.class, args)) {
			String url = "http://localhost:" + TestApplication.port(context) + "/session";
			// A count of 2 after the restart shows the session was saved to the store dir,
			// reloaded, and found again by its cookie.
			assertThat(TestApplication.get(this.client, url).body()).isEqualTo("2 60");
		}
	}

	@Test
	void errorPagesMimeMappingsAndLocaleCharsets() throws Exception {
		try (ConfigurableApplicationContext context = TestApplication.start(Customized.class, "--server.port=0",
				"--server.servlet.encoding.mapping.ja=Shift_JIS")) {
			String url = "http://localhost:" + TestApplication.port(context);
			// An unknown path gives 404 with the whitelabel page because the request's Accept
			// header asks for HTML.
			HttpResponse<String> error = TestApplication.get(this.client, url + "/nowhere");
			assertThat(error.statusCode()).isEqualTo(404);
			assertThat(error.body()).contains("Whitelabel Error Page");
			// The .foo mapping comes from the Customized customizer, and the file is served from
			// its document root.
			assertThat(TestApplication.get(this.client, url + "/hello.foo").headers().firstValue("Content-Type"))
				.hasValue("application/x-foo");
			// The ja mapping to Shift_JIS supplies the charset for the Japanese locale set by the
			// endpoint.
			assertThat(TestApplication.get(this.client, url + "/locale").headers().firstValue("Content-Type"))
				.hasValue("text/plain;charset=Shift_JIS");
		}
	}

	@Test
	void documentRootContextPathAndDisplayNameAreTheServletContexts() throws Exception {
		try (ConfigurableApplicationContext context = TestApplication.start(Customized.class, "--server.port=0",
				"--server.servlet.context-path=/app", "--server.servlet.application-display-name=Fensalor test")) {
			String url = "http://localhost:" + TestApplication.port(context) + "/app";
			// Static files under the context path resolve against the document root set by the
			// customizer.
			assertThat(TestApplication.get(this.client, url + "/hello.foo").body()).isEqualTo("from the document root");
			// The body is path, display name and temp dir, so only the first two parts are fixed.
			assertThat(TestApplication.get(this.client, url + "/context").body()).startsWith("/app Fensalor test ");
		}
	}

	/**
	 * Added next to TestApplication by the tests that need it; building its bean writes a file
	 * into the document root before the server starts.
	 */
	static class Customized {

		@Bean
		WebServerFactoryCustomizer<FensalorEmbeddedServletContainerFactory> customizer() throws IOException {
			// createDirectories accepts a folder that already exists, so later starts in the class
			// reuse it.
			File documentRoot = Files.createDirectories(folder.resolve("root")).toFile();
			Files.writeString(new File(documentRoot, "hello.foo").toPath(), "from the document root");
			return (factory) -> {
				factory.setDocumentRoot(documentRoot);
				// The factory's current mappings are copied before foo is added, so the defaults
				// stay in force.
				MimeMappings mimeMappings = new MimeMappings(factory.getMimeMappings());
				mimeMappings.add("foo", "application/x-foo");
				factory.setMimeMappings(mimeMappings);
				// Runs against the Fensalor service manager; the port read here is kept for the
				// thread test to check.
				factory.addCustomizers((serviceManager) -> portWhenCustomized = ((MuxerMBean) serviceManager
					.getService(Muxer.OBJECT_NAME)).getPort());
			};
		}

	}

}

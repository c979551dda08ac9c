package com.norlelio.ksr;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.webapp.WebAppContext;

import stub.ar.ArServer;

/**
 * The program as a user starts it, for the tests: one AR stand-in server and the web application (a copy of
 * src/main/webapp named "kinetic", with DATA_DIRECTORY under target/test-env) in an embedded Jetty, started
 * once per test JVM.
 */
public class TestEnvironment {
	private static TestEnvironment instance;

	public final ArServer ar;
	public final Server jetty;
	public final File dataDirectory;
	public final int port;

	public static synchronized TestEnvironment get() throws Exception {
		if (instance == null) {
			instance = new TestEnvironment();
		}
		return instance;
	}

	private TestEnvironment() throws Exception {
		ar = ArServer.start(0, "Demo", "demo");
		File base = new File("target/test-env").getAbsoluteFile();
		FileUtils.deleteDirectory(base);
		File webapp = new File(base, "kinetic");
		dataDirectory = new File(base, "data");
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
		File webXml = new File(webapp, "WEB-INF/web.xml");
		String descriptor = new String(Files.readAllBytes(webXml.toPath()), StandardCharsets.UTF_8);
		Files.write(webXml.toPath(), descriptor.replace("${data.directory}", dataDirectory.getPath()).getBytes(StandardCharsets.UTF_8));

		jetty = new Server(0);
		WebAppContext context = new WebAppContext(webapp.getPath(), "/kinetic");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.containerInitializers",
			Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute("org.apache.tomcat.JarScanner", new StandardJarScanner());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		jetty.setHandler(context);
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + "/kinetic" + path;
	}

	/** A browser: keeps cookies, follows no redirects, sends the CsrfToken cookie back as a parameter on posts. */
	public Browser browser() {
		return new Browser();
	}

	public class Browser {
		public final CookieManager cookies = new CookieManager();
		public final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
			.followRedirects(HttpClient.Redirect.NEVER).build();

		public HttpResponse<String> get(String path) throws IOException, InterruptedException {
			return client.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(),
				HttpResponse.BodyHandlers.ofString());
		}

		/** Follows redirects within the application, returning the last response. */
		public HttpResponse<String> follow(HttpResponse<String> response) throws IOException, InterruptedException {
			for (int i = 0; i < 10 && response.statusCode() / 100 == 3; i++) {
				URI location = response.uri().resolve(response.headers().firstValue("Location").get());
				response = client.send(HttpRequest.newBuilder(location).GET().build(), HttpResponse.BodyHandlers.ofString());
			}
			return response;
		}

		public HttpResponse<String> post(String path, String... namesAndValues) throws IOException, InterruptedException {
			Map<String, String> form = new LinkedHashMap<String, String>();
			for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
				form.put(namesAndValues[i], namesAndValues[i + 1]);
			}
			if (!form.containsKey("CsrfToken") && cookie("CsrfToken") != null) {
				form.put("CsrfToken", cookie("CsrfToken"));
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : form.entrySet()) {
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
			return client.send(HttpRequest.newBuilder(URI.create(url(path)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}

		public String cookie(String name) {
			for (HttpCookie c : cookies.getCookieStore().getCookies()) {
				if (c.getName().equals(name)) {
					return c.getValue();
				}
			}
			return null;
		}
	}
}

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
import com.norlelio.ksr.models.Template;

import stub.ar.ArServer;

/**
 * The program as a user starts it, for the tests: one AR stand-in server and the web application (a copy of
 * src/main/webapp named "kinetic", with DATA_DIRECTORY under target/test-env) in an embedded Jetty, started
 * once per test JVM.
 */
public class TestEnvironment {
	/**
	 * One environment per JVM, so state such as the install and the config password carries from
	 * test to test.
	 */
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
		// Removes the previous run's data, so every JVM starts uninstalled and the wizard runs
		// from scratch.
		FileUtils.deleteDirectory(base);
		File webapp = new File(base, "kinetic");
		dataDirectory = new File(base, "data");
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
		File webXml = new File(webapp, "WEB-INF/web.xml");
		String descriptor = new String(Files.readAllBytes(webXml.toPath()), StandardCharsets.UTF_8);
		// Only the copy's descriptor is rewritten; src/main/webapp stays untouched.
		Files.write(webXml.toPath(), descriptor.replace("${data.directory}", dataDirectory.getPath()).getBytes(StandardCharsets.UTF_8));

		jetty = new Server(0);
		WebAppContext context = new WebAppContext(webapp.getPath(), "/kinetic");
		// Parent-first loading makes the web app share the test's classes and statics, which the
		// tests read directly (AdapterFactoryManager, RemedyHandler).
		context.setParentLoaderPriority(true);
		// These three settings let the embedded Jetty compile the JSPs with Jasper.
		context.setAttribute("org.eclipse.jetty.containerInitializers",
			Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute("org.apache.tomcat.JarScanner", new StandardJarScanner());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		jetty.setHandler(context);
		jetty.start();
		// The real port is known only after start, because the server was created with port 0.
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	/** The last installation state the wizard's progress reported (JSON), once installed() has run. */
	public String installationState;

	/**
	 * Installs the application against the AR stand-in through the setup wizard, as a user does, once: config
	 * login admin/admin, welcome, local admin admin/admin, AR server (localhost, the stand-in's port, Demo/demo),
	 * the optional steps left empty, install, progress until Complete, finish. Afterwards the app is in normal
	 * mode. Throws if the install does not complete.
	 */
	public synchronized void installed() throws Exception {
		// Set only after a completed install, so a failed run throws and the next call tries
		// again.
		if (installationState != null) {
			return;
		}
		Browser browser = browser();
		HttpResponse<String> response = startWizard(browser);
		// The page is something else on a server that is already installed, which offers Add Web
		// Server instead.
		if (!response.body().contains("<h1>Install</h1>")) {
			throw new IllegalStateException("The setup wizard offers no install: " + response.body());
		}
		browser.post("/app/installer/process", "confirmedAction", "License");
		browser.post("/app/installer/process", "confirmedAction", "Midtier", "configurationValue[licenseRequest]", "",
			"configurationValue[licenseSurvey]", "", "configurationValue[licenseManager]", "");
		browser.post("/app/installer/process", "confirmedAction", "Task", "configurationValue[midtierServer]", "");
		browser.post("/app/installer/process", "confirmedAction", "Task4", "configurationValue[defaultTaskVersion]", Template.TaskEngine.KINETIC_TASK_4_PLUS);
		browser.post("/app/installer/process", "confirmedAction", "Install Summary", "task4Server[serverName]", "");
		browser.post("/app/installer/process", "confirmedAction", "Install");
		String state = null;
		// Up to 600 polls 200 ms apart, about two minutes.
		for (int i = 0; i < 600; i++) {
			// Sent as an XMLHttpRequest asking for JSON, the form the status checks below match.
			state = browser.client.send(HttpRequest.newBuilder(URI.create(url("/app/installer/progress")))
				.header("X-Requested-With", "XMLHttpRequest").header("Accept", "application/json").GET().build(),
				HttpResponse.BodyHandlers.ofString()).body();
			// Stops on either final status. An Error ends polling early and fails the check below.
			if (state.contains("\"status\":\"Complete\",\"steps\"") || state.contains("\"status\":\"Error\",\"steps\"")) {
				break;
			}
			Thread.sleep(200);
		}
		if (!state.startsWith("{\"status\":\"Complete\"")) {
			throw new IllegalStateException("The installation did not complete: " + state);
		}
		// The wizard is finished before the state is recorded, so a non-null state means normal
		// mode.
		browser.post("/app/installer/finish");
		installationState = state;
	}

	/**
	 * Runs the setup wizard in the given browser up to and including the AR server step (config login
	 * admin/admin, welcome, local admin admin/admin, AR server localhost:port Demo/demo) and returns the page
	 * that step leads to (install, upgrade, add web server...).
	 */
	public HttpResponse<String> startWizard(Browser browser) throws IOException, InterruptedException {
		browser.get("/app/installer");
		browser.post("/KSAuthenticationServlet", "UserName", "admin", "Password", "admin",
			"authenticationType", "Config", "originatingPage", url("/app/installer"));
		browser.get("/app/installer/welcome");
		browser.get("/app/installer/setup");
		browser.post("/app/installer/local-admin", "confirmedAction", "Continue",
			"ConfigurationUser[CONFIG_ADMIN_USER]", "admin", "ConfigurationUser[CONFIG_ADMIN_PWD]", "admin");
		return browser.post("/app/installer/server", "confirmedAction", "Continue", "Ars[DEFAULT_SERVER]", "localhost",
			"Ars[DEFAULT_TCP]", String.valueOf(ar.getPort()), "Ars[DEFAULT_USER]", "Demo", "Ars[DEFAULT_PWD]", "demo");
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + "/kinetic" + path;
	}

	/** A browser logged in to the consoles (Config: the local configuration user; Default: an AR user). */
	public Browser consoleLogin(String user, String password, String type) throws IOException, InterruptedException {
		Browser browser = browser();
		browser.get("/app/admin");
		browser.post("/KSAuthenticationServlet", "UserName", user, "Password", password, "authenticationType", type,
			"originatingPage", url("/app/admin"));
		return browser;
	}

	/** A browser: keeps cookies, follows no redirects, sends the CsrfToken cookie back as a parameter on posts. */
	public Browser browser() {
		return new Browser();
	}

	public class Browser {
		public final CookieManager cookies = new CookieManager();
		/**
		 * Redirects are not followed, so tests can assert 302s and Location headers; follow()
		 * handles them on request.
		 */
		public final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
			.followRedirects(HttpClient.Redirect.NEVER).build();

		public HttpResponse<String> get(String path) throws IOException, InterruptedException {
			return client.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(),
				HttpResponse.BodyHandlers.ofString());
		}

		/** Follows redirects within the application, returning the last response. */
		public HttpResponse<String> follow(HttpResponse<String> response) throws IOException, InterruptedException {
			// At most 10 hops. Each Location is resolved against the URI of the response that sent
			// it.
			for (int i = 0; i < 10 && response.statusCode() / 100 == 3; i++) {
				URI location = response.uri().resolve(response.headers().firstValue("Location").get());
				response = client.send(HttpRequest.newBuilder(location).GET().build(), HttpResponse.BodyHandlers.ofString());
			}
			return response;
		}

		public HttpResponse<String> post(String path, String... namesAndValues) throws IOException, InterruptedException {
			Map<String, String> form = new LinkedHashMap<String, String>();
			// A repeated name keeps its first position and its last value. An odd trailing name is
			// ignored.
			for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
				form.put(namesAndValues[i], namesAndValues[i + 1]);
			}
			// A caller's own CsrfToken takes precedence over the cookie.
			if (!form.containsKey("CsrfToken") && cookie("CsrfToken") != null) {
				form.put("CsrfToken", cookie("CsrfToken"));
			}
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : form.entrySet()) {
				// UTF-8 form encoding: a space becomes '+', and '+' and '/' are percent-encoded.
				body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
			return client.send(HttpRequest.newBuilder(URI.create(url(path)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}

		public String cookie(String name) {
			// Returns the first cookie of that name, whatever its domain or path.
			for (HttpCookie c : cookies.getCookieStore().getCookies()) {
				if (c.getName().equals(name)) {
					return c.getValue();
				}
			}
			return null;
		}
	}
}

package com.norlelio.ksr.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.TestEnvironment.Browser;

/** The admin console, its log download and the legacy task service start / stop, on the installed app. */
public class AdminConsoleTest {
	/**
	 * Shared by all tests, so settings one test saves are seen by the others;
	 * legacyTaskServiceStartAndStop sets the service back to Disabled in its finally.
	 */
	private static TestEnvironment env;

	@BeforeClass
	public static void install() throws Exception {
		env = TestEnvironment.get();
		env.installed();
	}

	/**
	 * Reads the file as written to disk, so the assertions check what was persisted and not only
	 * what the page shows.
	 */
	private Properties savedProperties() throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File(env.dataDirectory, "config/ksrconfig.properties"))) {
			properties.load(in);
		}
		return properties;
	}

	/**
	 * Takes alternating field names and values. A save answers 302 on success and 500 when a field
	 * is unknown.
	 */
	private HttpResponse<String> saveAppServer(Browser admin, String... namesAndValues) throws Exception {
		return admin.post("/app/admin/setup/app-server", namesAndValues);
	}

	@Test
	public void adminConsoleSetupCachingEnvironmentLogs() throws Exception {
		Browser admin = env.consoleLogin("admin", "admin", "Config");
		HttpResponse<String> entry = admin.get("/app/admin");
		// The console entry has no page of its own and redirects to the app-server setup page.
		assertEquals(302, entry.statusCode());
		assertTrue(entry.headers().firstValue("Location").get().endsWith("/app/admin/setup/app-server"));

		// Setup: the Server[...] fields are saved to ksrconfig.properties and read back by the page
		HttpResponse<String> saved = saveAppServer(admin, "Server[Log Max Size (MB)]", "7",
			"Server[Legacy Task Service]", "Disabled", "Server[Legacy Task Sleep Delay]", "45");
		assertEquals(302, saved.statusCode());
		String page = admin.follow(saved).body();
		assertTrue(page, page.contains("Properties were saved and reloaded."));
		assertTrue(page, page.contains("name=\"Server[Log Max Size (MB)]\" value=\"7\""));
		// The size is entered in MB and stored in bytes: 7 × 1024 × 1024 = 7340032.
		assertEquals("7340032", savedProperties().getProperty("MAX_LOG_SIZE"));
		// a disabled legacy task service forces the sleep delay to zero
		assertEquals("0", savedProperties().getProperty("CREATOR_SLEEP_DELAY"));
		// The AR server page shows the port the environment's AR server listens on.
		assertTrue(admin.get("/app/admin/setup/ars-server").body().contains("value=\"" + env.ar.getPort() + "\""));
		assertTrue(admin.get("/app/admin/setup/licensing").body().contains("Survey License Key"));

		// Caching: the preloaded adapter caches, and one cached record in the browser
		assertTrue(admin.get("/app/admin/caching").body().contains("Configuration Item"));
		String records = admin.get("/app/admin/caching/browser/com.norlelio.ksr.models.ConfigurationItem/indexes/name?name=Web+CSRF+Protection").body();
		assertTrue(records, records.contains("Web CSRF Protection"));

		// Environment: the AR server as configured, and the stand-in's answers
		String environment = admin.get("/app/admin/environment").body();
		assertTrue(environment, environment.contains("localhost:" + env.ar.getPort()));
		assertTrue(environment, environment.contains("9.1.00"));

		// Logs: one log as text, all of them with environment.info as a zip
		assertTrue(admin.get("/app/admin/logs").body().contains("/app/logs/all"));
		// An unknown log name answers 404 rather than an empty download.
		assertEquals(404, admin.get("/app/logs/unknown").statusCode());
		HttpResponse<String> log = admin.get("/app/logs/installation");
		assertTrue(log.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		assertTrue(log.body().contains("Authenticated to server"));
		// Sent with a byte-array body handler, because decoding the zip as a String would corrupt
		// it.
		HttpResponse<byte[]> zip = admin.client.send(HttpRequest.newBuilder(URI.create(env.url("/app/logs/all"))).build(),
			HttpResponse.BodyHandlers.ofByteArray());
		Set<String> names = new HashSet<String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				names.add(e.getName());
			}
		}
		// Only these two entries are required; any others in the zip are not checked.
		assertTrue(names.toString(), names.contains("application.log") && names.contains("environment.info"));
	}

	@Test
	public void setupRejectsUnknownPropertyAndDefaultsLogSize() throws Exception {
		Browser admin = env.consoleLogin("admin", "admin", "Config");
		// An unknown Server[...] field fails the whole save with 500.
		assertEquals(500, saveAppServer(admin, "Server[Log Max Size (MB)]", "3", "Server[Bogus]", "x").statusCode());
		// The rejected save writes nothing, so the size is not 3 × 1024 × 1024 = 3145728.
		assertFalse("3145728".equals(savedProperties().getProperty("MAX_LOG_SIZE")));
		saveAppServer(admin, "Server[Log Max Size (MB)]", "lots", "Server[Legacy Task Service]", "Disabled");
		// A size that is not a number falls back to 20 MB, stored as 20971520 bytes.
		assertEquals(String.valueOf(20 * 1024 * 1024), savedProperties().getProperty("MAX_LOG_SIZE"));
	}

	@Test
	public void consoleAccessByRole() throws Exception {
		// not logged in: the console login page instead of the console
		String anonymous = env.browser().get("/app/admin/environment").body();
		assertTrue(anonymous.contains("Console Login") && !anonymous.contains("AR Server Time"));
		// an AR user in none of the console groups gets the login page again
		new CustomerRecords(env.ar).create("User", 101, "plainuser", 102, "plainpw");
		String plain = env.consoleLogin("plainuser", "plainpw", "Default").get("/app/admin/environment").body();
		assertTrue(plain.contains("Console Login") && !plain.contains("AR Server Time"));
		// the configuration user may set up, but not run the legacy task service nor migrate
		Browser config = env.consoleLogin("admin", "admin", "Config");
		// A console user without the role gets 403, not the login page.
		assertEquals(403, config.get("/app/admin/legacy-task-service").statusCode());
		assertEquals(403, config.get("/app/admin/export").statusCode());
		// a migrator may export, but not browse the caches
		new CustomerRecords(env.ar).create("User", 101, "migrator", 102, "migratorpw", 104, "KS_SRV;KS_SRV_Migrator");
		Browser migrator = env.consoleLogin("migrator", "migratorpw", "Default");
		assertEquals(200, migrator.get("/app/admin/export").statusCode());
		assertEquals(403, migrator.get("/app/admin/caching").statusCode());
		// an AR administrator is manager, request manager and migrator
		Browser arAdmin = env.consoleLogin("Demo", "demo", "Default");
		assertEquals(200, arAdmin.get("/app/admin/legacy-task-service").statusCode());
		assertEquals(200, arAdmin.get("/app/admin/export").statusCode());
	}

	@Test
	public void legacyTaskServiceStartAndStop() throws Exception {
		Browser admin = env.consoleLogin("admin", "admin", "Config");
		// The configuration user gets 403 on the task service, so start and stop go through Demo.
		Browser requestManager = env.consoleLogin("Demo", "demo", "Default");
		try {
			saveAppServer(admin, "Server[Log Max Size (MB)]", "5", "Server[Legacy Task Service]", "Enabled",
				"Server[Legacy Task Sleep Delay]", "30");
			HttpResponse<String> started = requestManager.post("/TaskManagerServlet", "operation", "START");
			assertTrue(started.headers().firstValue("Location").get().endsWith("/app/admin/legacy-task-service"));
			assertTrue(requestManager.follow(started).body().contains("<td id=\"state\">RUNNING</td>"));
			// stopped during the poller's startup delay, it stays stopped
			requestManager.post("/TaskManagerServlet", "operation", "STOP");
			// This gives the poller time to run if STOP had not held, so STOPPED is checked after
			// that.
			Thread.sleep(1000);
			assertTrue(requestManager.get("/app/admin/legacy-task-service").body().contains("<td id=\"state\">STOPPED</td>"));
		} finally {
			// Stops and disables the service whatever failed, so later tests see it off.
			requestManager.post("/TaskManagerServlet", "operation", "STOP");
			saveAppServer(admin, "Server[Log Max Size (MB)]", "5", "Server[Legacy Task Service]", "Disabled");
		}
	}
}

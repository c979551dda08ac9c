package com.norlelio.ksr.adapter;

import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.junit.Test;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.TestEnvironment.Browser;

/**
 * Records created, changed and deleted on a cached form reach the adapter's cache through the cache event
 * monitor, as the admin console's cache browser shows.
 */
public class CacheEventMonitorTest {
	private static final String BROWSER = "/app/admin/caching/browser/com.norlelio.ksr.models.ConfigurationItem";

	/**
	 * Polls the path up to 50 times, 200 ms apart (about ten seconds), and returns the last body
	 * even when until never held, so the assertion that follows prints what the page last showed.
	 */
	private static String waitFor(Browser browser, String path, Predicate<String> until) throws Exception {
		String body = null;
		for (int i = 0; i < 50; i++) {
			body = browser.get(path).body();
			if (until.test(body)) {
				break;
			}
			Thread.sleep(200);
		}
		return body;
	}

	@Test
	public void createdChangedAndDeletedRecordsReachTheCache() throws Exception {
		TestEnvironment env = TestEnvironment.get();
		env.installed();
		Browser admin = env.browser();
		admin.get("/app/admin");
		admin.post("/KSAuthenticationServlet", "UserName", "admin", "Password", "admin", "authenticationType", "Config",
			"originatingPage", env.url("/app/admin"));
		CustomerRecords records = new CustomerRecords(env.ar);

		// The value create returns is matched against field '179', and the first match's entry id
		// names the record in the cache browser path.
		String id = records.list("KS_SRV_ConfigurationValue", "'179'=\"" + records.create("KS_SRV_ConfigurationValue", 7, "Active",
			8, "Cache Monitor Item", 536870913, "first") + "\"").get(0).getEntryId();
		String record = waitFor(admin, BROWSER + "/" + id, body -> body.contains("first"));
		assertTrue(record, record.contains("Cache Monitor Item") && record.contains("first"));

		Entry change = new Entry();
		change.put(536870913, new Value("second"));
		records.ar.setEntry("KS_SRV_ConfigurationValue", id, change, null, 0);
		record = waitFor(admin, BROWSER + "/" + id, body -> body.contains("second"));
		// Only field 536870913 is changed, so the cached record must now show "second" and no
		// longer "first".
		assertTrue(record, record.contains("second") && !record.contains("first"));

		records.ar.deleteEntry("KS_SRV_ConfigurationValue", id, 0);
		String list = waitFor(admin, BROWSER, body -> !body.contains(id));
		// Requiring the list heading keeps an error or login page, which would also lack the id,
		// from passing.
		assertTrue(list, list.contains("Configuration Item") && !list.contains(id));
	}
}

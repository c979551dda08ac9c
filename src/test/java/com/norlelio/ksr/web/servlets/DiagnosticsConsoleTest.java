package com.norlelio.ksr.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.TestEnvironment.Browser;

/**
 * The diagnostics console. A simple data request of a template, made while server monitoring runs and
 * while the session records, shows up in the recordings, their call graphs and the per-template views (of a
 * template with a page), and so does a page request that ends early at the licence gate.
 */
public class DiagnosticsConsoleTest {
	private static TestEnvironment env;

	@BeforeClass
	public static void install() throws Exception {
		env = TestEnvironment.get();
		env.installed();
	}

	/** The context-relative path of a redirect's target. */
	private static String location(HttpResponse<String> response) {
		return URI.create(response.headers().firstValue("Location").get()).getRawPath().substring("/kinetic".length());
	}

	@Test
	public void sessionAndServerMonitoringOfATemplate() throws Exception {
		CustomerRecords records = new CustomerRecords(env.ar);
		String templateId = records.template("Diagnostics Catalog", "Diagnostics Form", CustomerRecords.TASK_4_PLUS);
		// a page that is not displayed during the monitoring (the licence gate stops its display)
		String pageId = records.create("KS_SRV_ContentsElementHTML", 700000800, templateId, 700001202, "Page", 700001211, 1, 1002, "Page One");
		String textId = records.create("KS_SRV_ContentsElementHTML", 700000800, templateId, 700002303, pageId,
			700001202, "DynamicText", 700001211, 2, 1002, "Login Text");
		String sdrId = records.create("KS_SRV_SimpleDataRequest", 7, "Active",
			700001001, templateId, 700000030, "Diagnostics Data", 600000300, "KS_SRV_ConfigurationValue",
			700000034, "'8'=\"Web CSRF Protection\"", 700007034, "8", 700007040, "10");
		// an event of the text element that runs the data request
		records.create("KS_SRV_ContentEvents", 700000800, templateId, 700002303, pageId, 700000230, textId,
			700004582, "Lookup Login", 700004642, "Set Fields - External", 700004630, sdrId);
		String dataRequest = "/SimpleDataRequest?dataRequestId=" + sdrId + "&requestName=diagnostics&sessionId=s1";

		Browser admin = env.consoleLogin("admin", "admin", "Config");
		// the definition reaches the adapter cache through the cache event monitor
		for (int i = 0; i < 50 && admin.get(dataRequest).body().contains("Failed to retrieve"); i++) {
			Thread.sleep(200);
		}
		admin.post("/app/diagnostics/server-monitoring/clear");
		admin.post("/app/diagnostics/server-monitoring/start");
		// the recording id holds the user name, spaces included
		String recording = location(admin.post("/app/diagnostics/session-monitoring/start"));
		assertTrue(recording, recording.startsWith("/app/diagnostics/session-monitoring/admin%20(local%20configuration%20only)-"));

		admin.get(dataRequest);
		// a page that stops at the licence gate still ends its call
		assertEquals(302, env.browser().get("/DisplayPage?srv=" + templateId + "&tzOffset=0").statusCode());

		String recordingPage = admin.get(recording).body();
		assertTrue(recordingPage, recordingPage.contains("Diagnostics Form"));
		HttpResponse<String> templateView = admin.get(recording + "/" + templateId);
		assertEquals(200, templateView.statusCode());
		assertTrue(templateView.body().contains("Diagnostics Form"));
		assertTrue(templateView.body(), templateView.body().contains("<td>Lookup Login</td><td>Login Text</td>"));
		assertTrue(admin.get(recording + "/call-graph/raw").body().contains("Simple Data Request - count: 1"));

		assertTrue(admin.get("/app/diagnostics/server-monitoring").body().contains("Diagnostics Form"));
		templateView = admin.get("/app/diagnostics/server-monitoring/" + templateId);
		assertEquals(200, templateView.statusCode());
		assertTrue(templateView.body().contains("Diagnostics Form"));
		String callGraph = admin.get("/app/diagnostics/server-monitoring/call-graph/raw").body();
		assertTrue(callGraph, callGraph.contains("Simple Data Request") && callGraph.contains("Display Page - count: 1"));
		admin.post("/app/diagnostics/server-monitoring/stop");

		HttpResponse<String> stopped = admin.post(recording + "/stop", "page", "list");
		assertEquals("/app/diagnostics/session-monitoring", location(stopped));
		assertTrue(admin.get(recording).body().contains("Stopped"));
		String started = recording.substring(recording.lastIndexOf('-'));
		assertTrue(admin.get("/app/diagnostics/session-monitoring").body().contains(started));
		admin.post(recording + "/delete");
		assertFalse(admin.get("/app/diagnostics/session-monitoring").body().contains(started));
	}

	@Test
	public void accessAndUnknownRecordings() throws Exception {
		String anonymous = env.browser().get("/app/diagnostics/latency").body();
		assertTrue(anonymous.contains("Console Login") && !anonymous.contains("Round-trip"));

		Browser admin = env.consoleLogin("admin", "admin", "Config");
		assertEquals("/app/diagnostics/session-monitoring", location(admin.get("/app/diagnostics/")));
		HttpResponse<String> unknown = admin.get("/app/diagnostics/session-monitoring/nobody-20000101000000");
		assertEquals("/app/diagnostics/session-monitoring", location(unknown));
		assertTrue(admin.follow(unknown).body().contains("warning: Unknown recording."));
	}
}

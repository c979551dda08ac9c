/*
 * Runs the task integration against a TaskServer started in this JVM, with all state kept in
 * static fields that every test shares. setUp registers two task server records on that one
 * server, imports a Complete tree for GROUP, and builds a template with its attributes and one
 * page. Each test works on its own request id, so the single KS_RQT_TaskApiCall record that call()
 * expects belongs to that test alone. tearDown stops both servers.
 */
package com.norlelio.request.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bmc.arsys.api.Entry;
import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.ksr.models.Template;

import java.net.HttpCookie;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.rmi.dgc.VMID;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.task.TaskServer;

/**
 * The task integration against the task server stand-in: a one-page template of the request application on the
 * v4+ task engine, submitted through /SubmitPage (its display is behind the licence gate, SubmitPage is not) to the
 * confirmation page, has the installed app's TaskIntegrator run the Complete tree; a call made while the server is
 * down is left for the retry worker, which sends it once the server is up; a wrong token fails the call; and
 * /TaskTreeServlet lists the trees.
 */
public class TaskIntegratorTest {
	private static final String SOURCE = Template.Application.KINETIC_REQUEST;
	private static final String GROUP = "Tasks > Laptop";
	private static TestEnvironment env;
	private static CustomerRecords records;
	private static TaskServer server;
	/**
	 * Set only by the retry test, on the port it picks; it stays null otherwise, which is why
	 * tearDown checks it.
	 */
	private static TaskServer later;
	/**
	 * Used both as two field values of the page element record and as the pageID posted to
	 * /SubmitPage.
	 */
	private static final String PAGE = "TASKSLAPTOPPAGE00000000000001";
	private static String templateId;

	@BeforeClass
	public static void setUp() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		records = new CustomerRecords(env.ar);
		server = new TaskServer(0, "token-1");
		// Both records point at the same server, which accepts token-1, so calls made through
		// "Wrong Token" send token-2 and are refused.
		records.taskServer("Main", "http://127.0.0.1:" + server.getPort() + "/kinetic-task/", "token-1");
		records.taskServer("Wrong Token", "http://127.0.0.1:" + server.getPort() + "/kinetic-task", "token-2");
		server.getTrees().importTree(SOURCE, GROUP, "Complete", "Tree", "Active",
			"<tree><type>Tree</type><status>Active</status><taskTree><name>Complete</name></taskTree></tree>");
		templateId = records.template("Tasks", "Laptop", CustomerRecords.TASK_4_PLUS);
		records.attribute(templateId, "Task Server Name", "Main");
		records.attribute(templateId, "Task Source Name", SOURCE);
		records.create("KS_SRV_ContentsElementHTML", 7, "New", 700000800, templateId, 179, PAGE, 700002303, PAGE,
			700001202, "Page", 700001203, "Order", 700001211, 1);
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
		if (later != null) {
			later.stop();
		}
	}

	/** The call PostSubmitProcessor makes when a submission of GROUP is completed. */
	private static TaskApiCall complete(String serverName, String requestId) {
		// The path is percent-encoded: spaces in SOURCE become %20, and GROUP "Tasks > Laptop"
		// appears as Tasks%20%3E%20Laptop.
		return new TaskApiCall().setTaskServerName(serverName).setEvent("Completed Submission").setRecordId(requestId)
			.setApiRequestContent("{\"id\": \"" + requestId + "\"}")
			.setApiRequestPath("/app/api/v1/run-tree/" + SOURCE.replace(" ", "%20") + "/Tasks%20%3E%20Laptop/Complete");
	}

	private static Entry call(String requestId) throws Exception {
		// Matches on field 700000002 equal to the request id; the assertion fails on zero records
		// and on duplicates.
		List<Entry> calls = records.list("KS_RQT_TaskApiCall", "'700000002'=\"" + requestId + "\"");
		assertEquals(1, calls.size());
		return calls.get(0);
	}

	private static String status(Entry call) {
		// Field 7 holds the status as an index into this array, so "2" reads as Complete; an index
		// outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		return new String[] {"New", "Retry", "Complete", "Failed", "Delete"}[Integer.parseInt(call.get(7).toString())];
	}

	@Test
	public void completingASubmissionRunsTheCompleteTree() throws Exception {
		Adapter adapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
		// Polls until the system adapter can read the template, with Task Source Name equal to
		// SOURCE, and its catalog, before the browser uses the template.
		CustomerRecords.await(() -> {
			Template template = adapter.getTemplateByInstanceId(templateId);
			return template != null && SOURCE.equals(template.getAttributeValue("Task Source Name"))
				&& adapter.getCatalogByInstanceId(template.getCatalogId()) != null;
		});
		TestEnvironment.Browser browser = env.browser();
		HttpCookie tz = new HttpCookie("tz", "0");
		tz.setPath("/");
		browser.cookies.getCookieStore().add(URI.create(env.url("/")), tz);
		assertTrue(browser.get("/DisplayPage?srv=" + templateId).headers().firstValue("Location").orElse("")
			.endsWith("/resources/requestLicenseError.html"));
		HttpResponse<String> submitted = browser.post("/SubmitPage", "templateID", templateId, "pageID", PAGE,
			"sessionID", new VMID().toString(), "surveyRequestID", "null");
		// The csrv value is everything after "csrv=" in the redirect, or in the body when there is
		// no Location header; the submission whose field 179 matches it gives the request id.
		String location = submitted.headers().firstValue("Location").orElse(submitted.body());
		String csrv = location.substring(location.indexOf("csrv=") + 5);
		String requestId = records.list("KS_SRV_CustomerSurvey_base", "'179'=\"" + csrv + "\"").get(0).getEntryId();
		// The call record may not exist yet right after the POST, so the test waits for it before
		// reading its status.
		CustomerRecords.await(() -> !records.list("KS_RQT_TaskApiCall", "'700000002'=\"" + requestId + "\"").isEmpty());
		assertEquals("Complete", status(call(requestId)));
		List<?> runs = server.getTrees().getRuns(SOURCE, GROUP, "Complete");
		// Exactly one run must be recorded, and its data must carry the request id sent as the
		// call's JSON content.
		assertTrue(runs.toString(), runs.size() == 1 && runs.toString().contains("data={\"id\":\"" + requestId + "\"}"));
	}

	@Test
	public void aCallMadeWhileTheServerIsDownIsRetriedOnceItIsUp() throws Exception {
		int port;
		// Binding port 0 yields a free port, and closing the socket at the end of the block leaves
		// nothing listening there, so the first call is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		records.taskServer("Later", "http://127.0.0.1:" + port + "/kinetic-task", "token-3");
		TaskIntegrator integrator = TaskIntegrationManager.getTaskIntegrator();
		integrator.execute(complete("Later", "KSR000000000102"));
		Entry queued = call("KSR000000000102");
		assertEquals("Retry", status(queued));
		assertEquals("Connection refused", queued.get(700000201).toString());

		// The new server takes the same port and the Later record's token, so the queued call can
		// now get through.
		later = new TaskServer(port, "token-3");
		later.getTrees().importTree(SOURCE, GROUP, "Complete", "Tree", "Active", "<tree><taskTree/></tree>");
		Thread.sleep(1100); // the worker takes calls last changed before the AR server's current second
		TaskIntegrationWorkerThread worker = new TaskIntegrationWorkerThread(integrator.getAdapter(), 0);
		worker.setActive(true);
		// process() runs one pass on this thread instead of starting the worker, so the assertions
		// below see its result.
		worker.process();
		Entry sent = call("KSR000000000102");
		assertEquals("Complete", status(sent));
		assertEquals("1", sent.get(700000840).toString());
		assertEquals(1, later.getTrees().getRuns(SOURCE, GROUP, "Complete").size());
	}

	@Test
	public void aWrongTokenIsRefusedAndTheCallFails() throws Exception {
		TaskIntegrationManager.getTaskIntegrator().execute(complete("Wrong Token", "KSR000000000103"));
		Entry failed = call("KSR000000000103");
		assertEquals("Failed", status(failed));
		// The call ends in Failed rather than Retry, and the error text in field 700000201 must
		// contain the 401 status.
		assertTrue(failed.get(700000201).toString(), failed.get(700000201).toString().contains("401"));
	}

	@Test
	public void theTaskTreeServletListsTheTemplatesTrees() throws Exception {
		// Polls until the page lists the Complete tree; the group is then expected HTML-escaped as
		// Tasks &gt; Laptop.
		CustomerRecords.await(() -> env.browser().get("/TaskTreeServlet?srv=" + templateId).body().contains("<td>Complete</td>"));
		HttpResponse<String> page = env.browser().get("/TaskTreeServlet?srv=" + templateId);
		assertTrue(page.body(), page.body().contains("<td>Tasks &gt; Laptop</td>") && page.body().contains("<td>Complete</td>"));
	}
}

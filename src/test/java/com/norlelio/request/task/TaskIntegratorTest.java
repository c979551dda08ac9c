package com.norlelio.request.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bmc.arsys.api.Entry;
import com.norlelio.ksr.StandInRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.ksr.models.Template;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.task.TaskServer;

/**
 * B2, J14 and W15 against the task server stand-in: the installed app's own TaskIntegrator runs the Complete
 * call a finished submission makes (as PostSubmitProcessor builds it), a call made while the server is down is
 * left for the retry worker, which sends it once the server is up, and /TaskTreeServlet lists the trees.
 */
public class TaskIntegratorTest {
	private static final String SOURCE = Template.Application.KINETIC_REQUEST;
	private static final String GROUP = "Tasks > Laptop";
	private static TestEnvironment env;
	private static StandInRecords records;
	private static TaskServer server;
	private static TaskServer later;
	private static String templateId;

	@BeforeClass
	public static void setUp() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		records = new StandInRecords(env.ar.getPort());
		server = new TaskServer(0, "token-1");
		records.taskServer("Main", "http://127.0.0.1:" + server.getPort() + "/kinetic-task/", "token-1");
		records.taskServer("Wrong Token", "http://127.0.0.1:" + server.getPort() + "/kinetic-task", "token-2");
		server.getTrees().importTree(SOURCE, GROUP, "Complete", "Tree", "Active",
			"<tree><type>Tree</type><status>Active</status><taskTree><name>Complete</name></taskTree></tree>");
		templateId = records.template("Tasks", "Laptop");
		records.attribute(templateId, "Task Server Name", "Main");
		records.attribute(templateId, "Task Source Name", SOURCE);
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
		return new TaskApiCall().setTaskServerName(serverName).setEvent("Completed Submission").setRecordId(requestId)
			.setApiRequestContent("{\"id\": \"" + requestId + "\"}")
			.setApiRequestPath("/app/api/v1/run-tree/" + SOURCE.replace(" ", "%20") + "/Tasks%20%3E%20Laptop/Complete");
	}

	private static Entry call(String requestId) throws Exception {
		List<Entry> calls = records.list("KS_RQT_TaskApiCall", "'700000002'=\"" + requestId + "\"");
		assertEquals(1, calls.size());
		return calls.get(0);
	}

	private static String status(Entry call) {
		return new String[] {"New", "Retry", "Complete", "Failed", "Delete"}[Integer.parseInt(call.get(7).toString())];
	}

	@Test
	public void completingASubmissionRunsTheCompleteTree() throws Exception {
		TaskIntegrationManager.getTaskIntegrator().execute(complete("Main", "KSR000000000101"));
		assertEquals("Complete", status(call("KSR000000000101")));
		List<?> runs = server.getTrees().getRuns(SOURCE, GROUP, "Complete");
		assertTrue(runs.toString(), runs.size() == 1 && runs.toString().contains("data={\"id\":\"KSR000000000101\"}"));
	}

	@Test
	public void aCallMadeWhileTheServerIsDownIsRetriedOnceItIsUp() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		records.taskServer("Later", "http://127.0.0.1:" + port + "/kinetic-task", "token-3");
		TaskIntegrator integrator = TaskIntegrationManager.getTaskIntegrator();
		integrator.execute(complete("Later", "KSR000000000102"));
		Entry queued = call("KSR000000000102");
		assertEquals("Retry", status(queued));
		assertEquals("Connection refused", queued.get(700000201).toString());

		later = new TaskServer(port, "token-3");
		later.getTrees().importTree(SOURCE, GROUP, "Complete", "Tree", "Active", "<tree><taskTree/></tree>");
		Thread.sleep(1100); // the worker takes calls last changed before the AR server's current second
		TaskIntegrationWorkerThread worker = new TaskIntegrationWorkerThread(integrator.getAdapter(), 0);
		worker.setActive(true);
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
		assertTrue(failed.get(700000201).toString(), failed.get(700000201).toString().contains("401"));
	}

	@Test
	public void theTaskTreeServletListsTheTemplatesTrees() throws Exception {
		StandInRecords.await(() -> env.browser().get("/TaskTreeServlet?srv=" + templateId).body().contains("<td>Complete</td>"));
		HttpResponse<String> page = env.browser().get("/TaskTreeServlet?srv=" + templateId);
		assertTrue(page.body(), page.body().contains("<td>Tasks &gt; Laptop</td>") && page.body().contains("<td>Complete</td>"));
	}
}

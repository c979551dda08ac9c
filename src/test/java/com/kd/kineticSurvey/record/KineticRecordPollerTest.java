/*
 * Runs the legacy record poller end to end against the installed test environment. The first test
 * seeds a destination form, a submission with one answer, an active field map and two tasks. It
 * then switches the legacy task service on through the admin console, starts the task manager and
 * checks the record created and the status written back to each task. The second test copies the
 * installed ksrconfig.properties into a temporary data directory and runs KineticRecordPollerAdmin
 * in a child JVM once per operation, reading the one status line it prints.
 */
package com.kd.kineticSurvey.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bmc.arsys.api.Entry;
import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.TestEnvironment.Browser;

/** The legacy record poller creating records from task records, and KineticRecordPollerAdmin's main. */
public class KineticRecordPollerTest {
	/**
	 * Shared by both tests; set once in install before any test runs.
	 */
	private static TestEnvironment env;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void install() throws Exception {
		env = TestEnvironment.get();
		env.installed();
	}

	@Test
	public void pollerCreatesRecordsFromTasksThroughFieldMaps() throws Exception {
		CustomerRecords ar = new CustomerRecords(env.ar);
		// The definition goes to a temporary file so the form TEST_PollerDestination, with its
		// single character field 8, exists before the field map names it as a destination.
		File definition = folder.newFile("destination.def");
		Files.write(definition.toPath(), ("{\"type\": \"Form\", \"name\": \"TEST_PollerDestination\", \"formType\": \"Regular\","
			+ " \"fields\": [{\"id\": 8, \"name\": \"Short Description\", \"type\": \"CHAR\", \"length\": 255}]}")
			.getBytes(StandardCharsets.UTF_8));
		ar.ar.importDefFromFile(definition.getPath(), 33);
		String csrv = ar.create("KS_SRV_CustomerSurvey_base", 700001000, "Poller Trip");
		ar.create("KS_SRV_SurveyAnswer", 700001850, csrv, 700001890, "Q1", 700002832, "blue");
		// The field map for event EVT-POLL writes field "8" from a template that joins submission
		// field 700001000 ("Poller Trip") and answer Q1 ("blue"), which is why the expected value
		// below is "From Poller Trip: blue".
		ar.create("KS_SRV_FieldMap", 7, "Active", 700001560, "EVT-POLL", 600000300, "TEST_PollerDestination",
			700000872, "8", 700000873, "From <FLD>t;700001000;BASE</FLD>: <FLD>q;Q1;ANSWER</FLD>");
		// mapped and unmapped are qualifications of the form '179'="<id>" that field() uses to
		// find each task again; the second task's event EVT-NONE has no field map.
		String mapped = "'179'=\"" + ar.create("KS_RQT_Task", 7, "In Progress", 700066100, "ARSystem-Form", 700000830, csrv,
			700001560, "EVT-POLL") + "\"";
		String unmapped = "'179'=\"" + ar.create("KS_RQT_Task", 7, "In Progress", 700066100, "ARSystem-Form", 700000830, csrv,
			700001560, "EVT-NONE") + "\"";

		Browser admin = env.consoleLogin("admin", "admin", "Config");
		Browser requestManager = env.consoleLogin("Demo", "demo", "Default");
		try {
			// Enables the legacy task service with a sleep delay of 1 so the poller passes come
			// quickly; the log size is sent along with it.
			admin.post("/app/admin/setup/app-server", "Server[Log Max Size (MB)]", "5",
				"Server[Legacy Task Service]", "Enabled", "Server[Legacy Task Sleep Delay]", "1");
			requestManager.post("/TaskManagerServlet", "operation", "START");
			// Waits at most 300 × 100 ms, about 30 s, for the mapped task's status field to be
			// set; a timeout does not fail here, the assertions below do.
			for (int i = 0; i < 300 && ar.field("KS_RQT_Task", mapped, 700066570) == null; i++) {
				Thread.sleep(100);
			}
			// a few more passes: the status written back keeps the task out of the poller's query
			Thread.sleep(3000);
			// The qualification "1=1" lists every destination record, so a count of one shows that
			// the unmapped task created nothing.
			List<Entry> created = ar.list("TEST_PollerDestination", "1=1");
			assertEquals(1, created.size());
			assertEquals("From Poller Trip: blue", created.get(0).get(8).getValue());
			assertEquals("Success", ar.field("KS_RQT_Task", mapped, 700066570));
			// The task keeps field 1 of the record it produced.
			assertEquals(created.get(0).get(1).getValue(), ar.field("KS_RQT_Task", mapped, 700066560));
			// a task whose event has no active field map is marked as failed, with the reason
			assertEquals("Error", ar.field("KS_RQT_Task", unmapped, 700066570));
			assertTrue(ar.field("KS_RQT_Task", unmapped, 700066401).contains("No entries found in KS_SRV_FieldMap"));
		} finally {
			// Runs even when an assertion fails, so the poller does not go on running after this
			// test.
			requestManager.post("/TaskManagerServlet", "operation", "STOP");
			admin.post("/app/admin/setup/app-server", "Server[Log Max Size (MB)]", "5", "Server[Legacy Task Service]", "Disabled");
		}
	}

	@Test
	public void adminCommandStartsStopsAndReports() throws Exception {
		// the installed configuration, with the legacy task service enabled, in the command's own data directory
		File data = folder.newFolder("data");
		// The config directory must exist before the copied properties can be written into it.
		new File(data, "config").mkdirs();
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File(env.dataDirectory, "config/ksrconfig.properties"))) {
			properties.load(in);
		}
		properties.setProperty("CREATOR_SLEEP_DELAY", "1");
		try (FileOutputStream out = new FileOutputStream(new File(data, "config/ksrconfig.properties"))) {
			properties.store(out, null);
		}
		// Each run starts a fresh JVM and destroys it once its line is read, so nothing started by
		// "start" is still running for "status" or "stop".
		assertEquals("It ran and returned: Status=SUCCESS", run(data, "start"));
		assertEquals("It ran and returned: Status=BUILT", run(data, "status"));
		assertEquals("It ran and returned: Status=ALREADY STOPPED", run(data, "stop"));
		// No argument at all gives INVALID OPERATION.
		assertEquals("It ran and returned: Status=INVALID OPERATION", run(data));
	}

	/** Runs the command in its own JVM and returns the line it reports (a started poller keeps the JVM up: ended here). */
	private String run(File data, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// The child uses this JVM's java binary and class path, and data.directory points it at
		// the temporary folder.
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-Ddata.directory=" + data);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(KineticRecordPollerAdmin.class.getName());
		for (String arg : args) {
			command.add(arg);
		}
		// Error output is merged into the one stream read below, so it also ends up in the
		// fallback output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Returns the first report line as soon as it appears; every line before it is
				// kept.
				if (line.startsWith("It ran and returned")) {
					return line;
				}
				output.append(line).append('\n');
			}
		} finally {
			// In finally, so the child is killed and reaped on the early return too; a started
			// poller would otherwise keep its JVM running.
			process.destroyForcibly().waitFor();
		}
		// When no report line came, the whole output is returned, so the failing assertEquals
		// shows what the child printed.
		return output.toString();
	}
}

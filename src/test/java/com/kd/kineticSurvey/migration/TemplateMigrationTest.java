/*
 * Drives template export, import and clone end to end against one installed test environment,
 * seeding records on its server through CustomerRecords and checking results there. Helpers build
 * a seeded template, post the multipart upload and the export form with the session's CsrfToken
 * cookie, and run the command-line tools in child JVMs. Each test logs in to the admin console on
 * its own. The task-tree test starts a task server stub and the command-line test a second server
 * stub, and each stops its stub in a finally.
 */
package com.kd.kineticSurvey.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.TestEnvironment.Browser;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Template;

import stub.ar.ArServer;
import stub.task.TaskServer;

/**
 * Template export, import and clone as their users run them: the admin console's export and import pages (with
 * the difference report before an overwrite), /CloneServlet with the cloner script, and the two command-line
 * tools typing their answers.
 */
public class TemplateMigrationTest {
	/**
	 * Set once in install and shared by all tests, which give their templates distinct names so
	 * their records do not collide.
	 */
	private static TestEnvironment env;
	private static CustomerRecords records;

	/**
	 * A fresh folder for each test; only the command-line test uses it, as working directory and
	 * parent of the tools' data directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void install() throws Exception {
		// The environment is fetched and prepared once for the class before the record helper is
		// built on its server.
		env = TestEnvironment.get();
		env.installed();
		records = new CustomerRecords(env.ar);
	}

	/** A survey template with two questions and an attachment, seen by the web application; returns its 179. */
	private static String template(String name) throws Exception {
		// The category is created first because the template record refers to the id this call
		// returns.
		String category = records.create("KS_SRV_Category", 600000500, name + " Category", 700036000, Template.Application.KINETIC_SURVEY);
		String template = records.create("KS_SRV_SurveyTemplate", 700036000, Template.Application.KINETIC_SURVEY, 600000500, name + " Category",
			700001000, name, 700001923, category, 700002298, name.replace(" ", ""), 7, "Active");
		records.create("KS_SRV_SurveyQuestion", 700000850, template, 700001833, "Question 1", 700001211, 1);
		records.create("KS_SRV_SurveyQuestion", 700000850, template, 700001833, "Question 2", 700001211, 2);
		// The attachment belongs to the template and holds the bytes of "hello", so the export zip
		// has a KS_ACC_Attachment/logo.txt entry to look for.
		records.create("KS_ACC_Attachment", 600000310, template, 700004211, "logo.txt",
			700000001, new Value(new AttachmentValue("logo.txt", "hello".getBytes(StandardCharsets.UTF_8))));
		// The records go straight to the server, so this waits until the application's system
		// adapter finds the template before any page is asked for it.
		CustomerRecords.await(() -> AdapterFactoryManager.getAdapterFactory().getSystemAdapter().getTemplateByInstanceId(template) != null);
		return template;
	}

	private static HttpResponse<String> upload(Browser browser, String fileName, byte[] zip) throws Exception {
		// Hand-built multipart body: the CsrfToken field, then the zip as importFile under the
		// given file name, then the closing boundary, with CRLF line breaks as multipart form data
		// requires.
		String boundary = "----templateZip";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"CsrfToken\"\r\n\r\n" + browser.cookie("CsrfToken")
			+ "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"importFile\"; filename=\"" + fileName
			+ "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return browser.client.send(HttpRequest.newBuilder(URI.create(env.url("/app/admin/import")))
			.header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<byte[]> export(Browser browser, String templateId) throws Exception {
		// Posts the export form with the template id and the CsrfToken cookie; the body is kept as
		// bytes because a successful export is a zip.
		return browser.client.send(HttpRequest.newBuilder(URI.create(env.url("/app/admin/export")))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("templateId=" + templateId + "&CsrfToken=" + browser.cookie("CsrfToken"))).build(),
			HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String zipName(HttpResponse<byte[]> export) {
		// Takes the quoted file name out of Content-Disposition, so attachment; filename="X.zip"
		// gives X.zip; get() fails the test when the header is absent.
		return export.headers().firstValue("Content-Disposition").get().replaceAll(".*filename=\"(.*)\"", "$1");
	}

	@Test
	public void adminConsoleExportImportsBackAfterTheDifferenceReport() throws Exception {
		String templateId = template("Console Trip");
		Browser browser = env.consoleLogin("Demo", "demo", "Default");
		// The export page lists templates as category > template, HTML-escaped; the space in the
		// application name is written as %20 for the query string.
		assertTrue(browser.get("/app/admin/export?application=" + Template.Application.KINETIC_SURVEY.replace(" ", "%20")).body().contains("Console Trip Category &gt; Console Trip"));

		HttpResponse<byte[]> export = export(browser, templateId);
		assertEquals("application/zip", export.headers().firstValue("Content-Type").get());
		String zipName = zipName(export);
		// Zip entry names are stored uncompressed, and ISO-8859-1 maps each byte to one char, so a
		// plain contains finds the attachment path.
		assertTrue(new String(export.body(), StandardCharsets.ISO_8859_1).contains("KS_ACC_Attachment/logo.txt"));

		// The template changes after the export: one question renamed, one added.
		String question1 = "'700001833'=\"Question 1\"";
		// Only the name field is changed; the question is found by its current name within this
		// template, and field 1 of the match gives the request id to update.
		Entry renamed = new Entry();
		renamed.put(700001833, new Value("Question 1 changed"));
		records.ar.setEntry("KS_SRV_SurveyQuestion", records.field("KS_SRV_SurveyQuestion", question1 + " AND '700000850'=\"" + templateId + "\"", 1), renamed, null, 0);
		records.create("KS_SRV_SurveyQuestion", 700000850, templateId, 700001833, "Question 3 added", 700001211, 3);

		// The import of the exported zip first shows what an overwrite will do, and changes nothing.
		String report = upload(browser, zipName, export.body()).body();
		assertTrue(report, report.contains("This template exists on the destination Remedy server!"));
		assertTrue(report, report.contains("Question 3 added") && report.contains("2 items will be overwritten"));
		String questions = "'700000850'=\"" + templateId + "\"";
		assertEquals(3, records.list("KS_SRV_SurveyQuestion", questions).size());

		// The overwrite puts the exported template back, and leaves others' uploads in the work folder.
		File pendingUpload = new File(env.dataDirectory, "work/another-session/question/upload.txt");
		FileUtils.writeStringToFile(pendingUpload, "pending", StandardCharsets.UTF_8);
		// This second post sends only the zip's file name with overwrite set, so the import works
		// from the zip stored by the upload above.
		String result = browser.post("/app/admin/import", "zipFile", zipName, "overwrite", "Overwrite").body();
		assertTrue(result, result.contains("IMPORT TEMPLATE NAME: Console Trip"));
		assertTrue(pendingUpload.exists());
		// After the overwrite the added Question 3 is gone and Question 1 has its exported name
		// again.
		assertEquals(2, records.list("KS_SRV_SurveyQuestion", questions).size());
		assertEquals("Question 1", records.field("KS_SRV_SurveyQuestion", questions + " AND '700001211'=1", 700001833));
	}

	@Test
	public void cloneMakesANewTemplateThatDisplays() throws Exception {
		String templateId = template("Clone Source");
		Browser browser = env.consoleLogin("Demo", "demo", "Default");
		HttpResponse<String> response = browser.post("/CloneServlet", "srv", templateId, "newName", "Clone Copy",
			"newWebUrl", env.url("/"));
		// The servlet redirects to the clone status page for the source id, and following that
		// redirect shows the completion message.
		assertTrue(response.headers().firstValue("Location").get().endsWith("/resources/clone.jsp?srv=" + templateId));
		assertTrue(browser.follow(response).body().contains("Clone complete."));

		// The clone is found by its new name; a 179 different from the source shows a new template
		// rather than a renamed one.
		String cloneId = records.field("KS_SRV_SurveyTemplate", "'700001000'=\"Clone Copy\"", 179);
		assertFalse(templateId.equals(cloneId));
		assertEquals(env.url("/"), records.field("KS_SRV_SurveyTemplate", "'179'=\"" + cloneId + "\"", 700001259));
		assertEquals("Question 2", records.field("KS_SRV_SurveyQuestion", "'700000850'=\"" + cloneId + "\" AND '700001211'=2", 700001833));
		// The source template keeps its own questions.
		assertEquals("Question 2", records.field("KS_SRV_SurveyQuestion", "'700000850'=\"" + templateId + "\" AND '700001211'=2", 700001833));

		// The clone is found by the display page, which stops at the licence gate (no key here) where an unknown
		// template reports that the form could not be found.
		Browser visitor = env.browser();
		// Sent once by the visitor before any display request; its response is not checked.
		visitor.client.send(HttpRequest.newBuilder(URI.create(env.url("/DisplayPage?tzOffset=0")))
			.header("X-Requested-With", "XMLHttpRequest").build(), HttpResponse.BodyHandlers.ofString());
		// Polls up to 300 times, 100 ms apart (about 30 seconds), until the display page answers
		// the clone with a 302; on timeout the loop just ends and the next assertion fails.
		for (int i = 0; i < 300 && visitor.get("/DisplayPage?srv=" + cloneId).statusCode() != 302; i++) {
			Thread.sleep(100);
		}
		HttpResponse<String> display = visitor.get("/DisplayPage?srv=" + cloneId);
		// orElse("") turns a missing Location header into a plain assertion failure instead of an
		// exception.
		assertTrue(display.headers().firstValue("Location").orElse("").endsWith("/resources/surveyLicenseError.html"));
		assertTrue(visitor.get("/DisplayPage?srv=KSnoSuchTemplate").body().contains("The requested form could not be found."));
	}

	private static String tree(String name) {
		// Minimal tree XML; the name inside taskTree lets the assertions tell Complete from Stale.
		return "<tree><type>Tree</type><status>Active</status><taskTree><name>" + name + "</name></taskTree></tree>";
	}

	/**
	 * A request template on the v4+ task engine takes its task trees along: its export carries them, the import
	 * puts them back on the task server (archiving trees not in the zip), and a clone copies them.
	 */
	@Test
	public void aRequestTemplatesTaskTreesGoWithItsExportImportAndClone() throws Exception {
		String source = Template.Application.KINETIC_REQUEST;
		// A task server stub on a free port (0), using the same token the task server record below
		// is registered with.
		TaskServer tasks = new TaskServer(0, "migration-token");
		try {
			records.taskServer("Migration", "http://127.0.0.1:" + tasks.getPort() + "/kinetic-task", "migration-token");
			// TASK_4_PLUS puts the template on the v4+ engine, and the two attributes point it at
			// this stub and this source.
			String templateId = records.template("Trees", "Laptop", CustomerRecords.TASK_4_PLUS);
			records.attribute(templateId, "Task Server Name", "Migration");
			records.attribute(templateId, "Task Source Name", source);
			tasks.getTrees().importTree(source, "Trees > Laptop", "Complete", "Tree", "Active", tree("Complete"));
			// Waits until the application sees the Task Source Name attribute, so that the export
			// reads the trees from this source.
			CustomerRecords.await(() -> source.equals(AdapterFactoryManager.getAdapterFactory().getSystemAdapter()
				.getTemplateByInstanceId(templateId).getAttributeValue("Task Source Name")));
			Browser browser = env.consoleLogin("Demo", "demo", "Default");
			HttpResponse<byte[]> export = export(browser, templateId);
			assertTrue(new String(export.body(), StandardCharsets.ISO_8859_1).contains("Tree-Complete.xml"));

			// The server has since lost the tree and gained another: the import puts the one back, archives the other.
			tasks.getTrees().archive(source, "Trees > Laptop", "Complete");
			tasks.getTrees().importTree(source, "Trees > Laptop", "Stale", "Tree", "Active", tree("Stale"));
			String report = upload(browser, zipName(export), export.body()).body();
			// The report row shows Complete as the tree to put back and Stale as the tree to
			// archive.
			assertTrue(report, report.contains("<td>Task 4+ Trees</td><td><ul class=\"list-unstyled\"><li>Complete</li></ul></td>"
				+ "<td><ul class=\"list-unstyled\"><li>Stale</li>"));
			browser.post("/app/admin/import", "zipFile", zipName(export), "overwrite", "Overwrite");
			List<Map<String, Object>> trees = tasks.getTrees().list(source, "Trees > Laptop");
			// Exactly one tree is listed afterwards and it is Complete, so Stale was archived and
			// Complete restored.
			assertTrue(trees.toString(), trees.size() == 1 && trees.get(0).get("structure").toString().contains("<name>Complete</name>"));

			// No newWebUrl is sent here; the clone's tree is listed under the clone's name, Trees
			// > Laptop Copy.
			HttpResponse<String> clone = browser.post("/CloneServlet", "srv", templateId, "newName", "Laptop Copy");
			assertTrue(browser.follow(clone).body().contains("Clone complete."));
			trees = tasks.getTrees().list(source, "Trees > Laptop Copy");
			assertTrue(trees.toString(), trees.size() == 1 && trees.get(0).get("structure").toString().contains("<name>Complete</name>"));
		} finally {
			tasks.stop();
		}
	}

	/** Runs a command-line tool in its own JVM in the folder, typing the lines; returns what it printed. */
	private String type(File directory, String mainClass, String... lines) throws Exception {
		// Runs the tool in its own JVM on this test's classpath, with data.directory inside the
		// folder and stderr merged into stdout, so one read collects all the output.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Ddata.directory=" + new File(directory, "data"), "-cp", System.getProperty("java.class.path"), mainClass)
			.directory(directory).redirectErrorStream(true).start();
		// All answers are written at once and stdin is then closed, so the tool reads them line by
		// line and then meets end of input instead of waiting.
		process.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// The output is read to end of stream before waitFor, so the child cannot block on a full
		// pipe; a nonzero exit code fails with the output as the message.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		assertEquals(output, 0, process.exitValue());
		return output;
	}

	@Test
	public void commandLineExportImportsIntoAnotherServer() throws Exception {
		String templateId = template("Typed Trip");
		// A second, empty server stub stands for the destination; the definitions named in
		// importList.txt, skipping blank and # lines, are loaded into it so it has the forms.
		ArServer other = ArServer.start(0, "Demo", "demo");
		try {
			CustomerRecords destination = new CustomerRecords(other);
			Path definitions = Paths.get("src/main/webapp/WEB-INF/app/installer/definitions");
			for (String line : Files.readAllLines(definitions.resolve("importList.txt"))) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					destination.ar.importDefFromFile(definitions.resolve(line.trim()).toString(), 33);
				}
			}
			File directory = folder.getRoot();
			// The typed answers are the server address, user, password and template id, followed
			// by three Y answers; the tool must write exactly one zip into output.
			type(directory, TemplateExport.class.getName(), "localhost:" + env.ar.getPort(), "Demo", "demo", templateId, "Y", "Y", "Y");
			File[] zips = new File(directory, "output").listFiles((dir, name) -> name.endsWith(".zip"));
			assertEquals(1, zips.length);

			String[] answers = {"localhost:" + other.getPort(), "Demo", "demo", zips[0].getPath()};
			String imported = type(directory, TemplateImport.class.getName(), answers);
			assertTrue(imported, imported.contains("IMPORT TEMPLATE NAME: Typed Trip"));
			// The import keeps the template's 179 on the new server, so the source id finds it
			// there.
			assertEquals("Typed Trip", destination.field("KS_SRV_SurveyTemplate", "'179'=\"" + templateId + "\"", 700001000));
			assertEquals("Question 2", destination.field("KS_SRV_SurveyQuestion", "'700000850'=\"" + templateId + "\" AND '700001211'=2", 700001833));

			// Typed again, the import reports the differences instead of overwriting.
			String again = type(directory, TemplateImport.class.getName(), answers);
			// On the second run the template already exists, so the output ends at the overwrite
			// confirmation prompt, which end of input leaves unanswered.
			assertTrue(again, again.contains("This template exists on the destination Remedy server!") && again.endsWith(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ));
		} finally {
			other.stop();
		}
	}
}

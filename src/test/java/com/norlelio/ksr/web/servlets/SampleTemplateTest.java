package com.norlelio.ksr.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.dgc.VMID;
import java.util.Arrays;
import java.util.Objects;

import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.TemplateImport;
import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;

/**
 * Display, submit, previous page, review and the cross-cutting pages through the web application, on the sample
 * template (src/test/resources/templates/Sample.zip,
 * made with TemplateExport and imported here with TemplateImport): page "Start" with the required text question
 * Name (field map 1) and a branch to the default confirmation page when Name is "skip", page "Details" with a
 * text question, then the default confirmation page. The template belongs to the request application, so its
 * display and review pages are behind the licence check, which no key opens here: those lookups end at the
 * licence error page. Submitting and going back (SubmitPage, PreviousPage) are not gated by the code; those tests post what a displayed page would carry
 * (templateID, pageID, a session id made the way the application makes one, surveyRequestID, csrv, the answers,
 * the CsrfToken the gated request left) and check what the jobs leave in AR.
 */
public class SampleTemplateTest {
	/**
	 * These ids must match the ones inside Sample.zip, since the tests post them as a displayed
	 * page would.
	 */
	static final String TEMPLATE = "SAMPLETEMPLATE000000000000001";
	static final String START = "SAMPLEPAGE0000000000000000001";
	static final String DETAILS_PAGE = "SAMPLEPAGE0000000000000000002";
	static final String NAME = "SRVQSTN_SAMPLEQUESTION00000000000001";
	static final String DETAILS = "SRVQSTN_SAMPLEQUESTION00000000000002";
	/** The request application's default confirmation page (PageCache), shipped by the installer. */
	static final String CONFIRMATION_PAGE = "KS000C29497A1AWmO#RQ1e#mDQJw8A";
	static TestEnvironment env;
	static HelperContext ar;

	@BeforeClass
	public static void importSample() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		// Logs in as Demo on the environment's AR server; the tests read AR records through this
		// context.
		ar = new HelperContext("Demo", "demo", "localhost", env.ar.getPort(), 0);
		ar.login();
		Adapter adapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
		// Imports only when the template is not cached yet, so a reused installation is not
		// imported into again.
		if (adapter.getTemplateByInstanceId(TEMPLATE) == null) {
			// TemplateImport takes a file path, so the classpath resource is copied to a temporary
			// file first.
			File zip = File.createTempFile("sample", ".zip");
			try (InputStream in = SampleTemplateTest.class.getResourceAsStream("/templates/Sample.zip")) {
				Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			new TemplateImport(ar, zip.getPath(), "Overwrite").run();
			// The import reaches the adapter cache asynchronously.
			CustomerRecords.await(() -> adapter.getTemplateByInstanceId(TEMPLATE) != null);
		}
	}

	/** The record of a form with the given instance id (179), read through the project's helper. */
	static SimpleEntry record(String form, String instanceId) throws Exception {
		return new ArsPrecisionHelper(ar).getFirstSimpleEntry(form, "'179'=\"" + instanceId + "\"", null);
	}

	static void assertLicenceError(HttpResponse<String> response) {
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").get().endsWith("/resources/requestLicenseError.html"));
	}

	/**
	 * A browser whose time zone is known, sent to the licence error page when it asks for the sample's first page;
	 * that request leaves it the session and CsrfToken cookies its posts carry.
	 */
	static TestEnvironment.Browser gatedBrowser() throws Exception {
		TestEnvironment.Browser browser = env.browser();
		// Path "/" sends the cookie on every request; without it DisplayPage answers with the time
		// zone detection page (see crossCuttingPages).
		HttpCookie tz = new HttpCookie("tz", "0");
		tz.setPath("/");
		browser.cookies.getCookieStore().add(URI.create(env.url("/")), tz);
		assertLicenceError(browser.get("/DisplayPage?srv=" + TEMPLATE));
		return browser;
	}

	/** Submits the first page of a new submission with the given Name, as its displayed page would. */
	static HttpResponse<String> start(TestEnvironment.Browser browser, String name) throws Exception {
		// A new VMID on each call starts a new session. surveyRequestID is the text "null", as a
		// first page posts it.
		return browser.post("/SubmitPage", "templateID", TEMPLATE, "pageID", START, "sessionID", new VMID().toString(),
			"surveyRequestID", "null", NAME, name);
	}

	/** The submission (csrv) a submit or previous redirected to, after checking it is the redirect to its display. */
	static String csrv(HttpResponse<String> response) {
		assertEquals(302, response.statusCode());
		String location = response.headers().firstValue("Location").get();
		assertTrue(location, location.contains("DisplayPage?csrv="));
		// Everything after "csrv=" (5 characters) is taken, so nothing may follow it:
		// DisplayPage?csrv=ABC gives ABC.
		return location.substring(location.indexOf("csrv=") + 5);
	}

	/** Posts a page of an existing submission with the fields its displayed page would carry. */
	static HttpResponse<String> post(TestEnvironment.Browser browser, String path, String csrv, String page, String... answers) throws Exception {
		SimpleEntry base = record("KS_SRV_CustomerSurvey_base", csrv);
		// The session id stored on the submission's base record is sent back, with "" when that
		// field is empty.
		String[] fields = {"templateID", TEMPLATE, "pageID", page, "sessionID", Objects.toString(base.getEntryFieldValue("700001398"), ""),
			"surveyRequestID", base.getEntryId(), "csrv", csrv};
		// Fixed fields go first, then the answers as name/value pairs.
		String[] all = Arrays.copyOf(fields, fields.length + answers.length);
		System.arraycopy(answers, 0, all, fields.length, answers.length);
		return browser.post(path, all);
	}

	static int submissions() throws Exception {
		return new ArsPrecisionHelper(ar).getEntryCount("KS_SRV_CustomerSurvey_base", "'700000800'=\"" + TEMPLATE + "\"");
	}

	static String nextPage(String csrv) throws Exception {
		return record("KS_SRV_CustomerSurvey_base", csrv).getEntryFieldValue("700002304");
	}

	@Test
	public void displayAndReviewOfTheRequestTemplateWithoutKeyEndAtTheLicenceErrorPage() throws Exception {
		TestEnvironment.Browser browser = gatedBrowser();
		assertLicenceError(browser.get("/DisplayPage?name=Sample"));
		assertLicenceError(browser.get("/DisplayPage?srv=" + TEMPLATE + "&usr=Demo&pwd=demo"));
		String csrv = new CustomerRecords(env.ar).submission(TEMPLATE);
		assertLicenceError(browser.get("/DisplayPage?csrv=" + csrv));
		// ksr takes the numeric entry id: Long.parseLong turns "000000000000001" into 1.
		assertLicenceError(browser.get("/DisplayPage?ksr=" + Long.parseLong(record("KS_SRV_CustomerSurvey_base", csrv).getEntryId())));
		assertLicenceError(browser.get("/ReviewRequest?csrv=" + csrv));
		assertLicenceError(browser.get("/ReviewRequestPage?pageInstanceID=" + START + "&csrv=" + csrv));
		// the shipped default confirmation templates belong to the licensed applications too
		assertLicenceError(browser.get("/DisplayPage?srv=KS000C29497A1ARmO%23RQNaGmDQJg8A"));
		HttpResponse<String> survey = browser.get("/DisplayPage?srv=KS005056C00008JPw3QwFjw8Fw3QMA");
		// Templates of the survey application go to their own licence error page.
		assertTrue(survey.headers().firstValue("Location").get().endsWith("/resources/surveyLicenseError.html"));
	}

	@Test
	public void submitValidatesSavesTheAnswersAndGoesOnToTheNextPageThenTheConfirmation() throws Exception {
		TestEnvironment.Browser browser = gatedBrowser();
		int submissions = submissions();
		// A Name of only a space fails the required check: 200 with a message, and no submission
		// created.
		HttpResponse<String> blank = start(browser, " ");
		assertEquals(200, blank.statusCode());
		assertTrue(blank.body().contains("<div id=\"message\""));
		assertEquals(submissions, submissions());

		String csrv = csrv(start(browser, "Ann"));
		assertEquals(DETAILS_PAGE, nextPage(csrv));
		// Answers are saved asynchronously. NAME.substring(8) drops "SRVQSTN_", giving
		// "SAMPLEQUESTION00000000000001" as the stored question id.
		CustomerRecords.await(() -> new ArsPrecisionHelper(ar).getFirstSimpleEntry("KS_SRV_SurveyAnswer", "'700001850'=\""
			+ csrv + "\" AND '700001890'=\"" + NAME.substring(8) + "\" AND '700002832'=\"Ann\"", null) != null);

		// Submitting a later page keeps the same submission.
		assertEquals(csrv, csrv(post(browser, "/SubmitPage", csrv, DETAILS_PAGE, DETAILS, "more")));
		assertEquals(CONFIRMATION_PAGE, nextPage(csrv));
	}

	@Test
	public void branchQualificationOnAnAnswerSkipsToTheConfirmationPage() throws Exception {
		assertEquals(CONFIRMATION_PAGE, nextPage(csrv(start(gatedBrowser(), "skip"))));
	}

	@Test
	public void previousPageGoesBackToTheEarlierPage() throws Exception {
		TestEnvironment.Browser browser = gatedBrowser();
		String csrv = csrv(start(browser, "Ann"));
		assertEquals(csrv, csrv(post(browser, "/PreviousPage", csrv, DETAILS_PAGE)));
		assertEquals(START, nextPage(csrv));
	}

	@Test
	public void crossCuttingPages() throws Exception {
		// time zone: a first visit without the tz cookie gets the detection page
		assertTrue(env.browser().get("/DisplayPage?srv=" + TEMPLATE).body().contains("tzOffset"));
		// message page for an unknown template
		TestEnvironment.Browser browser = gatedBrowser();
		// This uses a browser with the tz cookie, so the message page and not the detection page
		// answers.
		assertTrue(browser.get("/DisplayPage?srv=UNKNOWN").body().contains("could not be found"));
		// error page (web.xml) for a status a servlet sends
		HttpResponse<String> missing = browser.get("/surveys/" + TEMPLATE);
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body().contains("<h1>Error 404</h1>"));
		// site down
		File siteDown = new File(env.dataDirectory.getParentFile(), "kinetic/SiteDown.html");
		Files.write(siteDown.toPath(), "down".getBytes());
		try {
			HttpResponse<String> down = browser.get("/DisplayPage?srv=" + TEMPLATE);
			assertEquals(302, down.statusCode());
			assertTrue(down.headers().firstValue("Location").get().endsWith("/SiteDown.html"));
		} finally {
			siteDown.delete();
		}
	}
}

package com.norlelio.ksr.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.migration.TemplateImport;
import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.config.AdapterFactoryManager;

/**
 * W2-W5 and W16 through the web application, on the sample template (src/test/resources/templates/Sample.zip,
 * made with TemplateExport and imported here with TemplateImport): page "Start" with the required text question
 * Name (field map 1) and a branch to the default confirmation page when Name is "skip", page "Details" with a
 * text question, then the shipped default confirmation page. Its application is none of the licensed ones.
 */
public class SampleTemplateTest {
	static final String TEMPLATE = "SAMPLETEMPLATE000000000000001";
	static final String NAME = "SRVQSTN_SAMPLEQUESTION00000000000001";
	static final String DETAILS = "SRVQSTN_SAMPLEQUESTION00000000000002";
	static final String CONFIRMATION = "Thank you. Your request has been submitted.";
	static TestEnvironment env;

	@BeforeClass
	public static void importSample() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		if (AdapterFactoryManager.getAdapterFactory().getSystemAdapter().getTemplateByInstanceId(TEMPLATE) == null) {
			File zip = File.createTempFile("sample", ".zip");
			try (InputStream in = SampleTemplateTest.class.getResourceAsStream("/templates/Sample.zip")) {
				Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			new TemplateImport(new HelperContext("Demo", "demo", "localhost", env.ar.getPort(), 0), zip.getPath(), "Overwrite").run();
			CustomerRecords.awaitCached(() -> AdapterFactoryManager.getAdapterFactory().getSystemAdapter().getTemplateByInstanceId(TEMPLATE) != null);
		}
	}

	/** A browser whose time zone is already known, so the time-zone detection page is not shown. */
	static TestEnvironment.Browser browser() {
		TestEnvironment.Browser browser = env.browser();
		HttpCookie tz = new HttpCookie("tz", "0");
		tz.setPath("/");
		browser.cookies.getCookieStore().add(URI.create(env.url("/")), tz);
		return browser;
	}

	/** The hidden fields and question inputs of a displayed page, as name/value pairs for a post. */
	static List<String> form(String html, String... answers) {
		List<String> fields = new ArrayList<String>();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			fields.add(m.group(1));
			fields.add(m.group(2).replace("&#35;", "#"));
		}
		for (String answer : answers) {
			fields.add(answer);
		}
		return fields;
	}

	static HttpResponse<String> post(TestEnvironment.Browser browser, String path, String html, String... answers) throws Exception {
		return browser.post(path, form(html, answers).toArray(new String[0]));
	}

	/** Displays the sample's first page and submits Name, returning the submit's response. */
	static HttpResponse<String> start(TestEnvironment.Browser browser, String name) throws Exception {
		HttpResponse<String> first = browser.get("/DisplayPage?srv=" + TEMPLATE);
		return post(browser, "/SubmitPage", first.body(), NAME, name);
	}

	@Test
	public void displayFindsTheTemplateBySrvNameCsrvAndKsr() throws Exception {
		TestEnvironment.Browser browser = browser();
		HttpResponse<String> byName = browser.get("/DisplayPage?name=Sample");
		assertEquals(200, byName.statusCode());
		assertTrue(byName.body().contains("name='" + NAME + "'"));

		HttpResponse<String> submitted = start(browser, "Ann");
		String location = submitted.headers().firstValue("Location").get();
		String csrv = location.substring(location.indexOf("csrv=") + 5);
		HttpResponse<String> byCsrv = browser.get("/DisplayPage?csrv=" + csrv);
		assertTrue(byCsrv.body().contains("name='" + DETAILS + "'"));
		String ksr = form(byCsrv.body()).get(form(byCsrv.body()).indexOf("surveyRequestID") + 1);
		assertTrue(browser.get("/DisplayPage?ksr=" + Long.parseLong(ksr)).body().contains("name='" + DETAILS + "'"));
	}

	@Test
	public void displayOfALicensedApplicationsTemplateWithoutKeyRedirectsToTheLicenceErrorPage() throws Exception {
		String licensed = new CustomerRecords(env).template(false);
		HttpResponse<String> response = browser().get("/DisplayPage?srv=" + licensed);
		assertEquals(302, response.statusCode());
		assertTrue(response.headers().firstValue("Location").get().endsWith("/resources/requestLicenseError.html"));
	}

	@Test
	public void submitValidatesSavesAndGoesOnToTheNextPageThenTheConfirmation() throws Exception {
		TestEnvironment.Browser browser = browser();
		HttpResponse<String> blank = start(browser, " ");
		assertEquals(200, blank.statusCode());
		assertFalse(blank.headers().firstValue("Location").isPresent());

		HttpResponse<String> submitted = start(browser, "Ann");
		assertEquals(302, submitted.statusCode());
		HttpResponse<String> details = browser.follow(submitted);
		assertTrue(details.body().contains("name='" + DETAILS + "'"));

		HttpResponse<String> confirmation = browser.follow(post(browser, "/SubmitPage", details.body(), DETAILS, "more"));
		assertTrue(confirmation.body().contains(CONFIRMATION));
	}

	@Test
	public void branchQualificationOnAnAnswerSkipsToTheConfirmationPage() throws Exception {
		TestEnvironment.Browser browser = browser();
		assertTrue(browser.follow(start(browser, "skip")).body().contains(CONFIRMATION));
	}

	@Test
	public void previousPageShowsTheEarlierPageWithItsAnswer() throws Exception {
		TestEnvironment.Browser browser = browser();
		HttpResponse<String> details = browser.follow(start(browser, "Ann"));
		HttpResponse<String> back = browser.follow(post(browser, "/PreviousPage", details.body()));
		assertTrue(back.body().contains("name='" + NAME + "' originalValue='Ann' value=\"Ann\""));
	}

	@Test
	public void reviewShowsTheAnsweredPages() throws Exception {
		TestEnvironment.Browser browser = browser();
		HttpResponse<String> details = browser.follow(start(browser, "Ann"));
		String csrv = form(details.body()).get(form(details.body()).indexOf("csrv") + 1);
		browser.follow(post(browser, "/SubmitPage", details.body(), DETAILS, "more"));

		String review = browser.get("/ReviewRequest?csrv=" + csrv).body();
		assertTrue(review.contains("<h2>Start</h2>") && review.contains("value=\"Ann\"") && review.contains("<h2>Details</h2>"));
		String page = browser.get("/ReviewRequestPage?pageInstanceID=SAMPLEPAGE0000000000000000002&csrv=" + csrv).body();
		assertTrue(page.contains("value=\"more\""));
	}

	@Test
	public void crossCuttingPages() throws Exception {
		// time zone: a first visit without the tz cookie gets the detection page
		assertTrue(env.browser().get("/DisplayPage?srv=" + TEMPLATE).body().contains("tzOffset"));
		// message page for an unknown template
		assertTrue(browser().get("/DisplayPage?srv=UNKNOWN").body().contains("could not be found"));
		// site down
		File siteDown = new File(env.dataDirectory.getParentFile(), "kinetic/SiteDown.html");
		Files.write(siteDown.toPath(), "down".getBytes());
		try {
			HttpResponse<String> down = browser().get("/DisplayPage?srv=" + TEMPLATE);
			assertEquals(302, down.statusCode());
			assertTrue(down.headers().firstValue("Location").get().endsWith("/SiteDown.html"));
		} finally {
			siteDown.delete();
		}
	}
}

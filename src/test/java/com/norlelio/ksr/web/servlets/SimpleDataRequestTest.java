/*
 * Defines two simple data requests on the User form for an authenticated template, one with
 * labelled fields and one without, and fetches them through /SimpleDataRequest. path builds the
 * URL for the labelled request, and the unlabelled one is reached by swapping its id into that
 * URL. Answers come as XML by default or as a simpleDataList partial when format asks for it.
 */
package com.norlelio.ksr.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.config.AdapterFactoryManager;

/** A simple data request defined on KS_SRV_SimpleDataRequest, answered as XML or through a partial page. */
public class SimpleDataRequestTest {
	private static TestEnvironment env;
	private static String request;
	private static String unlabelled;

	@BeforeClass
	public static void records() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		CustomerRecords records = new CustomerRecords(env.ar);
		String template = records.template(true);
		// Fields are listed as id;label entries separated by commas, so 101 is shown as Login and
		// 8 as Full Name.
		request = records.create("KS_SRV_SimpleDataRequest", 700000030, "Users", 7, "Active", 600000300, "User",
			700000034, "'101'=\"<FLD>login;login;ANSWER</FLD>\"", 700007034, "101;Login,8;Full Name",
			700007040, "10", 700001001, template);
		// field and sort field ids without their optional labels
		unlabelled = records.create("KS_SRV_SimpleDataRequest", 700000030, "Logins", 7, "Active", 600000300, "User",
			700000034, "'101'=\"<FLD>login;login;ANSWER</FLD>\"", 700007034, "101", 700007050, "101",
			700007040, "10", 700001001, template);
		// Waits for the second definition, the last one created, before any test runs.
		CustomerRecords.await(() -> AdapterFactoryManager.getAdapterFactory().getSystemAdapter().getSimpleDataDefinitionByInstanceId(unlabelled) != null);
	}

	private static String path(String more) {
		// login=Demo matches the login token in both qualifications, and the record returned is
		// Demo's.
		return "/SimpleDataRequest?dataRequestId=" + request + "&requestName=users&sessionId=S1&login=Demo" + more;
	}

	@Test
	public void signedInUserGetsTheRecordsAsXmlOrPartial() throws Exception {
		TestEnvironment.Browser browser = env.browser();
		browser.get("/login.jsp");
		browser.post("/KSAuthenticationServlet", "UserName", "Demo", "Password", "demo", "originatingPage", env.url("/login.jsp"));

		HttpResponse<String> xml = browser.get(path(""));
		assertEquals(200, xml.statusCode());
		assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("text/xml"));
		assertTrue(xml.body(), xml.body().contains("<requestName>users</requestName>"));
		assertTrue(xml.body(), xml.body().contains("<field id=\"Login\">Demo</field>"));

		String partial = browser.get(path("&format=simpleDataList")).body();
		assertTrue(partial, partial.contains("<span data-field-id=\"101\" title=\"Login\">Demo</span>"));
		// Field 102 is not in the definition, so the partial must not show it.
		assertFalse("only the defined fields are shown: " + partial, partial.contains("data-field-id=\"102\""));

		String logins = browser.get(path("").replace(request, unlabelled)).body();
		// Without a label, the field's id is used as its XML id.
		assertTrue(logins, logins.contains("<field id=\"101\">Demo</field>"));
	}

	@Test
	public void authenticationIsRequiredByTheTemplateAndCookiesByTheServlet() throws Exception {
		TestEnvironment.Browser browser = env.browser();
		// A fresh browser has no cookies yet, so the servlet refuses with 500 and gives the reason
		// in X-Error-Message.
		HttpResponse<String> noCookies = browser.get(path(""));
		assertEquals(500, noCookies.statusCode());
		assertEquals("Cookies must be enabled to lookup data", noCookies.headers().firstValue("X-Error-Message").get());

		// The same request from the same browser, which now holds the cookies the first response
		// set, gets past the cookie check and is sent to login because the template needs
		// authentication.
		HttpResponse<String> anonymous = browser.get(path(""));
		assertEquals(302, anonymous.statusCode());
		assertTrue(anonymous.headers().firstValue("Location").get().endsWith("/kinetic/login.jsp"));
	}
}

/*
 * Checks sign-in, sign-out and the forced password change end to end through a browser session
 * from TestEnvironment. One authenticated template and one submission on it are made once.
 * signedInStatus queries that submission's lock, so its response code shows whether the session is
 * signed in. Each test loads /login.jsp before posting to the servlet, and the login helper sends
 * no CsrfToken of its own.
 */
package com.norlelio.ksr.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;

/**
 * Login and logout through /KSAuthenticationServlet (AR direct), and the forced password change through
 * the installer's Force Password Change page and /ForcePwdChange. Whether the session is signed in is seen through
 * a page that needs it (a submission lock query on an authenticated template: 200 signed in, 401 not).
 */
public class KSAuthenticationServletTest {
	private static TestEnvironment env;
	private static CustomerRecords records;
	private static String submission;

	@BeforeClass
	public static void records() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		records = new CustomerRecords(env.ar);
		// template(true) gives the authenticated template whose lock query needs a signed-in
		// session.
		submission = records.submission(records.template(true));
	}

	private static int signedInStatus(TestEnvironment.Browser browser) throws Exception {
		return browser.get("/SubmissionLockServlet?csrv=" + submission + "&action=isLocked").statusCode();
	}

	private static HttpResponse<String> login(TestEnvironment.Browser browser, String user, String password) throws Exception {
		// originatingPage is where a successful login redirects, which is why loginThenLogout
		// expects a Location ending in /kinetic/start.
		return browser.post("/KSAuthenticationServlet", "UserName", user, "Password", password, "originatingPage", env.url("/start"));
	}

	@Test
	public void loginThenLogout() throws Exception {
		TestEnvironment.Browser browser = env.browser();
		browser.get("/login.jsp");
		HttpResponse<String> in = login(browser, "Demo", "demo");
		assertEquals(302, in.statusCode());
		assertTrue(in.headers().firstValue("Location").get().endsWith("/kinetic/start"));
		assertEquals(200, signedInStatus(browser));

		// logoutURL sets where sign-out redirects, here /kinetic/bye.
		HttpResponse<String> out = browser.get("/KSAuthenticationServlet?logout=true&logoutURL=" + env.url("/bye"));
		assertEquals(302, out.statusCode());
		assertTrue(out.headers().firstValue("Location").get().endsWith("/kinetic/bye"));
		assertEquals(401, signedInStatus(browser));
	}

	@Test
	public void wrongPasswordOrCsrfTokenDoesNotSignIn() throws Exception {
		TestEnvironment.Browser browser = env.browser();
		browser.get("/login.jsp");
		login(browser, "Demo", "wrong");
		// The failure shows up on the next load of the login page, not in the response to the
		// post.
		assertTrue(browser.get("/login.jsp").body().contains("<p id=\"errorMessage\">Authentication failed.</p>"));
		assertEquals(401, signedInStatus(browser));

		// An explicit CsrfToken that does not match is refused with 403, and the session stays
		// signed out.
		HttpResponse<String> forged = browser.post("/KSAuthenticationServlet", "UserName", "Demo", "Password", "demo", "CsrfToken", "forged");
		assertEquals(403, forged.statusCode());
		assertEquals(401, signedInStatus(browser));
	}

	@Test
	public void forcedPasswordChange() throws Exception {
		// The user is created with the flag true, and as the next asserts show, its login goes to
		// the force password change page without signing in.
		records.user("expired", "old-secret", true);
		TestEnvironment.Browser browser = env.browser();
		browser.get("/login.jsp");
		HttpResponse<String> forced = login(browser, "expired", "old-secret");
		assertTrue(forced.headers().firstValue("Location").get().endsWith("/kinetic/DisplayPage?srv=forcePasswordChange"));
		assertEquals(401, signedInStatus(browser));
		// the default template the installer imports: a page of no licensed application, so no licence stops it
		String page = browser.get("/DisplayPage?srv=forcePasswordChange&tzOffset=0").body();
		assertTrue(page, page.contains("formaction=\"ForcePwdChange\"") && page.contains("name=\"nPwdConfirm\"")
			&& page.contains("name=\"CsrfToken\"") && page.contains("<p id=\"errorMessage\">Expired Password</p>"));

		// nPwd and nPwdConfirm differ, so the change is refused and the browser is sent back to
		// the same page, which then shows the mismatch message.
		HttpResponse<String> mismatch = browser.post("/ForcePwdChange", "arLogin", "expired", "cPwd", "old-secret", "nPwd", "new-1", "nPwdConfirm", "new-2");
		assertTrue(mismatch.headers().firstValue("Location").get().endsWith("/DisplayPage?srv=forcePasswordChange"));
		page = browser.get("/DisplayPage?srv=forcePasswordChange&tzOffset=0").body();
		assertTrue(page, page.contains("Password does not match the confirmation password.") && page.contains("name=\"nPwd\""));

		HttpResponse<String> changed = browser.post("/ForcePwdChange", "arLogin", "expired", "cPwd", "old-secret", "nPwd", "new-1", "nPwdConfirm", "new-1");
		assertTrue(changed.headers().firstValue("Location").get().endsWith("/kinetic/start"));
		assertTrue(browser.get("/login.jsp").body().contains("Your password was successfully changed."));

		// After the change, the old password no longer signs in and the new one does.
		login(browser, "expired", "old-secret");
		assertEquals(401, signedInStatus(browser));
		login(browser, "expired", "new-1");
		assertEquals(200, signedInStatus(browser));
	}
}

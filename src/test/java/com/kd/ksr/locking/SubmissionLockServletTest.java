/*
 * Drives /SubmissionLockServlet over HTTP with browsers signed in through KSAuthenticationServlet.
 * For the owner it checks lock, unlock and both query actions; it also checks a lock refused to a
 * second user, a 401 for an anonymous browser and a refusal for a template that does not require
 * authentication. One authenticated template and the user lockrival are made once for the class.
 * Each test makes its own submission, so a lock left by one test cannot affect another.
 */
package com.kd.ksr.locking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;

/** /SubmissionLockServlet locks a submission of a lockable, authenticated template for the signed-in user. */
public class SubmissionLockServletTest {
	private static TestEnvironment env;
	private static CustomerRecords records;
	private static String template;

	@BeforeClass
	public static void records() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		records = new CustomerRecords(env.ar);
		// true: this template requires authentication, which locking needs.
		template = records.template(true);
		// Not forced to change the password, so the rival's sign-in goes straight through.
		records.user("lockrival", "rival", false);
	}

	private static TestEnvironment.Browser signedIn(String user, String password) throws Exception {
		TestEnvironment.Browser browser = env.browser();
		browser.get("/login.jsp");
		// Loads the login page first, then posts the credentials with that page as
		// originatingPage.
		browser.post("/KSAuthenticationServlet", "UserName", user, "Password", password, "originatingPage", env.url("/login.jsp"));
		return browser;
	}

	private static String json(TestEnvironment.Browser browser, String submission, String action) throws Exception {
		// Asks for JSON and returns "status body", so one string carries both the HTTP status and
		// the reply.
		HttpResponse<String> response = browser.client.send(HttpRequest.newBuilder(URI.create(
			env.url("/SubmissionLockServlet?csrv=" + submission + "&action=" + action))).header("Accept", "application/json").GET().build(),
			HttpResponse.BodyHandlers.ofString());
		return response.statusCode() + " " + response.body();
	}

	@Test
	public void ownerLocksAndUnlocks() throws Exception {
		String submission = records.submission(template);
		TestEnvironment.Browser owner = signedIn("Demo", "demo");
		assertTrue(json(owner, submission, "isLocked").contains("\"Submission is not locked\""));
		String locked = json(owner, submission, "lock");
		// A granted lock is HTTP 200 with responseCode "200" in the body.
		assertTrue(locked, locked.startsWith("200 ") && locked.contains("\"Submission locked\"") && locked.contains("\"responseCode\":\"200\""));
		assertTrue(json(owner, submission, "isLockedByMe").contains("\"Submission is locked by the current user\""));
		assertTrue(json(owner, submission, "unlock").contains("\"Submission unlocked\""));
		assertTrue(json(owner, submission, "isLocked").contains("\"Submission is not locked\""));

		// XML unless JSON is accepted
		String xml = owner.get("/SubmissionLockServlet?csrv=" + submission + "&action=isLocked").body();
		assertTrue(xml, xml.contains("<responseMessage>Submission is not locked</responseMessage>"));
	}

	@Test
	public void lockHeldByAnotherUserIsNotTaken() throws Exception {
		String submission = records.submission(template);
		assertTrue(json(signedIn("Demo", "demo"), submission, "lock").contains("\"Submission locked\""));

		TestEnvironment.Browser rival = signedIn("lockrival", "rival");
		String refused = json(rival, submission, "lock");
		// A refused lock is still HTTP 200; only the body's responseCode "500" and its message
		// show the refusal.
		assertTrue(refused, refused.startsWith("200 ") && refused.contains("\"Submission is locked by another user\"")
			&& refused.contains("\"responseCode\":\"500\""));
		assertTrue(json(rival, submission, "isLockedByMe").contains("\"Submission is NOT locked by the current user\""));
	}

	@Test
	public void anonymousUsersAndTemplatesWithoutAuthenticationAreRefused() throws Exception {
		TestEnvironment.Browser anonymous = env.browser();
		String unauthorized = json(anonymous, records.submission(template), "lock");
		// Without a signed-in user the HTTP status itself is 401.
		assertTrue(unauthorized, unauthorized.startsWith("401 "));

		// The template is lockable but does not require authentication, so the lock is refused in
		// the body.
		String open = json(signedIn("Demo", "demo"), records.submission(records.template(false)), "lock");
		assertTrue(open, open.contains("not supported unless the template requires authentication") && open.contains("\"responseCode\":\"500\""));
	}
}

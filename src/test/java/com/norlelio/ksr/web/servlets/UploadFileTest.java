/*
 * Uploads files for one attachment question and downloads them again through /SimpleDataRequest.
 * upload builds a multipart body by hand, with the CsrfToken part ahead of the file part named by
 * the question id, and posts it under a session id. download fetches a file by kind, question,
 * file name and session and checks that it comes back as an attachment. An uploaded file is found
 * again under its upload session id, and a file stored in AR is found under its submission id.
 */
package com.norlelio.ksr.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;

/**
 * An attachment question's file uploaded to /UploadFile (through CsrfFilter, which parses the multipart body
 * against the question's limits) and downloaded through /SimpleDataRequest, from the work directory or from AR.
 */
public class UploadFileTest {
	private static TestEnvironment env;
	private static CustomerRecords records;
	/**
	 * Instance id of the attachment question, used as the file part's name and as questionID and
	 * questionId in the URLs.
	 */
	private static String question;

	@BeforeClass
	public static void records() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		records = new CustomerRecords(env.ar);
		// at most 1 KB, .txt or .pdf only
		question = records.create("KS_SRV_SurveyQuestion", 700000850, records.template(false),
			700002350, "1", 700002360, "txt.pdf", 700002390, "Enforce");
	}

	private static HttpResponse<String> upload(TestEnvironment.Browser browser, String session, String csrfToken,
			String fileName, byte[] content) throws Exception {
		// The nanoTime suffix makes the boundary unlikely to appear in the content; the file bytes
		// are written raw between the parts.
		String boundary = "----upload" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"CsrfToken\"\r\n\r\n" + csrfToken + "\r\n"
			+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + question + "\"; filename=\"" + fileName
			+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The closing delimiter is the boundary followed by two dashes.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The sessionID in the query is the key the download later uses to find the file.
		return browser.client.send(HttpRequest.newBuilder(URI.create(env.url("/UploadFile?questionID=" + question + "&sessionID=" + session)))
			.header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String download(TestEnvironment.Browser browser, String kind, String session, String fileName) throws Exception {
		// dataRequestId names the kind of file lookup: attachment for an uploaded file in the work
		// directory, existingAttachment for one stored in AR.
		HttpResponse<String> response = browser.get("/SimpleDataRequest?dataRequestId=" + kind + "&questionId=" + question
			+ "&fileName=" + fileName + "&sessionId=" + session + "&requestName=file");
		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").get(), response.headers().firstValue("Content-Type").get().startsWith("application/x-download"));
		assertEquals("attachment; filename=\"" + fileName + "\"", response.headers().firstValue("Content-Disposition").get());
		return response.body();
	}

	@Test
	public void uploadedFileIsDownloadedAgain() throws Exception {
		TestEnvironment.Browser browser = env.browser();
		browser.get("/login.jsp");
		HttpResponse<String> uploaded = upload(browser, "S-UP", browser.cookie("CsrfToken"), "notes.txt", "hello attachment".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, uploaded.statusCode());
		// A successful upload answers with a script that puts the file name into the question.
		assertTrue(uploaded.body(), uploaded.body().contains("fileLoader.questionObj.value = \"notes.txt\";"));

		assertEquals("hello attachment", download(browser, "attachment", "S-UP", "notes.txt"));
	}

	@Test
	public void attachmentStoredInArIsDownloadedWhenNotInTheWorkDirectory() throws Exception {
		String submission = records.submission(records.template(false));
		// The attachment exists only in AR for this submission, so the download has to read it
		// from AR.
		records.storedAttachment(submission, question, "saved.txt", "stored in AR".getBytes(StandardCharsets.UTF_8));
		TestEnvironment.Browser browser = env.browser();
		browser.get("/login.jsp");
		assertEquals("stored in AR", download(browser, "existingAttachment", submission, "saved.txt"));
	}

	@Test
	public void questionLimitsAndCsrfTokenRefuseAnUpload() throws Exception {
		TestEnvironment.Browser browser = env.browser();
		browser.get("/login.jsp");
		String token = browser.cookie("CsrfToken");

		// .exe is neither txt nor pdf, so the extension check refuses it.
		String wrongType = upload(browser, "S-NO", token, "tool.exe", new byte[] {1}).body();
		assertTrue(wrongType, wrongType.contains("Your upload has failed.") && wrongType.contains("Please only upload files with the following extensions"));

		// 3000 bytes is well over the question's 1 KB limit.
		byte[] tooBig = new byte[3000];
		Arrays.fill(tooBig, (byte) 'x');
		String tooLarge = upload(browser, "S-NO", token, "big.txt", tooBig).body();
		assertTrue(tooLarge, tooLarge.contains("it exceeds the permitted file size of 1 KB"));

		// A token that does not match the CsrfToken cookie gets 403 instead of an upload page.
		assertEquals(403, upload(browser, "S-NO", "not-the-token", "notes.txt", new byte[] {1}).statusCode());
	}
}

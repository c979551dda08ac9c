package com.norlelio.ksr;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Template;

/**
 * The few AR records the customer-facing jobs read (a catalog, a template, a submission, a question, users...),
 * made on the test environment's AR stand-in through the project's own ArsHelper and SimpleEntry as Demo.
 */
public class CustomerRecords {
	private final HelperContext context;

	public CustomerRecords(TestEnvironment env) throws Exception {
		context = new HelperContext("Demo", "demo", "localhost", env.ar.getPort(), 0);
		context.login();
	}

	/** Creates an entry from field id / value pairs (a Value for attachments) and returns its instance id (179), or its request id where the form has none. */
	public String create(String form, Object... idsAndValues) throws Exception {
		SimpleEntry entry = new SimpleEntry();
		entry.setFormName(form);
		entry.setEntryItems(new Hashtable<String, Object>());
		for (int i = 0; i + 1 < idsAndValues.length; i += 2) {
			if (idsAndValues[i + 1] instanceof Value) {
				entry.setEntryFieldValue((String) idsAndValues[i], (Value) idsAndValues[i + 1]);
			} else {
				entry.setEntryFieldValue((String) idsAndValues[i], (String) idsAndValues[i + 1]);
			}
		}
		String requestId = new ArsHelper(context, form).doSetSimpleEntry(entry, true);
		try {
			return new ArsPrecisionHelper(context).getFirstSimpleEntry(form, "'1'=\"" + requestId + "\"",
				new String[] {"179"}).getEntryFieldValue("179");
		} catch (Exception noInstanceId) {
			return requestId;
		}
	}

	/** An active request template in a new catalog; authentication required or not, manually lockable by anyone. */
	public String template(boolean authenticationRequired) throws Exception {
		String catalog = create("KS_SRV_Category", "600000500", "Customer Jobs", "7", "Active", "700036000", Template.Application.KINETIC_REQUEST);
		String template = create("KS_SRV_SurveyTemplate", "700001000", "Customer Jobs", "700002298", "Customer Jobs " + System.nanoTime(),
			"7", "Active", "700001923", catalog, "600000500", "Customer Jobs", "700036000", Template.Application.KINETIC_REQUEST,
			"700003001", authenticationRequired ? "Require Authentication" : "", "700002455", "Manual",
			"700002456", "60", "700002457", "Public", "700002458", "Public");
		awaitCached(() -> AdapterFactoryManager.getAdapterFactory().getSystemAdapter().getTemplateByInstanceId(template) != null
			&& AdapterFactoryManager.getAdapterFactory().getSystemAdapter().getCatalogByInstanceId(catalog) != null);
		return template;
	}

	/**
	 * Waits (up to 30 s) until the web application's adapter caches, which learn of new records from the cache
	 * events the cache event monitor polls, see a record just made.
	 */
	public static void awaitCached(Callable<Boolean> seen) throws Exception {
		for (int i = 0; i < 300 && !seen.call(); i++) {
			Thread.sleep(100);
		}
		if (!seen.call()) {
			throw new IllegalStateException("The application's caches did not see the new record.");
		}
	}

	/** An in-progress submission of the template. */
	public String submission(String templateId) throws Exception {
		return create("KS_SRV_CustomerSurvey_base", "700000800", templateId, "700001000", "Customer Jobs", "7", "In Progress");
	}

	/** An AR user; forced to change the password at the next login when forceChange. */
	public void user(String login, String password, boolean forceChange) throws Exception {
		create("User", "101", login, "102", password, "8", login, "124", forceChange ? "Yes" : "No");
	}

	/** An attachment stored in AR for the answer of a question in a submission (as the post-submit work leaves it). */
	public void storedAttachment(String submissionId, String questionId, String fileName, byte[] content) throws Exception {
		String answer = create("KS_SRV_SurveyAnswer", "700001850", submissionId, "700001890", questionId, "700002832", fileName);
		create("KS_ACC_Attachment", "700000085", "Question Attachment", "600000300", "KS_SRV_SurveyAnswer",
			"600000310", answer, "700000001", new Value(new AttachmentValue(fileName, content)));
	}
}

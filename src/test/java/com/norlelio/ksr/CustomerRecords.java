package com.norlelio.ksr;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Template;

import stub.ar.ArServer;

/**
 * The AR records the tests need (catalogs and templates, submissions, users, attributes, bridge definitions, task
 * servers...), written as Demo straight to an AR stand-in. The application's caches learn of new records from the
 * cache events the definitions' filters write, so callers wait for them with await.
 */
public class CustomerRecords {
	/** Template fields (pass to template): the v4+ task engine, its Complete trees run, anonymous users allowed. */
	public static final Object[] TASK_4_PLUS = {700073501, Template.TaskEngine.KINETIC_TASK_4_PLUS, 700073503, "Yes", 700002486, "Yes"};

	public final ARServerUser ar;

	public CustomerRecords(ArServer server) {
		ar = new ARServerUser("Demo", "demo", "", "localhost", server.getPort());
	}

	/** Creates an entry from field id / value pairs (a Value for attachments); returns its 179, or its request id where the form has none. */
	public String create(String form, Object... idsAndValues) throws Exception {
		Entry entry = new Entry();
		// Pairs are read two at a time; an odd trailing element is ignored.
		for (int i = 0; i + 1 < idsAndValues.length; i += 2) {
			Object value = idsAndValues[i + 1];
			// Ids must be Integers or the cast throws. Other values become text through
			// String.valueOf, so null is stored as "null".
			entry.put((Integer) idsAndValues[i], value instanceof Value ? (Value) value : new Value(String.valueOf(value)));
		}
		String requestId = ar.createEntry(form, entry);
		// The entry is read back because the caller does not supply 179; the form's filters do,
		// where the form has it.
		Value instanceId = ar.getEntry(form, requestId, null).get(179);
		return instanceId == null || instanceId.getValue() == null ? requestId : instanceId.getValue().toString();
	}

	public List<Entry> list(String form, String qualification) throws Exception {
		return ar.getListEntryObjects(form, ar.parseQualification(form, qualification), 0, 0, null, null, false, null);
	}

	/** A field of the first entry matching the qualification, or null. */
	public String field(String form, String qualification, int fieldId) throws Exception {
		List<Entry> entries = list(form, qualification);
		// Only the first entry is used, in the order the server returns them.
		Value value = entries.isEmpty() ? null : entries.get(0).get(fieldId);
		return value == null || value.getValue() == null ? null : value.getValue().toString();
	}

	/**
	 * An active template of the request application in a new active catalog, with the further field id / value
	 * pairs; returns its 179 once the application's caches hold both.
	 */
	public String template(String catalog, String name, Object... fields) throws Exception {
		String catalogId = create("KS_SRV_Category", 7, "Active", 600000500, catalog, 700036000, Template.Application.KINETIC_REQUEST);
		// The ten fixed elements are five id/value pairs. copyOf pads the array with nulls, and
		// arraycopy fills them: 4 extra fields give an array of 14.
		Object[] all = Arrays.copyOf(new Object[] {7, "Active", 600000500, catalog, 700001923, catalogId, 700001000, name,
			700036000, Template.Application.KINETIC_REQUEST}, 10 + fields.length);
		System.arraycopy(fields, 0, all, 10, fields.length);
		String template = create("KS_SRV_SurveyTemplate", all);
		Adapter adapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
		// The adapter's caches fill from cache events asynchronously, so the template is not
		// usable until both records are seen.
		await(() -> adapter.getTemplateByInstanceId(template) != null && adapter.getCatalogByInstanceId(catalogId) != null);
		return template;
	}

	/** A request template for the customer-facing jobs; authentication required or not, manually lockable by anyone. */
	public String template(boolean authenticationRequired) throws Exception {
		// nanoTime makes this field differ on every call, so repeated templates in one JVM don't
		// collide.
		return template("Customer Jobs", "Customer Jobs", 700002298, "Customer Jobs " + System.nanoTime(),
			700003001, authenticationRequired ? "Require Authentication" : "", 700002455, "Manual",
			700002456, "60", 700002457, "Public", 700002458, "Public");
	}

	/**
	 * Waits (up to 30 s) until the condition holds, as when the web application's adapter caches, which follow
	 * the cache events the cache event monitor polls, see a record just made.
	 */
	public static void await(Callable<Boolean> seen) throws Exception {
		// Up to 300 checks 100 ms apart, about 30 s. The condition is called up to 301 times, so
		// it must be safe to repeat.
		for (int i = 0; i < 300 && !seen.call(); i++) {
			Thread.sleep(100);
		}
		// A last check catches a condition that came true during the final sleep.
		if (!seen.call()) {
			throw new IllegalStateException("The awaited condition did not come about.");
		}
	}

	/** An in-progress submission of the template. */
	public String submission(String templateId) throws Exception {
		return create("KS_SRV_CustomerSurvey_base", 700000800, templateId, 700001000, "Customer Jobs", 7, "In Progress");
	}

	/** An AR user; forced to change the password at the next login when forceChange. */
	public void user(String login, String password, boolean forceChange) throws Exception {
		create("User", 101, login, 102, password, 8, login, 124, forceChange ? "Yes" : "No");
	}

	/** An attachment stored in AR for the answer of a question in a submission (as the post-submit work leaves it). */
	public void storedAttachment(String submissionId, String questionId, String fileName, byte[] content) throws Exception {
		String answer = create("KS_SRV_SurveyAnswer", 700001850, submissionId, 700001890, questionId, 700002832, fileName);
		// The attachment points at the answer by form name and by the answer's 179.
		create("KS_ACC_Attachment", 700000085, "Question Attachment", 600000300, "KS_SRV_SurveyAnswer",
			600000310, answer, 700000001, new Value(new AttachmentValue(fileName, content)));
	}

	public void attribute(String parentId, String name, String value) throws Exception {
		// Each call creates a new attribute type, so the same name used twice gives two types.
		String typeId = create("KS_ATT_AttributeType", 7, "Active", 710000011, "Template", 710000074, name);
		create("KS_ATT_AttributeInstance", 7, "Active", 710000012, typeId, 710000069, name, 710000073, value, 710000078, parentId);
	}

	/** A KS_RQT_TaskServer record: the name templates' attributes give, the server's token and base URL. */
	public void taskServer(String name, String url, String token) throws Exception {
		create("KS_RQT_TaskServer", 7, "Active", 700000000, name, 700000001, token, 700000002, url);
	}

	/**
	 * The "Person" model on the bridge service's "People" structure: attributes Login, Full Name, Email
	 * and Department; qualifications "By Department" (Multiple, parameter Department), "By Login"
	 * (Single, parameter Login) and "Broken" (Multiple, a query the service refuses).
	 */
	public void personModel(String bridgeUrl) throws Exception {
		create("KS_BRG_Bridge", 7, "Active", 760000100, "Sample Bridge", 760000101, bridgeUrl);
		create("KS_BRG_Model", 7, "Active", 760000200, "Person");
		create("KS_BRG_ModelMapping", 7, "Active", 760000100, "Sample Bridge", 760000200, "Person",
			760001000, "Person Mapping", 760001001, "People");
		String[][] attributes = {{"Login", "<%=field[\"Login\"]%>"},
			{"Full Name", "<%=field[\"First Name\"]%> <%=field[\"Last Name\"]%>"},
			{"Email", "<%=field[\"Email\"]%>"}, {"Department", "<%=field[\"Department\"]%>"}};
		for (String[] a : attributes) {
			create("KS_BRG_Attribute", 7, "Active", 760000200, "Person", 760000300, a[0]);
			create("KS_BRG_AttributeMapping", 7, "Active", 760000200, "Person", 760000300, a[0],
				760001000, "Person Mapping", 760001100, a[1]);
		}
		String[][] qualifications = {{"By Department", "Multiple", "Department", "Department=<%=parameter[\"Department\"]%>"},
			{"By Login", "Single", "Login", "Login=<%=parameter[\"Login\"]%>"},
			{"Broken", "Multiple", null, "Department~Sales"}};
		for (String[] q : qualifications) {
			create("KS_BRG_Qualification", 7, "Active", 760000200, "Person", 760000400, q[0], 760000402, q[1]);
			create("KS_BRG_QualificationMapping", 7, "Active", 760000200, "Person", 760000400, q[0],
				760001000, "Person Mapping", 760001200, q[3]);
			if (q[2] != null) {
				create("KS_BRG_Parameter", 7, "Active", 760000200, "Person", 760000400, q[0], 760000500, q[2]);
			}
		}
	}

	/** Exposes a model qualification to a template; parameters are name / value pairs. Returns the resource's 179. */
	public String bridgedResource(String templateId, String source, String sourceId, String qualification,
			String resultType, String labelAttribute, String valueAttribute, String... parameters) throws Exception {
		String id = create("KS_RQT_BridgedResource", 7, "Active", 760000200, "Person", 760000400, qualification,
			760000402, resultType, 760000800, source, 760000801, sourceId, 760000802, valueAttribute,
			760000803, labelAttribute, 760000804, templateId);
		// Name/value pairs; an odd trailing name is ignored. Each parameter links to the resource
		// by its 179 and to the template.
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			create("KS_RQT_BridgedResourceParameter", 7, "Active", 760000500, parameters[i],
				760000900, parameters[i + 1], 760000804, templateId, 760000901, id);
		}
		return id;
	}
}

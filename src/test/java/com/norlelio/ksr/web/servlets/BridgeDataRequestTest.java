/*
 * Runs /BridgeDataRequest against an installed app whose Person model points at a BridgeService
 * started here on the sample data file. setUp builds the whole fixture once: the template, a model
 * URL carrying the service's actual port, three Custom bridged resources, a Populate Menu
 * resource, a Set Fields resource and a field map for the Set Fields event. The get helper turns
 * name/value pairs into a query that always starts with the template's formId. The tests compare
 * exact JSON or XML fragments, so the records in the sample data and their order are part of what
 * is checked.
 */
package com.norlelio.ksr.web.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norlelio.ksr.CustomerRecords;
import com.norlelio.ksr.TestEnvironment;
import com.norlelio.ksr.config.AdapterFactoryManager;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.bridge.BridgeData;
import stub.bridge.BridgeService;

/**
 * /BridgeDataRequest on an installed app, with the bridge records on the AR stand-in pointing at the
 * bridge service stand-in (its sample data file) started here.
 */
public class BridgeDataRequestTest {
	/**
	 * Shared by every test and set once in setUp.
	 */
	private static TestEnvironment env;
	private static BridgeService bridge;
	/**
	 * Instance id of the template; every request sends it as formId.
	 */
	private static String templateId;
	/**
	 * Menu and Set Fields requests name their resource by bridgedResourceId instead of by model
	 * and qualification.
	 */
	private static String menuId;
	private static String setFieldsId;

	@BeforeClass
	public static void setUp() throws Exception {
		env = TestEnvironment.get();
		env.installed();
		// Port 0 is passed in and the port in use is read back with getPort for the model URL;
		// tearDown stops this service after all tests.
		bridge = new BridgeService(0, BridgeData.read(new File("stubs/stub/bridge/sample-data.json")));
		CustomerRecords records = new CustomerRecords(env.ar);
		templateId = records.template("Bridging", "People Finder", CustomerRecords.TASK_4_PLUS);
		records.personModel("http://127.0.0.1:" + bridge.getPort() + "/bridges/sample");
		records.bridgedResource(templateId, "Custom", "", "By Department", "Multiple", null, null);
		records.bridgedResource(templateId, "Custom", "", "By Login", "Single", null, null);
		// The last test uses this qualification, where the bridge refuses the query and its
		// message comes back as a 500.
		records.bridgedResource(templateId, "Custom", "", "Broken", "Multiple", null, null);
		// The menu takes its Department parameter from the page's QDEPT answer through the FLD
		// token and lists Full Name and Login.
		menuId = records.bridgedResource(templateId, "Populate Menu", "QMENU", "By Department", "Multiple",
			"Full Name", "Login", "Department", "<FLD>Department;QDEPT;ANSWER</FLD>");
		setFieldsId = records.bridgedResource(templateId, "Set Fields - External", "EVENT1", "By Login", "Single",
			null, null, "Login", "<FLD>Login;QLOGIN;ANSWER</FLD>");
		// Maps the Email attribute into QEMAIL for event EVENT1, which is the field the Set Fields
		// response returns.
		records.create("KS_SRV_FieldMap", 7, "Active", 700000800, templateId, 700008060, "EVENT1",
			700000872, "QEMAIL", 700000873, "<%=attribute[\"Email\"]%>", 700073250, "1");
		// Waits until the adapter can return the Set Fields resource, so no test requests it
		// before its definition is visible.
		CustomerRecords.await(() -> AdapterFactoryManager.getAdapterFactory().getSystemAdapter()
			.getBridgedResourceByInstanceId(setFieldsId) != null);
	}

	@AfterClass
	public static void tearDown() {
		bridge.stop();
	}

	private static HttpResponse<String> get(String... namesAndValues) throws Exception {
		StringBuilder query = new StringBuilder("formId=").append(URLEncoder.encode(templateId, StandardCharsets.UTF_8));
		// Values are taken in name/value pairs, and because i + 1 must stay below the length, an
		// odd trailing name is dropped; for example ("action", "count") gives
		// formId=...&action=count.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			// Each part is URL-encoded, so parameter["Login"] travels as
			// parameter%5B%22Login%22%5D.
			query.append('&').append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return env.browser().get("/BridgeDataRequest?" + query);
	}

	@Test
	public void countRetrieveAndSearchAnswerTheDataFilesRecords() throws Exception {
		// Two sample records are in Sales, so count answers 2.
		assertEquals("{\"responseCode\":200,\"responseMessage\":\"OK\",\"data\":{\"value\":2}}",
			get("action", "count", "model", "Person", "qualification", "By Department", "parameter[\"Department\"]", "Sales").body());
		// The attributes come back in the order they were asked for.
		assertEquals("{\"responseCode\":200,\"responseMessage\":\"OK\",\"data\":{\"attributes\":"
			+ "{\"Full Name\":\"Ann Lee\",\"Email\":\"ann.lee@example.com\"}}}",
			get("action", "retrieve", "model", "Person", "qualification", "By Login", "parameter[\"Login\"]", "ann.lee",
				"attributes", "Full Name,Email").body());
		// Search returns each record as an array of the requested attributes, Login then Full
		// Name, with ann.lee before bob.ray.
		assertTrue(get("action", "search", "model", "Person", "qualification", "By Department", "parameter[\"Department\"]", "Sales",
			"attributes", "Login,Full Name").body().contains("\"records\":[[\"ann.lee\",\"Ann Lee\"],[\"bob.ray\",\"Bob Ray\"]]"));
	}

	@Test
	public void populateMenuAndSetFieldsTakeTheirParametersFromThePage() throws Exception {
		// QDEPT is sent as a page answer, and the resource's FLD token turns it into the
		// Department parameter.
		String menu = get("source", "Populate Menu", "bridgedResourceId", menuId, "QDEPT", "Sales").body();
		assertTrue(menu, menu.contains("<record>\n<field id=\"Full Name\">Ann Lee</field>\n<field id=\"Login\">ann.lee</field>\n</record>\n"
			+ "<record>\n<field id=\"Full Name\">Bob Ray</field>\n<field id=\"Login\">bob.ray</field>\n</record>"));
		String fields = get("source", "Set Fields - External", "bridgedResourceId", setFieldsId, "QLOGIN", "bob.ray").body();
		assertTrue(fields, fields.contains("<errorMessage></errorMessage>\n<record>\n<field id=\"Email\">bob.ray@example.com</field>"));
		// A login with no match still gets a result, whose errorMessage says nothing was found.
		String none = get("source", "Set Fields - External", "bridgedResourceId", setFieldsId, "QLOGIN", "nobody").body();
		assertTrue(none, none.contains("<errorMessage>No results found</errorMessage>\n</result>"));
	}

	@Test
	public void aQueryTheBridgeRefusesComesBackAsTheBridgesMessage() throws Exception {
		HttpResponse<String> response = get("action", "search", "model", "Person", "qualification", "Broken");
		assertEquals("{\"responseCode\":500,\"responseMessage\":"
			+ "\"The query clause 'Department~Sales' is not in the form field=value or field!=value.\"}", response.body());
		// The error class comes back in the X-Error-Type header, separately from the JSON body.
		assertEquals("com.norlelio.bridges.BridgeException", response.headers().firstValue("X-Error-Type").get());
	}
}

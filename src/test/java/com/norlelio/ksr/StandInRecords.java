package com.norlelio.ksr;

import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Value;
import com.norlelio.ksr.models.Template;

import java.util.List;

/**
 * Records written straight to the AR stand-in for the bridge and task server tests: a catalog and a
 * template with attributes, the bridge definition records (KS_BRG_*, KS_RQT_BridgedResource) pointing
 * at a bridge service, and a KS_RQT_TaskServer record. The application reads the cached forms
 * through the cache events the definitions' filters write, so callers wait a moment after writing.
 */
public class StandInRecords {
	public final ARServerUser ar;

	public StandInRecords(int arPort) {
		ar = new ARServerUser("Demo", "demo", "", "localhost", arPort);
	}

	/** Creates an entry from field id / value pairs and returns its request id (field 1). */
	public String create(String form, Object... idsAndValues) throws Exception {
		Entry entry = new Entry();
		for (int i = 0; i + 1 < idsAndValues.length; i += 2) {
			entry.put((Integer) idsAndValues[i], new Value(String.valueOf(idsAndValues[i + 1])));
		}
		return ar.createEntry(form, entry);
	}

	public String field(String form, String id, int fieldId) throws Exception {
		Value value = ar.getEntry(form, id, new int[] {fieldId}).get(fieldId);
		return value == null || value.getValue() == null ? null : value.getValue().toString();
	}

	public List<Entry> list(String form, String qualification) throws Exception {
		QualifierInfo qualifier = ar.parseQualification(form, qualification);
		return ar.getListEntryObjects(form, qualifier, 0, 0, null, null, false, null);
	}

	/** A catalog, and a template of the request application on the v4+ task engine; returns the template's 179. */
	public String template(String catalog, String name) throws Exception {
		String catalogId = field("KS_SRV_Category", create("KS_SRV_Category", 7, "Active", 600000500, catalog,
			700036000, Template.Application.KINETIC_REQUEST), 179);
		String id = create("KS_SRV_SurveyTemplate", 7, "Active", 600000500, catalog, 700001923, catalogId,
			700001000, name, 700036000, Template.Application.KINETIC_REQUEST, 700073501, Template.TaskEngine.KINETIC_TASK_4_PLUS, 700073503, "Yes",
			700002486, "Yes");
		return field("KS_SRV_SurveyTemplate", id, 179);
	}

	public void attribute(String parentId, String name, String value) throws Exception {
		String typeId = field("KS_ATT_AttributeType", create("KS_ATT_AttributeType", 7, "Active",
			710000011, "Template", 710000074, name), 179);
		create("KS_ATT_AttributeInstance", 7, "Active", 710000012, typeId, 710000069, name,
			710000073, value, 710000078, parentId);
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
		String id = field("KS_RQT_BridgedResource", create("KS_RQT_BridgedResource", 7, "Active",
			760000200, "Person", 760000400, qualification, 760000402, resultType, 760000800, source,
			760000801, sourceId, 760000802, valueAttribute, 760000803, labelAttribute, 760000804, templateId), 179);
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			create("KS_RQT_BridgedResourceParameter", 7, "Active", 760000500, parameters[i],
				760000900, parameters[i + 1], 760000804, templateId, 760000901, id);
		}
		return id;
	}

	public void taskServer(String name, String url, String token) throws Exception {
		create("KS_RQT_TaskServer", 7, "Active", 700000000, name, 700000001, token, 700000002, url);
	}

	/** Waits up to ten seconds for the condition (the application's caches follow the AR server each second). */
	public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
	}
}

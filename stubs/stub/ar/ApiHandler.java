// Stand-in AR server (part of stub.ar.ArServer, standing in for an AR System server): the server side of the
// client calls of com.bmc.arsys.api.ARServerUser. One handler serves one request; its public methods carry
// the names of the client's calls and are found by name and argument count.
package stub.ar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ActiveLink;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.EntryListFieldInfo;
import com.bmc.arsys.api.EntryListInfo;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldLimit;
import com.bmc.arsys.api.Form;
import com.bmc.arsys.api.GroupInfo;
import com.bmc.arsys.api.ObjectBase;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.SelectionFieldLimit;
import com.bmc.arsys.api.CharacterFieldLimit;
import com.bmc.arsys.api.ServerInfoMap;
import com.bmc.arsys.api.SortInfo;
import com.bmc.arsys.api.StatisticsResultInfo;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

/**
 * Answers one client request against the shared in-memory Store: each call resolves its form,
 * field or row through Store, checks field ids against the form, filters, sorts and pages rows,
 * and copies row values into API objects such as Entry, Field, Form and GroupInfo.
 */
public class ApiHandler {
	static final String SERVER_VERSION = "9.1.00";
	static final int VERSION_MAJOR = 9;
	static final int VERSION_MINOR = 1;

	private final Store store;
	private final ArRequest request;
	private final Store.Caller caller;

	ApiHandler(Store store, ArRequest request) {
		this.store = store;
		this.request = request;
		this.caller = new Store.Caller(request.user, request.impersonatedUser);
	}

	/** Every call checks the user's name and password first. */
	void authenticate() throws ARException {
		store.authenticate(request.user, request.password);
	}

	public void login() throws ARException {
	}

	public Boolean isAdministrator() {
		return store.isAdministrator(request.user);
	}

	// ---- server info ---------------------------------------------------------------------------------------

	public ServerInfoMap getServerInfo(int[] ids) {
		// Only a few info ids get a value, and those values are fixed, such as version 9.1.00 and
		// the current time for 116, rather than real server settings; any other id maps to an
		// empty value.
		ServerInfoMap map = new ServerInfoMap();
		for (int id : ids) {
			Value v;
			switch (id) {
			case 1: v = new Value("In-memory (AR stand-in)"); break;
			case 4: v = new Value(SERVER_VERSION); break;
			case 27: v = new Value("1.0"); break;
			case 33: v = new Value(2); break;
			case 89: v = new Value(store.serverName); break;
			case 116: v = new Value((int) (System.currentTimeMillis() / 1000L)); break;
			case 142: v = new Value(0); break;
			case 192: v = new Value(0); break;
			default: v = new Value();
			}
			map.put(id, v);
		}
		return map;
	}

	public String getServerVersion() {
		return SERVER_VERSION;
	}

	public Integer getServerVersionMajor() {
		return VERSION_MAJOR;
	}

	public Integer getServerVersionMinor() {
		return VERSION_MINOR;
	}

	// ---- entries -------------------------------------------------------------------------------------------

	public String createEntry(String form, Entry entry) throws ARException {
		return store.createEntry(caller, form, entry, false, 0);
	}

	public Entry getEntry(String form, String entryId, int[] fieldIds) throws ARException {
		FormDef def = store.form(form);
		int[] ids = fieldIds(def, fieldIds);
		Store.Row row = store.row(def, entryId);
		return row == null ? null : project(row, ids);
	}

	/**
	 * getTime and option are ignored. The AR API's setEntry rejects the write when the entry
	 * changed after getTime, but no such check is made here.
	 */
	public void setEntry(String form, String entryId, Entry entry, Timestamp getTime, int option) throws ARException {
		store.setEntry(caller, form, entryId, entry, 0);
	}

	public void deleteEntry(String form, String entryId, int option) throws ARException {
		store.deleteEntry(caller, form, entryId, 0);
	}

	public String mergeEntry(String form, Entry entry, int mergeType) throws ARException {
		return store.mergeEntry(caller, form, entry, entry.getEntryId(), mergeType);
	}

	public byte[] getEntryBlob(String form, String entryId, int fieldId) throws ARException {
		FormDef def = store.form(form);
		FieldDef f = Store.field(def, fieldId);
		Store.Row row = store.row(def, entryId);
		if (row == null) {
			throw Store.error(302, "Entry does not exist in database", form + " " + entryId);
		}
		Value v = row.values.get(f.id);
		if (v == null || !(v.getValue() instanceof com.bmc.arsys.api.AttachmentValue)) {
			throw Store.error(9999, "The attachment field holds no attachment", form + " " + entryId + " " + fieldId);
		}
		byte[] content = ((com.bmc.arsys.api.AttachmentValue) v.getValue()).getContent();
		return content == null ? new byte[0] : content;
	}

	// ---- list and search -----------------------------------------------------------------------------------

	public QualifierInfo parseQualification(String form, String qualification) throws ARException {
		FormDef def = store.form(form);
		return new QualifierInfo(Qualification.canonical(Store.parse(def, qualification)));
	}

	public QualifierInfo parseQualification(String qualification, List<Field> fields, List<Field> remote,
		int context) throws ARException {
		FormDef def = new FormDef("", FormDef.REGULAR);
		if (fields != null) {
			for (Field f : fields) {
				FieldLimit limit = f.getFieldLimit();
				def.add(new FieldDef(f.getFieldID(), f.getName(), DataType.toDataType(f.getDataType()),
					limit instanceof CharacterFieldLimit ? ((CharacterFieldLimit) limit).getMaxLength() : 0,
					limit instanceof SelectionFieldLimit ? ((SelectionFieldLimit) limit).getValues() : null));
			}
		}
		return new QualifierInfo(Qualification.canonical(Store.parse(def, qualification)));
	}

	private List<Store.Row> search(String form, QualifierInfo q, List<SortInfo> sort) throws ARException {
		FormDef def = store.form(form);
		Qualification.Node node = q == null ? Qualification.ALL : Store.parse(def, q.getText());
		return store.search(caller, def, node, sort);
	}

	private static List<Store.Row> page(List<Store.Row> rows, int first, int max, OutputInteger count) {
		if (count != null) {
			count.setValue(rows.size());
		}
		int from = Math.min(Math.max(first, 0), rows.size());
		int to = max <= 0 ? rows.size() : (int) Math.min((long) from + max, rows.size());
		return rows.subList(from, to);
	}

	public List<Entry> getListEntryObjects(String form, QualifierInfo q, int first, int max, List<SortInfo> sort,
		int[] fieldIds, boolean useLocale, OutputInteger count) throws ARException {
		int[] ids = fieldIds(store.form(form), fieldIds);
		List<Entry> result = new ArrayList<Entry>();
		for (Store.Row row : page(search(form, q, sort), first, max, count)) {
			result.add(project(row, ids));
		}
		return result;
	}

	public List<Entry> getListEntryObjects(String form, List<String> entryIds, int[] fieldIds) throws ARException {
		FormDef def = store.form(form);
		int[] ids = fieldIds(def, fieldIds);
		List<Entry> result = new ArrayList<Entry>();
		for (String id : entryIds) {
			Store.Row row = store.row(def, id);
			if (row != null) {
				result.add(project(row, ids));
			}
		}
		return result;
	}

	public List<EntryListInfo> getListEntry(String form, QualifierInfo q, int first, int max, List<SortInfo> sort,
		List<EntryListFieldInfo> fields, boolean useLocale, OutputInteger count) throws ARException {
		List<EntryListInfo> result = new ArrayList<EntryListInfo>();
		for (Store.Row row : page(search(form, q, sort), first, max, count)) {
			result.add(new EntryListInfo(row.id));
		}
		return result;
	}

	/** COUNT (statistic 1) without grouping: one row. */
	public List<StatisticsResultInfo> getEntryStatistics(String form, QualifierInfo q, Object target, int statistic,
		int[] groupBy) throws ARException {
		// The AR API's getEntryStatistics also computes SUM, AVERAGE, MINIMUM and MAXIMUM and can
		// group by fields. Here any statistic but COUNT, or a non-empty group-by list, throws
		// error 9999.
		if (statistic != 1 || (groupBy != null && groupBy.length > 0)) {
			throw Store.error(9999, "Only COUNT without grouping is supported by the stand-in", form);
		}
		List<StatisticsResultInfo> result = new ArrayList<StatisticsResultInfo>();
		result.add(new StatisticsResultInfo(new Value(search(form, q, null).size())));
		return result;
	}

	/** All requested field ids, checked against the form; null or empty = all fields. */
	private static int[] fieldIds(FormDef def, int[] requested) throws ARException {
		if (requested == null || requested.length == 0) {
			int[] all = new int[def.fields.size()];
			int k = 0;
			for (Integer id : def.fields.keySet()) {
				all[k++] = id;
			}
			return all;
		}
		for (int id : requested) {
			Store.field(def, id);
		}
		return requested;
	}

	private static Entry project(Store.Row row, int[] ids) {
		Entry entry = new Entry();
		entry.setEntryId(row.id);
		for (int id : ids) {
			Value v = row.values.get(id);
			entry.put(id, v == null ? new Value() : v);
		}
		return entry;
	}

	// ---- metadata ------------------------------------------------------------------------------------------

	public List<Field> getListFieldObjects(String form, int fieldType, long changedSince, Object criteria)
		throws ARException {
		// fieldType and changedSince are ignored, so every field of the form is returned. The AR
		// API filters by field type and by change time.
		FormDef def = store.form(form);
		List<Field> result = new ArrayList<Field>();
		for (FieldDef f : def.fields.values()) {
			result.add(f.toField(def.isDisplay()));
		}
		return result;
	}

	public Field getField(String form, int fieldId) throws ARException {
		FormDef def = store.form(form);
		return Store.field(def, fieldId).toField(def.isDisplay());
	}

	public Field getField(String form, int fieldId, Object criteria) throws ARException {
		return getField(form, fieldId);
	}

	public Form getForm(String name) throws ARException {
		FormDef def = store.form(name);
		return new Form(def.name, def.typeCode(), new Timestamp(def.lastUpdate));
	}

	public Form getForm(String name, Object criteria) throws ARException {
		return getForm(name);
	}

	public List<String> getListForm() {
		return new ArrayList<String>(store.forms.keySet());
	}

	// ---- groups --------------------------------------------------------------------------------------------

	public List<GroupInfo> getListGroup(String userName, String password) {
		List<Map<Integer, Value>> rows = userName == null ? store.groupRows() : store.groupsOf(userName);
		List<GroupInfo> result = new ArrayList<GroupInfo>();
		for (Map<Integer, Value> row : rows) {
			String name = Store.text(row.get(105));
			List<String> names = new ArrayList<String>();
			names.add(name);
			String longName = Store.text(row.get(8));
			if (longName != null && !longName.equals(name)) {
				names.add(longName);
			}
			Value id = row.get(106);
			result.add(new GroupInfo(id == null ? 0 : id.getIntValue(), name, names));
		}
		return result;
	}

	// ---- workflow definitions ------------------------------------------------------------------------------

	public ActiveLink getActiveLink(String name, Object criteria) throws ARException {
		ObjectBase o = lookup("ActiveLink", name);
		if (o == null) {
			throw Store.error(346, "Active link does not exist on server", name);
		}
		return (ActiveLink) o;
	}

	public ObjectBase getWorkflowObject(String type, String name) throws ARException {
		ObjectBase o = lookup(type, name);
		if (o == null) {
			Map<String, Integer> numbers = new HashMap<String, Integer>();
			numbers.put("Filter", 363);
			numbers.put("Escalation", 375);
			numbers.put("Menu", 368);
			numbers.put("Container", 383);
			numbers.put("Image", 9921);
			throw Store.error(numbers.getOrDefault(type, 303), type + " does not exist on server", name);
		}
		return o;
	}

	private ObjectBase lookup(String type, String name) {
		Map<String, ObjectBase> byName = store.objects.get(type);
		return byName == null ? null : byName.get(name);
	}

	public void importDefinition(String path, String text) throws ARException {
		if (!store.isAdministrator(request.user)) {
			throw Store.error(9999, "Only an administrator can import definitions", request.user);
		}
		DefinitionReader.read(store, path, text);
	}
}

// Stand-in AR server (part of stub.ar.ArServer, standing in for an AR System server): the in-memory data of
// one server: form definitions, entries, registered workflow objects, filters, users and groups (the rows of
// the server's own forms "User" and "Group"). All public methods are called under the store's lock.
package stub.ar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.EnumItem;
import com.bmc.arsys.api.Keyword;
import com.bmc.arsys.api.ObjectBase;
import com.bmc.arsys.api.SortInfo;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

/**
 * Keeps one server's forms, entries, users, groups and filters in plain maps in memory, whereas AR
 * System keeps entries in a database, so everything here is lost when the object is dropped. The
 * constructor defines the User, Group and User Password Change forms, then seeds group id 1 and
 * the admin user with Group List "1;", which is what makes isAdministrator true for that user.
 * createEntry, setEntry, deleteEntry and mergeEntry convert values with coerce, check unique
 * indexes, store the row, then call runFilters. Filter actions call back into these methods with a
 * raised depth, and runFilters stops once MAX_FILTER_DEPTH is reached. Join rows are rebuilt from
 * the member forms on every read, and writes to a join are passed on to its member entries.
 */
final class Store {
	static final String USER_FORM = "User";
	static final String GROUP_FORM = "Group";
	static final String PASSWORD_CHANGE_FORM = "User Password Change";
	private static final int MAX_FILTER_DEPTH = 10;

	/** Who makes a call: the logged-in user and the user the call acts as (impersonated, else the same). */
	static final class Caller {
		final String user;
		final String actingUser;

		Caller(String user, String actingUser) {
			this.user = user;
			this.actingUser = actingUser == null || actingUser.isEmpty() ? user : actingUser;
		}
	}

	/** One row of a form: entry id, values, and for join rows the member entry ids. */
	static final class Row {
		final String id;
		final Map<Integer, Value> values;
		String primaryId;
		String secondaryId;

		Row(String id, Map<Integer, Value> values) {
			this.id = id;
			this.values = values;
		}
	}

	/** A filter: runs its actions on create (Submit), set (Modify) or delete of an entry of its form. */
	static final class FilterDef {
		String name;
		String form;
		List<String> execute = new ArrayList<String>();
		int order = 500;
		String qualification;
		List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
	}

	final String serverName;
	final Map<String, FormDef> forms = new TreeMap<String, FormDef>();
	private final Map<String, TreeMap<String, Map<Integer, Value>>> data =
		new HashMap<String, TreeMap<String, Map<Integer, Value>>>();
	private final Map<String, Long> counters = new HashMap<String, Long>();
	/** Registered workflow objects: type, then name. */
	final Map<String, Map<String, ObjectBase>> objects = new HashMap<String, Map<String, ObjectBase>>();
	final Map<String, FilterDef> filters = new TreeMap<String, FilterDef>();

	Store(String serverName, String adminUser, String adminPassword) {
		this.serverName = serverName;
		defineSystemForms();
		Caller system = new Caller(adminUser, null);
		try {
			Map<Integer, Value> group = new HashMap<Integer, Value>();
			group.put(105, new Value("Administrator"));
			group.put(106, new Value(1));
			group.put(8, new Value("Administrator"));
			group.put(107, new Value("Change"));
			group.put(120, new Value("Regular"));
			createEntry(system, GROUP_FORM, group, false, 0);
			Map<Integer, Value> user = new HashMap<Integer, Value>();
			user.put(101, new Value(adminUser));
			user.put(102, new Value(adminPassword));
			user.put(8, new Value(adminUser));
			user.put(104, new Value("1;"));
			createEntry(system, USER_FORM, user, false, 0);
		} catch (ARException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the server's own forms ----------------------------------------------------------------------------

	private static List<EnumItem> items(String... names) {
		List<EnumItem> list = new ArrayList<EnumItem>();
		for (int k = 0; k < names.length; k++) {
			list.add(new EnumItem(names[k], k));
		}
		return list;
	}

	static void addCoreFields(FormDef form) {
		if (!form.fields.containsKey(1)) {
			form.add(new FieldDef(1, "Request ID", DataType.CHAR, 15, null));
		}
		if (!form.fields.containsKey(2)) {
			form.add(new FieldDef(2, "Submitter", DataType.CHAR, 254, null));
		}
		if (!form.fields.containsKey(3)) {
			form.add(new FieldDef(3, "Create Date", DataType.TIME, 0, null));
		}
		if (!form.fields.containsKey(5)) {
			form.add(new FieldDef(5, "Last Modified By", DataType.CHAR, 254, null));
		}
		if (!form.fields.containsKey(6)) {
			form.add(new FieldDef(6, "Modified Date", DataType.TIME, 0, null));
		}
	}

	private void defineSystemForms() {
		FormDef user = new FormDef(USER_FORM, FormDef.REGULAR);
		user.add(new FieldDef(7, "Status", DataType.ENUM, 0, items("Current", "Disabled")));
		user.add(new FieldDef(8, "Full Name", DataType.CHAR, 254, null));
		user.add(new FieldDef(101, "Login Name", DataType.CHAR, 254, null));
		user.add(new FieldDef(102, "Password", DataType.CHAR, 254, null));
		user.add(new FieldDef(103, "Email Address", DataType.CHAR, 255, null));
		user.add(new FieldDef(104, "Group List", DataType.CHAR, 4000, null));
		user.add(new FieldDef(109, "License Type", DataType.ENUM, 0, items("Read", "Fixed", "Floating")));
		user.add(new FieldDef(124, "Force Password Change", DataType.CHAR, 10, null));
		user.add(new FieldDef(179, "Unique Identifier", DataType.CHAR, 38, null));
		addCoreFields(user);
		user.uniqueIndexes.add(new int[] {101});
		forms.put(user.name, user);

		FormDef group = new FormDef(GROUP_FORM, FormDef.REGULAR);
		group.add(new FieldDef(7, "Status", DataType.ENUM, 0, items("Current")));
		group.add(new FieldDef(8, "Long Group Name", DataType.CHAR, 255, null));
		group.add(new FieldDef(105, "Group Name", DataType.CHAR, 254, null));
		group.add(new FieldDef(106, "Group ID", DataType.INTEGER, 0, null));
		group.add(new FieldDef(107, "Group Type", DataType.ENUM, 0, items("None", "View", "Change")));
		group.add(new FieldDef(120, "Group Category", DataType.ENUM, 0, items("Regular", "Dynamic", "Computed")));
		group.add(new FieldDef(179, "Unique Identifier", DataType.CHAR, 38, null));
		addCoreFields(group);
		group.uniqueIndexes.add(new int[] {106});
		group.uniqueIndexes.add(new int[] {105});
		forms.put(group.name, group);

		FormDef change = new FormDef(PASSWORD_CHANGE_FORM, FormDef.REGULAR);
		change.add(new FieldDef(7, "Status", DataType.ENUM, 0, items("New")));
		change.add(new FieldDef(101, "Login Name", DataType.CHAR, 254, null));
		change.add(new FieldDef(102, "Old Password", DataType.CHAR, 254, null));
		change.add(new FieldDef(123, "New Password", DataType.CHAR, 254, null));
		change.add(new FieldDef(125, "Confirm Password", DataType.CHAR, 254, null));
		addCoreFields(change);
		forms.put(change.name, change);
	}

	// ---- errors --------------------------------------------------------------------------------------------

	static ARException error(long num, String text, String appended) {
		return new ARException(2, num, text, appended);
	}

	FormDef form(String name) throws ARException {
		FormDef f = name == null ? null : forms.get(name);
		if (f == null) {
			throw error(303, "Form does not exist on server", name);
		}
		return f;
	}

	static FieldDef field(FormDef form, int id) throws ARException {
		FieldDef f = form.fields.get(id);
		if (f == null) {
			throw error(314, "Field does not exist on current form", form.name + " " + id);
		}
		return f;
	}

	private TreeMap<String, Map<Integer, Value>> table(String form) {
		return data.computeIfAbsent(form, k -> new TreeMap<String, Map<Integer, Value>>());
	}

	// ---- users and groups ----------------------------------------------------------------------------------

	private Map<Integer, Value> userRow(String login) {
		for (Map<Integer, Value> row : table(USER_FORM).values()) {
			Value name = row.get(101);
			if (name != null && login.equals(name.toString())) {
				return row;
			}
		}
		return null;
	}

	/** Checks a user's name and password: 149 when no name is given, 623 when they do not match. */
	void authenticate(String user, String password) throws ARException {
		if (user == null || user.trim().isEmpty()) {
			throw error(149, "A user name must be supplied in the control record", null);
		}
		Map<Integer, Value> row = userRow(user);
		String stored = row == null ? null : text(row.get(102));
		if (row == null || !Objects.equals(stored == null ? "" : stored, password == null ? "" : password)) {
			throw error(623, "Authentication failed", user);
		}
		Value status = row.get(7);
		if (status != null && status.getIntValue() == 1) {
			throw error(623, "Authentication failed", user + " is disabled");
		}
	}

	/** The groups, as (id, name, long name) rows of the Group form. */
	List<Map<Integer, Value>> groupRows() {
		return new ArrayList<Map<Integer, Value>>(table(GROUP_FORM).values());
	}

	/** The group rows a user belongs to: the user's Group List holds group ids or names, split by ; or space. */
	List<Map<Integer, Value>> groupsOf(String login) {
		List<Map<Integer, Value>> result = new ArrayList<Map<Integer, Value>>();
		Map<Integer, Value> user = login == null ? null : userRow(login);
		String list = user == null ? null : text(user.get(104));
		if (list == null) {
			return result;
		}
		for (String token : list.split("[;\\s]+")) {
			if (token.isEmpty()) {
				continue;
			}
			for (Map<Integer, Value> group : groupRows()) {
				if (token.equals(text(group.get(106))) || token.equals(text(group.get(105)))) {
					if (!result.contains(group)) {
						result.add(group);
					}
				}
			}
		}
		return result;
	}

	boolean isAdministrator(String login) {
		for (Map<Integer, Value> group : groupsOf(login)) {
			if ("1".equals(text(group.get(106)))) {
				return true;
			}
		}
		return false;
	}

	/** A created "User Password Change" entry changes the user's password (and clears the reset flag). */
	private void changePassword(Map<Integer, Value> request) throws ARException {
		String login = text(request.get(101));
		Map<Integer, Value> user = login == null ? null : userRow(login);
		if (user == null) {
			throw error(623, "Authentication failed", "The user does not exist.");
		}
		String old = text(user.get(102));
		if (!Objects.equals(old == null ? "" : old, Objects.toString(text(request.get(102)), ""))) {
			throw error(623, "Authentication failed", "The old password is incorrect.");
		}
		String newPassword = text(request.get(123));
		if (!Objects.equals(newPassword, text(request.get(125)))) {
			throw error(9999, "Password change failed", "The new password and its confirmation do not match.");
		}
		if (newPassword == null) {
			user.remove(102);
		} else {
			user.put(102, new Value(newPassword));
		}
		user.remove(124);
	}

	// ---- values --------------------------------------------------------------------------------------------

	static String text(Value v) {
		return v == null ? null : v.toString();
	}

	/** Text of a value for workflow expressions: enum items by name, other values as their text. */
	static String exprText(FieldDef f, Value v) {
		String t = text(v);
		if (t != null && f != null && f.type == DataType.ENUM && v.getValue() instanceof Number) {
			for (EnumItem item : f.items) {
				if (item.getEnumItemNumber() == ((Number) v.getValue()).intValue()) {
					return item.getEnumItemName();
				}
			}
		}
		return t;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Converts a value to the field's type; null means no value. Text is parsed for the type (enum item names
	 * or numbers, TIME epoch seconds, DATE day numbers); keywords are replaced; diary text is appended to the
	 * old diary. Bad values give error 306.
	 */
	static Value coerce(FieldDef f, Value v, Value old, Caller caller) throws ARException {
		if (v == null || v.getValue() == null) {
			return null;
		}
		Object o = v.getValue();
		if (o instanceof Keyword) {
			switch ((Keyword) o) {
			case USER:
				o = caller.actingUser;
				break;
			case TIMESTAMP:
				o = new Timestamp();
				break;
			case DATE:
				o = new DateInfo((int) (Math.floorDiv(now(), 86400L) + 2440588));
				break;
			case TIME:
				o = new Time(Math.floorMod(now(), 86400L));
				break;
			case SCHEMA:
			case SERVER:
			case WEEKDAY:
			case GROUPS:
			case OPERATION:
				o = ((Keyword) o).name();
				break;
			default:
				return null;
			}
			if (o == null) {
				return null;
			}
		}
		String t = o instanceof String ? (String) o : null;
		try {
			switch (f.type) {
			case CHAR: {
				String s = o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
				if (s.isEmpty()) {
					return null;
				}
				if (f.length > 0 && s.length() > f.length) {
					throw error(306, "Value does not fall within the limits specified for the field",
						f.name + " (" + f.id + "): length " + s.length() + " > " + f.length);
				}
				return new Value(s);
			}
			case INTEGER:
				if (t != null && t.trim().isEmpty()) {
					return null;
				}
				return new Value(t != null ? new BigDecimal(t.trim()).intValueExact() : number(o).intValue());
			case ULONG:
				if (t != null && t.trim().isEmpty()) {
					return null;
				}
				return new Value(t != null ? Long.parseLong(t.trim()) : number(o).longValue());
			case REAL:
				if (t != null && t.trim().isEmpty()) {
					return null;
				}
				return new Value(t != null ? Double.parseDouble(t.trim()) : number(o).doubleValue());
			case DECIMAL:
				if (t != null && t.trim().isEmpty()) {
					return null;
				}
				return new Value(t != null ? new BigDecimal(t.trim()) : new BigDecimal(number(o).toString()));
			case ENUM: {
				int n;
				if (t != null) {
					if (t.trim().isEmpty()) {
						return null;
					}
					Integer byName = f.enumNumber(t);
					n = byName != null ? byName : Integer.parseInt(t.trim());
				} else {
					n = number(o).intValue();
				}
				if (!f.items.isEmpty() && !f.hasEnumNumber(n)) {
					throw error(306, "Value does not fall within the limits specified for the field",
						f.name + " (" + f.id + "): " + o);
				}
				return new Value(n, DataType.ENUM);
			}
			case TIME:
				if (o instanceof Timestamp) {
					return new Value((Timestamp) o);
				}
				if (t != null && t.trim().isEmpty()) {
					return null;
				}
				return new Value(new Timestamp(t != null ? Long.parseLong(t.trim()) : number(o).longValue()));
			case DATE:
				if (o instanceof DateInfo) {
					return new Value((DateInfo) o);
				}
				if (t != null && t.trim().isEmpty()) {
					return null;
				}
				return new Value(new DateInfo(t != null ? Integer.parseInt(t.trim()) : number(o).intValue()));
			case TIME_OF_DAY:
				if (o instanceof Time) {
					return new Value((Time) o);
				}
				if (t != null && t.trim().isEmpty()) {
					return null;
				}
				return new Value(new Time(t != null ? Long.parseLong(t.trim()) : number(o).longValue()));
			case CURRENCY:
				if (o instanceof CurrencyValue) {
					return new Value((CurrencyValue) o);
				}
				if (t != null) {
					return t.trim().isEmpty() ? null : new Value(t, DataType.CURRENCY);
				}
				return new Value(new CurrencyValue(new BigDecimal(number(o).toString()), null));
			case DIARY: {
				DiaryListValue diary = new DiaryListValue();
				String append;
				if (o instanceof DiaryListValue) {
					DiaryListValue given = (DiaryListValue) o;
					if (!given.isEmpty()) {
						diary.addAll(given);
					} else if (old != null && old.getValue() instanceof DiaryListValue) {
						diary.addAll((DiaryListValue) old.getValue());
					}
					append = given.getAppendedText();
				} else {
					if (old != null && old.getValue() instanceof DiaryListValue) {
						diary.addAll((DiaryListValue) old.getValue());
					}
					append = o.toString();
				}
				if (append != null && !append.isEmpty()) {
					diary.add(new DiaryItem(new Timestamp(), caller.actingUser, append));
				}
				return diary.isEmpty() ? null : new Value(diary);
			}
			case ATTACHMENT:
				if (o instanceof AttachmentValue) {
					AttachmentValue a = (AttachmentValue) o;
					byte[] content = a.getContent();
					return new Value(new AttachmentValue(a.getName(), content == null ? new byte[0] : content));
				}
				return new Value(new AttachmentValue(o.toString(), new byte[0]));
			default:
				return v;
			}
		} catch (NumberFormatException | ArithmeticException | ClassCastException e) {
			throw error(306, "Value does not fall within the limits specified for the field",
				f.name + " (" + f.id + "): " + o);
		}
	}

	private static Number number(Object o) {
		if (o instanceof Number) {
			return (Number) o;
		}
		if (o instanceof Timestamp) {
			return ((Timestamp) o).getValue();
		}
		if (o instanceof Time) {
			return ((Time) o).getValue();
		}
		if (o instanceof DateInfo) {
			return ((DateInfo) o).getValue();
		}
		if (o instanceof CurrencyValue) {
			return ((CurrencyValue) o).getValue();
		}
		throw new NumberFormatException(String.valueOf(o));
	}

	// ---- rows ----------------------------------------------------------------------------------------------

	/** All rows of a form (entry id order for regular forms); joins are built from their member forms. */
	List<Row> rows(FormDef form) throws ARException {
		return rows(form, 0);
	}

	private List<Row> rows(FormDef form, int depth) throws ARException {
		List<Row> result = new ArrayList<Row>();
		if (form.isDisplay()) {
			return result;
		}
		if (!form.isJoin()) {
			for (Map.Entry<String, Map<Integer, Value>> e : table(form.name).entrySet()) {
				result.add(new Row(e.getKey(), e.getValue()));
			}
			return result;
		}
		if (depth > 10) {
			throw error(9999, "Join form nesting too deep", form.name);
		}
		FormDef primary = form(form.primary);
		FormDef secondary = form(form.secondary);
		List<Row> left = rows(primary, depth + 1);
		List<Row> right = rows(secondary, depth + 1);
		Map<List<String>, List<Row>> index = new HashMap<List<String>, List<Row>>();
		for (Row r : right) {
			List<String> key = joinKey(r, 1, form);
			if (key != null) {
				index.computeIfAbsent(key, k -> new ArrayList<Row>()).add(r);
			}
		}
		for (Row l : left) {
			List<String> key = joinKey(l, 0, form);
			List<Row> matches = key == null ? null : index.get(key);
			if (matches != null) {
				for (Row r : matches) {
					result.add(joinRow(form, l, r));
				}
			} else if (form.outer) {
				result.add(joinRow(form, l, null));
			}
		}
		return result;
	}

	private static List<String> joinKey(Row row, int side, FormDef join) {
		List<String> key = new ArrayList<String>();
		for (int[] pair : join.joinOn) {
			Object s = Qualification.scalar(row.values.get(pair[side]));
			if (s == null) {
				return null;
			}
			key.add(Qualification.text(s));
		}
		return key;
	}

	private static Row joinRow(FormDef join, Row primary, Row secondary) {
		String id = primary.id + "|" + (secondary == null ? "" : secondary.id);
		Map<Integer, Value> values = new HashMap<Integer, Value>();
		for (FieldDef f : join.fields.values()) {
			Value v;
			if (f.id == 1 && f.from == null) {
				v = new Value(id);
			} else if ("secondary".equals(f.from)) {
				v = secondary == null ? null : secondary.values.get(f.memberField);
			} else {
				v = primary.values.get(f.from == null ? f.id : f.memberField);
			}
			if (v != null) {
				values.put(f.id, v);
			}
		}
		Row row = new Row(id, values);
		row.primaryId = primary.id;
		row.secondaryId = secondary == null ? null : secondary.id;
		return row;
	}

	/** A row by entry id, or null. */
	Row row(FormDef form, String id) throws ARException {
		if (id == null) {
			return null;
		}
		if (!form.isJoin()) {
			Map<Integer, Value> values = table(form.name).get(id);
			return values == null ? null : new Row(id, values);
		}
		for (Row r : rows(form)) {
			if (r.id.equals(id)) {
				return r;
			}
		}
		return null;
	}

	/** The rows matching a qualification, sorted (then by entry id). */
	List<Row> search(Caller caller, FormDef form, Qualification.Node qual, List<SortInfo> sort) throws ARException {
		List<Row> result = new ArrayList<Row>();
		for (Row r : rows(form)) {
			if (qual.eval(new Qualification.Context(id -> r.values.get(id), caller.actingUser))) {
				result.add(r);
			}
		}
		if (sort != null && !sort.isEmpty()) {
			for (SortInfo s : sort) {
				field(form, s.getFieldId());
			}
			Comparator<Row> cmp = (a, b) -> {
				for (SortInfo s : sort) {
					int c = Qualification.sortCompare(a.values.get(s.getFieldId()), b.values.get(s.getFieldId()));
					if (c != 0) {
						return s.getSortOrder() == 2 ? -c : c;
					}
				}
				return 0;
			};
			result.sort(cmp);
		}
		return result;
	}

	/** Parses a qualification against a form's fields. */
	static Qualification.Node parse(FormDef form, String qual) throws ARException {
		return Qualification.parse(qual, form::resolve);
	}

	// ---- writes --------------------------------------------------------------------------------------------

	private String nextId(FormDef form) {
		long n = counters.getOrDefault(form.name, 0L) + 1;
		TreeMap<String, Map<Integer, Value>> t = table(form.name);
		String id = String.format("%015d", n);
		while (t.containsKey(id)) {
			n++;
			id = String.format("%015d", n);
		}
		counters.put(form.name, n);
		return id;
	}

	private void noteId(FormDef form, String id) {
		if (id.matches("\\d{1,18}")) {
			long n = Long.parseLong(id);
			if (n > counters.getOrDefault(form.name, 0L)) {
				counters.put(form.name, n);
			}
		}
	}

	static String newGuid() {
		return "AG" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	private void checkUnique(FormDef form, String id, Map<Integer, Value> values) throws ARException {
		for (int[] index : form.uniqueIndexes) {
			List<String> key = new ArrayList<String>();
			for (int fid : index) {
				Object s = Qualification.scalar(values.get(fid));
				key.add(s == null ? null : Qualification.text(s));
			}
			if (key.contains(null)) {
				continue;
			}
			for (Map.Entry<String, Map<Integer, Value>> e : table(form.name).entrySet()) {
				if (e.getKey().equals(id)) {
					continue;
				}
				boolean same = true;
				for (int k = 0; k < index.length && same; k++) {
					Object s = Qualification.scalar(e.getValue().get(index[k]));
					same = s != null && Qualification.text(s).equals(key.get(k));
				}
				if (same) {
					throw error(382, "The value(s) for this entry violate a unique index that has been defined "
						+ "for this form", form.name);
				}
			}
		}
	}

	/**
	 * Creates an entry and runs the form's Submit filters. With keepGiven (merge) a given entry id and given
	 * core values are kept. Returns the entry id.
	 */
	String createEntry(Caller caller, String formName, Map<Integer, Value> given, boolean keepGiven, int depth)
		throws ARException {
		FormDef form = form(formName);
		if (form.isJoin() || form.isDisplay()) {
			throw error(9999, "Entries cannot be created on this form", formName);
		}
		// No permission check is made before values are written: any caller may create an entry
		// and set any field. AR System checks the caller's group permissions on the form and on
		// each field.
		Map<Integer, Value> values = new HashMap<Integer, Value>();
		String id = null;
		for (Map.Entry<Integer, Value> e : given.entrySet()) {
			FieldDef f = field(form, e.getKey());
			if (f.id == 1) {
				if (keepGiven && text(e.getValue()) != null && !text(e.getValue()).trim().isEmpty()) {
					id = text(e.getValue()).trim();
				}
				continue;
			}
			if (!keepGiven && (f.id == 3 || f.id == 5 || f.id == 6)) {
				continue;
			}
			Value v = coerce(f, e.getValue(), null, caller);
			if (v != null) {
				values.put(f.id, v);
			}
		}
		TreeMap<String, Map<Integer, Value>> t = table(form.name);
		if (id != null && t.containsKey(id)) {
			throw error(9999, "Entry id already exists", formName + " " + id);
		}
		if (id == null) {
			id = nextId(form);
		} else {
			noteId(form, id);
		}
		long now = now();
		values.put(1, new Value(id));
		values.putIfAbsent(2, new Value(caller.actingUser));
		values.putIfAbsent(3, new Value(new Timestamp(now)));
		values.putIfAbsent(5, new Value(caller.actingUser));
		values.putIfAbsent(6, new Value(new Timestamp(now)));
		FieldDef status = form.fields.get(7);
		if (status != null && status.type == DataType.ENUM && !status.items.isEmpty()) {
			values.putIfAbsent(7, new Value(status.items.get(0).getEnumItemNumber(), DataType.ENUM));
		}
		if (form.fields.containsKey(179)) {
			values.putIfAbsent(179, new Value(newGuid()));
		}
		values.keySet().retainAll(form.fields.keySet());
		checkUnique(form, id, values);
		if (PASSWORD_CHANGE_FORM.equals(form.name)) {
			changePassword(values);
		}
		t.put(id, values);
		runFilters(caller, form, "Submit", id, null, depth);
		return id;
	}

	/** Sets the given fields of an entry (through to the member entries for a join) and runs Modify filters. */
	void setEntry(Caller caller, String formName, String id, Map<Integer, Value> given, int depth)
		throws ARException {
		FormDef form = form(formName);
		Row row = row(form, id);
		if (row == null) {
			throw error(302, "Entry does not exist in database", formName + " " + id);
		}
		if (form.isJoin()) {
			Map<Integer, Value> toPrimary = new HashMap<Integer, Value>();
			Map<Integer, Value> toSecondary = new HashMap<Integer, Value>();
			for (Map.Entry<Integer, Value> e : given.entrySet()) {
				FieldDef f = field(form, e.getKey());
				if (f.from == null || (f.id == 1 && f.memberField == 0)) {
					continue;
				}
				if (f.memberField == 1 || f.memberField == 3 || f.memberField == 5 || f.memberField == 6) {
					continue;
				}
				if ("secondary".equals(f.from)) {
					toSecondary.put(f.memberField, e.getValue());
				} else {
					toPrimary.put(f.memberField, e.getValue());
				}
			}
			if (!toPrimary.isEmpty()) {
				setEntry(caller, form.primary, row.primaryId, toPrimary, depth);
			}
			if (!toSecondary.isEmpty() && row.secondaryId != null) {
				setEntry(caller, form.secondary, row.secondaryId, toSecondary, depth);
			}
			runFilters(caller, form, "Modify", id, null, depth);
			return;
		}
		if (form.isDisplay()) {
			throw error(9999, "Entries cannot be set on this form", formName);
		}
		writeFields(caller, form, id, given, false);
		runFilters(caller, form, "Modify", id, null, depth);
	}

	/** Writes fields of a regular entry (no filters); with keepGiven, core fields 3, 5, 6 given are kept. */
	private void writeFields(Caller caller, FormDef form, String id, Map<Integer, Value> given, boolean keepGiven)
		throws ARException {
		Map<Integer, Value> stored = table(form.name).get(id);
		Map<Integer, Value> values = new HashMap<Integer, Value>(stored);
		for (Map.Entry<Integer, Value> e : given.entrySet()) {
			FieldDef f = field(form, e.getKey());
			if (f.id == 1 || (!keepGiven && (f.id == 3 || f.id == 5 || f.id == 6))) {
				continue;
			}
			Value v = coerce(f, e.getValue(), values.get(f.id), caller);
			if (v == null) {
				values.remove(f.id);
			} else {
				values.put(f.id, v);
			}
		}
		if (!keepGiven || !given.containsKey(5)) {
			values.put(5, new Value(caller.actingUser));
		}
		if (!keepGiven || !given.containsKey(6)) {
			values.put(6, new Value(new Timestamp()));
		}
		checkUnique(form, id, values);
		stored.clear();
		stored.putAll(values);
	}

	/** Runs the form's Delete filters, then deletes the entry (a join deletes its member entries). */
	void deleteEntry(Caller caller, String formName, String id, int depth) throws ARException {
		FormDef form = form(formName);
		Row row = row(form, id);
		if (row == null) {
			throw error(302, "Entry does not exist in database", formName + " " + id);
		}
		runFilters(caller, form, "Delete", id, new HashMap<Integer, Value>(row.values), depth);
		if (form.isJoin()) {
			if (row(form(form.primary), row.primaryId) != null) {
				deleteEntry(caller, form.primary, row.primaryId, depth + 1);
			}
			if (row.secondaryId != null && row(form(form.secondary), row.secondaryId) != null) {
				deleteEntry(caller, form.secondary, row.secondaryId, depth + 1);
			}
			return;
		}
		table(form.name).remove(id);
	}

	/**
	 * Upsert: with an entry id (field 1, else the given id) that exists, its entry is overwritten (mergeType 3;
	 * 4 merges the given fields) and Modify filters run; otherwise the entry is created (with that id).
	 */
	String mergeEntry(Caller caller, String formName, Map<Integer, Value> given, String entryId, int mergeType)
		throws ARException {
		FormDef form = form(formName);
		String id = text(given.get(1));
		if (id == null || id.trim().isEmpty()) {
			id = entryId;
		}
		id = id == null || id.trim().isEmpty() ? null : id.trim();
		int type = mergeType & 0x3FF;
		if (id == null || type == 2 || !table(form.name).containsKey(id)) {
			Map<Integer, Value> values = new HashMap<Integer, Value>(given);
			if (id != null && type != 2) {
				values.put(1, new Value(id));
			} else {
				values.remove(1);
			}
			return createEntry(caller, formName, values, true, 0);
		}
		if (type == 1) {
			throw error(9999, "Entry id already exists", formName + " " + id);
		}
		if (type == 3) {
			Map<Integer, Value> stored = table(form.name).get(id);
			Map<Integer, Value> kept = new HashMap<Integer, Value>();
			for (int core : new int[] {1, 2, 3, 179}) {
				if (stored.containsKey(core)) {
					kept.put(core, stored.get(core));
				}
			}
			for (Integer fid : given.keySet()) {
				field(form, fid);
			}
			stored.clear();
			stored.putAll(kept);
		}
		writeFields(caller, form, id, given, true);
		runFilters(caller, form, "Modify", id, null, 0);
		return id;
	}

	// ---- filters -------------------------------------------------------------------------------------------

	private static final Pattern FIELD_REF = Pattern.compile("\\$(\\d+)\\$");
	private static final Pattern FOUND_REF = Pattern.compile("@(\\d+)@");

	/**
	 * Runs the filters of a form for an operation (Submit, Modify, Delete) on one entry, in ascending order
	 * then by name; deleted holds the entry's values for Delete.
	 */
	private void runFilters(Caller caller, FormDef form, String operation, String id, Map<Integer, Value> deleted,
		int depth) throws ARException {
		if (depth >= MAX_FILTER_DEPTH) {
			return;
		}
		List<FilterDef> list = new ArrayList<FilterDef>();
		for (FilterDef f : filters.values()) {
			if (form.name.equals(f.form) && f.execute.contains(operation)) {
				list.add(f);
			}
		}
		list.sort(Comparator.comparingInt((FilterDef f) -> f.order).thenComparing(f -> f.name));
		for (FilterDef filter : list) {
			Map<Integer, Value> current = current(form, id, deleted);
			if (current == null) {
				return;
			}
			if (filter.qualification != null && !filter.qualification.trim().isEmpty()) {
				Qualification.Node q = parse(form, workflowQualification(filter.qualification, form, current));
				if (!q.eval(new Qualification.Context(current::get, caller.actingUser))) {
					continue;
				}
			}
			for (Map<String, Object> action : filter.actions) {
				current = current(form, id, deleted);
				if (current == null) {
					return;
				}
				if (runAction(caller, form, operation, id, current, action, depth, filter.name)) {
					return;
				}
			}
		}
	}

	private Map<Integer, Value> current(FormDef form, String id, Map<Integer, Value> deleted) throws ARException {
		if (deleted != null) {
			return deleted;
		}
		Row row = row(form, id);
		return row == null ? null : new HashMap<Integer, Value>(row.values);
	}

	/** Runs one filter action; returns true when the triggering entry was deleted. */
	@SuppressWarnings("unchecked")
	private boolean runAction(Caller caller, FormDef form, String operation, String id, Map<Integer, Value> current,
		Map<String, Object> action, int depth, String filterName) throws ARException {
		String kind = String.valueOf(action.get("action"));
		Map<String, Object> fields = action.get("fields") instanceof Map
			? (Map<String, Object>) action.get("fields") : new LinkedHashMap<String, Object>();
		String target = (String) action.get("form");
		String qual = (String) action.get("qualification");
		switch (kind) {
		case "Delete":
			if (!"Delete".equals(operation)) {
				deleteEntry(caller, form.name, id, depth + 1);
				return true;
			}
			return false;
		case "SetFields": {
			Map<Integer, Value> found = null;
			if (target != null) {
				FormDef other = form(target);
				List<Row> matches = search(caller, other, parse(other, workflowQualification(qual, form, current)),
					null);
				if (matches.isEmpty()) {
					return false;
				}
				found = matches.get(0).values;
			}
			if ("Delete".equals(operation)) {
				return false;
			}
			Map<Integer, Value> values = expressions(fields, form, current, found, caller);
			if (form.isJoin()) {
				setEntry(caller, form.name, id, values, depth + 1);
			} else {
				writeFields(caller, form, id, values, false);
			}
			return false;
		}
		case "Push": {
			FormDef other = form(target);
			Map<Integer, Value> values = expressions(fields, form, current, null, caller);
			if (qual == null || qual.trim().isEmpty()) {
				createEntry(caller, other.name, values, false, depth + 1);
			} else {
				Qualification.Node q = parse(other, workflowQualification(qual, form, current));
				for (Row match : search(caller, other, q, null)) {
					setEntry(caller, other.name, match.id, values, depth + 1);
				}
			}
			return false;
		}
		// Only Delete, SetFields and Push actions are run, and any other kind fails with error
		// 9999. AR System filters also offer actions such as Message, Log to File and Run Process.
		default:
			throw error(9999, "Unknown filter action", filterName + ": " + kind);
		}
	}

	/** The values of a filter action's field assignments. */
	private Map<Integer, Value> expressions(Map<String, Object> fields, FormDef form, Map<Integer, Value> current,
		Map<Integer, Value> found, Caller caller) {
		Map<Integer, Value> values = new HashMap<Integer, Value>();
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			String expr = e.getValue() == null ? "$NULL$" : e.getValue().toString();
			int fid = Integer.parseInt(e.getKey().trim());
			if (expr.equals("$NULL$")) {
				values.put(fid, new Value());
				continue;
			}
			long now = now();
			// An assignment is plain text substitution: $USER$, $TIMESTAMP$, $DATE$, $id$ and @id@
			// are replaced and no operators or functions are evaluated. The result is stored as
			// text, which coerce then converts to the field's type. AR System Set Fields actions
			// evaluate arithmetic and functions such as UPPER.
			String s = expr.replace("$USER$", caller.actingUser == null ? "" : caller.actingUser)
				.replace("$TIMESTAMP$", Long.toString(now))
				.replace("$DATE$", Long.toString(Math.floorDiv(now, 86400L) + 2440588));
			s = replaceRefs(FIELD_REF, s, form, current);
			if (found != null) {
				s = replaceRefs(FOUND_REF, s, null, found);
			}
			values.put(fid, new Value(s));
		}
		return values;
	}

	private static String replaceRefs(Pattern p, String s, FormDef form, Map<Integer, Value> values) {
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int fid = Integer.parseInt(m.group(1));
			String t = exprText(form == null ? null : form.fields.get(fid), values.get(fid));
			m.appendReplacement(sb, Matcher.quoteReplacement(t == null ? "" : t));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * A workflow qualification with the triggering entry's values put in: EXTERNAL($id$) inserts the field's
	 * text as qualification text, $id$ becomes a quoted string (or $NULL$). Text in double quotes is kept.
	 */
	static String workflowQualification(String qual, FormDef form, Map<Integer, Value> values) {
		if (qual == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		Pattern external = Pattern.compile("(?i)EXTERNAL\\s*\\(\\s*\\$(\\d+)\\$\\s*\\)");
		Pattern ref = Pattern.compile("\\$(\\d+)\\$");
		while (i < qual.length()) {
			char c = qual.charAt(i);
			if (c == '"') {
				int end = i + 1;
				while (end < qual.length()) {
					if (qual.charAt(end) == '"') {
						if (end + 1 < qual.length() && qual.charAt(end + 1) == '"') {
							end += 2;
							continue;
						}
						break;
					}
					end++;
				}
				end = Math.min(end + 1, qual.length());
				sb.append(qual, i, end);
				i = end;
				continue;
			}
			Matcher m = external.matcher(qual).region(i, qual.length());
			if (m.lookingAt()) {
				String t = text(values.get(Integer.parseInt(m.group(1))));
				sb.append(t == null ? "" : t);
				i = m.end();
				continue;
			}
			m = ref.matcher(qual).region(i, qual.length());
			if (m.lookingAt()) {
				int fid = Integer.parseInt(m.group(1));
				String t = exprText(form.fields.get(fid), values.get(fid));
				sb.append(t == null ? "$NULL$" : Qualification.quote(t));
				i = m.end();
				continue;
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}

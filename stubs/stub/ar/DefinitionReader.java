// Stand-in AR server (part of stub.ar.ArServer, standing in for an AR System server): reads the definition
// files that ARServerUser.importDefFromFile(path, 33) sends, and registers their objects in the store.
//
// FORMAT (the stand-in's own, not the AR System's .def export). A .def file holds one JSON object; "//" line
// comments are allowed outside strings.
//
//   {"type": "Form", "name": "F", "formType": "Regular",          formType: Regular (default) | Join | Display
//    "fields": [{"id": 7, "name": "Status", "type": "ENUM", "items": ["New", "Active"]},
//               {"id": 8, "name": "Short Description", "type": "CHAR", "length": 255}, ...],
//    "uniqueIndexes": [[8], [536870913, 536870914]]}              optional; lists of field ids (error 382)
//
//   Field "type": CHAR, DIARY, INTEGER, REAL, DECIMAL, ENUM, TIME, DATE, TIME_OF_DAY, ATTACH (or ATTACHMENT),
//   CURRENCY. "length" only for CHAR (default 0 = unlimited; longer values give error 306). ENUM "items" is a
//   list of names numbered 0, 1, 2... or an object {"Name": number, ...}.
//   Regular forms: core fields 1 "Request ID" (CHAR 15), 2 "Submitter", 3 "Create Date" (TIME), 5 "Last
//   Modified By", 6 "Modified Date" (TIME) are added when not listed; 4, 7, 8, 179 and all others only where
//   listed. On create the server fills 1 (zero-padded 15-digit counter per form), 2 and 5 (the user), 3 and 6
//   (now), 179 (a new GUID when the form has 179 and none was given), 7 (the first enum item when not given).
//
//   Join forms: "formType": "Join" plus
//     "join": {"primary": "A", "secondary": "B", "outer": false, "on": [[primaryFieldId, secondaryFieldId]]}
//   and each field carries "from": "primary" | "secondary" and "field": <member form's field id>. Field 1 is
//   the join's entry id "<primaryId>|<secondaryId>" unless it is listed with a "from". A member may itself be
//   a join. Outer joins keep primary rows without a match, with the secondary's fields NULL. Setting fields of
//   a join entry sets them on the member entries; deleting deletes both member entries.
//
//   Display forms: "formType": "Display", fields only (all display-only), no entries.
//
//   Other objects: {"type": "ActiveLink" | "Escalation" | "Menu" | "Image" | "ActiveLinkGuide" | "Application"
//   | "FilterGuide" | "PackingList" | "WebService" | ..., "name": "X"} are registered by name; the container
//   types (ActiveLinkGuide, Application, FilterGuide, PackingList, WebService) are found by getContainer.
//   An ActiveLink may carry "actions": [{"action": "SetFields", "fields": {"<fieldId>": "<value>"}}].
//
//   Filters, run by the server on the entries of their form:
//   {"type": "Filter", "name": "X", "form": "F",
//    "execute": ["Submit", "Modify", "Delete"],   create / set / delete; a merge counts as Submit or Modify
//    "order": 500,                               optional; a form's filters run in ascending order, then name
//    "qualification": "'7' = \"Delete\"",        optional; on the entry after the change (before, for Delete)
//    "actions": [...]}                           run in order:
//     {"action": "Delete"}                                   deletes the triggering entry
//     {"action": "SetFields", "fields": {"<id>": "<expr>"}}  sets fields of the triggering entry
//     {"action": "SetFields", "form": "G", "qualification": "<qual>", "fields": {...}}
//          takes the first entry of G (by entry id) matching <qual>; if there is one, sets the triggering
//          entry's fields, where an expr may also use @<id>@ for a value of that found entry
//     {"action": "Push", "form": "G", "fields": {...}}       creates an entry on G
//     {"action": "Push", "form": "G", "qualification": "<qual>", "fields": {...}}
//          sets the fields on every entry of G matching <qual> (none: nothing happens)
//   <expr>: text in which $<id>$ becomes the triggering entry's value as text ("" when NULL; enum items by
//   name), and $USER$, $TIMESTAMP$ (epoch seconds), $DATE$ (day number) their values; exactly "$NULL$" sets
//   NULL. The text is then converted to the target field's type. <qual>: the qualification grammar (see
//   Qualification), on the form searched, where $<id>$ stands for the triggering entry's value as a quoted
//   string (or $NULL$) and EXTERNAL($<id>$) inserts that field's text as qualification text. Writes done by
//   actions run the written entries' filters too, up to 10 levels deep.
package stub.ar;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ActiveLink;
import com.bmc.arsys.api.ActiveLinkAction;
import com.bmc.arsys.api.AssignInfo;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.EnumItem;
import com.bmc.arsys.api.FieldAssignInfo;
import com.bmc.arsys.api.ObjectBase;
import com.bmc.arsys.api.SetFieldsAction;
import com.bmc.arsys.api.Value;

final class DefinitionReader {
	static final List<String> CONTAINER_TYPES =
		List.of("ActiveLinkGuide", "Application", "FilterGuide", "PackingList", "WebService", "Container");

	/** json-simple containers that keep the file's order (fields, enum items). */
	private static final ContainerFactory ORDERED = new ContainerFactory() {
		public Map createObjectContainer() {
			return new LinkedHashMap<String, Object>();
		}

		public List creatArrayContainer() {
			return new ArrayList<Object>();
		}
	};

	private DefinitionReader() {
	}

	/** Reads one definition file's text (path only for messages and the type when the file names none). */
	@SuppressWarnings("unchecked")
	static void read(Store store, String path, String text) throws ARException {
		Map<String, Object> def;
		try {
			Object parsed = new JSONParser().parse(text, ORDERED);
			if (!(parsed instanceof Map)) {
				throw new IllegalArgumentException("the file does not hold a JSON object");
			}
			def = (Map<String, Object>) parsed;
			String type = str(def.get("type"));
			if (type == null) {
				type = typeFromPath(path);
			}
			String name = str(def.get("name"));
			if (name == null || name.isEmpty()) {
				throw new IllegalArgumentException("no \"name\"");
			}
			switch (type) {
			case "Form":
				readForm(store, name, def);
				break;
			case "Filter":
				readFilter(store, name, def);
				break;
			case "ActiveLink":
				register(store, "ActiveLink", new ActiveLink(name, activeLinkActions(def)));
				break;
			default:
				register(store, CONTAINER_TYPES.contains(type) ? "Container" : type, new ObjectBase(type, name));
			}
		} catch (ParseException | IllegalArgumentException | ClassCastException | NullPointerException e) {
			throw Store.error(9999, "The definition file cannot be read", path + ": " + e.getMessage());
		}
	}

	private static String typeFromPath(String path) {
		String[] parts = path.replace('\\', '/').split("/");
		if (parts.length >= 2) {
			String folder = parts[parts.length - 2];
			return folder.substring(0, folder.length() - 1);
		}
		throw new IllegalArgumentException("no \"type\"");
	}

	private static String str(Object o) {
		return o == null ? null : o.toString();
	}

	private static int num(Object o, int dflt) {
		if (o == null) {
			return dflt;
		}
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return Integer.parseInt(o.toString().trim());
	}

	private static void register(Store store, String type, ObjectBase object) {
		store.objects.computeIfAbsent(type, k -> new HashMap<String, ObjectBase>()).put(object.getName(), object);
	}

	@SuppressWarnings("unchecked")
	private static void readForm(Store store, String name, Map<String, Object> def) throws ARException {
		String formType = def.get("formType") == null ? FormDef.REGULAR : str(def.get("formType"));
		if (!formType.equals(FormDef.REGULAR) && !formType.equals(FormDef.JOIN) && !formType.equals(FormDef.DISPLAY)) {
			throw new IllegalArgumentException("unknown formType " + formType);
		}
		FormDef form = new FormDef(name, formType);
		List<Object> fields = def.get("fields") == null ? new ArrayList<Object>() : (List<Object>) def.get("fields");
		for (Object o : fields) {
			Map<String, Object> f = (Map<String, Object>) o;
			int id = num(f.get("id"), -1);
			String fieldName = str(f.get("name"));
			if (id <= 0 || fieldName == null) {
				throw new IllegalArgumentException("a field needs an \"id\" and a \"name\"");
			}
			DataType type = dataType(str(f.get("type")));
			List<EnumItem> items = new ArrayList<EnumItem>();
			Object it = f.get("items");
			if (it instanceof List) {
				int k = 0;
				for (Object item : (List<Object>) it) {
					items.add(new EnumItem(str(item), k++));
				}
			} else if (it instanceof Map) {
				for (Map.Entry<String, Object> e : ((Map<String, Object>) it).entrySet()) {
					items.add(new EnumItem(e.getKey(), num(e.getValue(), 0)));
				}
			}
			FieldDef field = new FieldDef(id, fieldName, type, type == DataType.CHAR ? num(f.get("length"), 0) : 0,
				items);
			if (formType.equals(FormDef.JOIN) && f.get("from") != null) {
				field.from = str(f.get("from"));
				if (!field.from.equals("primary") && !field.from.equals("secondary")) {
					throw new IllegalArgumentException("field " + id + ": \"from\" must be primary or secondary");
				}
				field.memberField = num(f.get("field"), id);
			}
			form.add(field);
		}
		if (formType.equals(FormDef.REGULAR)) {
			Store.addCoreFields(form);
		} else if (formType.equals(FormDef.JOIN)) {
			Map<String, Object> join = (Map<String, Object>) def.get("join");
			if (join == null) {
				throw new IllegalArgumentException("a join form needs \"join\"");
			}
			form.primary = str(join.get("primary"));
			form.secondary = str(join.get("secondary"));
			form.outer = Boolean.TRUE.equals(join.get("outer"));
			List<Object> on = join.get("on") == null ? new ArrayList<Object>() : (List<Object>) join.get("on");
			for (Object pair : on) {
				List<Object> p = (List<Object>) pair;
				form.joinOn.add(new int[] {num(p.get(0), 0), num(p.get(1), 0)});
			}
			if (form.primary == null || form.secondary == null || form.joinOn.isEmpty()) {
				throw new IllegalArgumentException("\"join\" needs primary, secondary and on");
			}
			if (!form.fields.containsKey(1)) {
				form.add(new FieldDef(1, "Request ID", DataType.CHAR, 0, null));
			}
		}
		Object unique = def.get("uniqueIndexes");
		if (unique instanceof List) {
			for (Object index : (List<Object>) unique) {
				List<Object> ids = (List<Object>) index;
				int[] a = new int[ids.size()];
				for (int k = 0; k < a.length; k++) {
					a[k] = num(ids.get(k), 0);
					if (!form.fields.containsKey(a[k])) {
						throw new IllegalArgumentException("unique index field " + a[k] + " is not on the form");
					}
				}
				form.uniqueIndexes.add(a);
			}
		}
		store.forms.put(name, form);
		register(store, "Form", new ObjectBase("Form", name));
	}

	static DataType dataType(String type) {
		if (type == null) {
			throw new IllegalArgumentException("a field needs a \"type\"");
		}
		switch (type.trim().toUpperCase()) {
		case "CHAR": return DataType.CHAR;
		case "DIARY": return DataType.DIARY;
		case "INTEGER": return DataType.INTEGER;
		case "REAL": return DataType.REAL;
		case "DECIMAL": return DataType.DECIMAL;
		case "ENUM": return DataType.ENUM;
		case "TIME": return DataType.TIME;
		case "DATE": return DataType.DATE;
		case "TIME_OF_DAY": return DataType.TIME_OF_DAY;
		case "ATTACH":
		case "ATTACHMENT": return DataType.ATTACHMENT;
		case "CURRENCY": return DataType.CURRENCY;
		default: throw new IllegalArgumentException("unknown field type " + type);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<ActiveLinkAction> activeLinkActions(Map<String, Object> def) {
		List<ActiveLinkAction> actions = new ArrayList<ActiveLinkAction>();
		Object list = def.get("actions");
		if (!(list instanceof List)) {
			return actions;
		}
		for (Object o : (List<Object>) list) {
			Map<String, Object> a = (Map<String, Object>) o;
			if ("SetFields".equals(a.get("action")) && a.get("fields") instanceof Map) {
				List<FieldAssignInfo> assigns = new ArrayList<FieldAssignInfo>();
				for (Map.Entry<String, Object> e : ((Map<String, Object>) a.get("fields")).entrySet()) {
					assigns.add(new FieldAssignInfo(Integer.parseInt(e.getKey().trim()),
						new AssignInfo(new Value(str(e.getValue())))));
				}
				actions.add(new SetFieldsAction(assigns));
			} else {
				actions.add(new ActiveLinkAction());
			}
		}
		return actions;
	}

	@SuppressWarnings("unchecked")
	private static void readFilter(Store store, String name, Map<String, Object> def) {
		Store.FilterDef filter = new Store.FilterDef();
		filter.name = name;
		filter.form = str(def.get("form"));
		if (filter.form == null) {
			throw new IllegalArgumentException("a filter needs a \"form\"");
		}
		if (def.get("execute") instanceof List) {
			for (Object o : (List<Object>) def.get("execute")) {
				String op = str(o);
				if (!op.equals("Submit") && !op.equals("Modify") && !op.equals("Delete")) {
					throw new IllegalArgumentException("unknown execute condition " + op);
				}
				filter.execute.add(op);
			}
		}
		filter.order = num(def.get("order"), 500);
		filter.qualification = str(def.get("qualification"));
		if (def.get("actions") instanceof List) {
			for (Object o : (List<Object>) def.get("actions")) {
				Map<String, Object> action = (Map<String, Object>) o;
				String kind = str(action.get("action"));
				if (!"Delete".equals(kind) && !"SetFields".equals(kind) && !"Push".equals(kind)) {
					throw new IllegalArgumentException("unknown filter action " + kind);
				}
				if ("Push".equals(kind) && action.get("form") == null) {
					throw new IllegalArgumentException("a Push action needs a \"form\"");
				}
				filter.actions.add(action);
			}
		}
		store.filters.put(name, filter);
		register(store, "Filter", new ObjectBase("Filter", name));
	}
}

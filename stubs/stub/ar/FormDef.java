// Stand-in AR server (part of stub.ar.ArServer, standing in for an AR System server): a form's definition.
package stub.ar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FormDef {
	static final String REGULAR = "Regular";
	static final String JOIN = "Join";
	static final String DISPLAY = "Display";

	final String name;
	final String formType;
	final TreeMap<Integer, FieldDef> fields = new TreeMap<Integer, FieldDef>();
	final Map<String, FieldDef> byName = new HashMap<String, FieldDef>();
	final List<int[]> uniqueIndexes = new ArrayList<int[]>();
	/** Join forms only. */
	String primary;
	String secondary;
	boolean outer;
	final List<int[]> joinOn = new ArrayList<int[]>();
	long lastUpdate = System.currentTimeMillis() / 1000L;

	FormDef(String name, String formType) {
		this.name = name;
		this.formType = formType;
	}

	void add(FieldDef field) {
		fields.put(field.id, field);
		byName.put(field.name, field);
	}

	boolean isJoin() {
		return JOIN.equals(formType);
	}

	boolean isDisplay() {
		return DISPLAY.equals(formType);
	}

	/** The API form type: 1 regular, 2 join, 4 display-only. */
	int typeCode() {
		// View (3) and vendor (5) forms get no code here; any type but join or display counts as
		// regular.
		return isJoin() ? 2 : isDisplay() ? 4 : 1;
	}

	/** A field by id text or by name (exact, then ignoring case); null when there is none. */
	FieldDef resolve(String ref) {
		String r = ref.trim();
		if (r.matches("\\d+")) {
			try {
				FieldDef f = fields.get(Integer.valueOf(r));
				if (f != null) {
					return f;
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}
		FieldDef f = byName.get(ref);
		if (f != null) {
			return f;
		}
		for (FieldDef d : fields.values()) {
			if (d.name.equalsIgnoreCase(r)) {
				return d;
			}
		}
		return null;
	}
}

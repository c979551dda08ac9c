// Stand-in AR server (part of stub.ar.ArServer, standing in for an AR System server): one field of a form.
package stub.ar;

import java.util.ArrayList;
import java.util.List;

import com.bmc.arsys.api.CharacterFieldLimit;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.EnumItem;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldLimit;
import com.bmc.arsys.api.SelectionFieldLimit;

final class FieldDef {
	final int id;
	final String name;
	final DataType type;
	/** CHAR maximum length, 0 = unlimited. */
	final int length;
	/** ENUM items, in order. */
	final List<EnumItem> items;
	/** Join forms: "primary" or "secondary", and the member form's field id. */
	String from;
	int memberField;

	FieldDef(int id, String name, DataType type, int length, List<EnumItem> items) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.length = length;
		this.items = items == null ? new ArrayList<EnumItem>() : items;
	}

	/** The enum item number of a name (exact case), or null. */
	Integer enumNumber(String itemName) {
		for (EnumItem item : items) {
			if (item.getEnumItemName().equals(itemName)) {
				return item.getEnumItemNumber();
			}
		}
		return null;
	}

	boolean hasEnumNumber(int number) {
		for (EnumItem item : items) {
			if (item.getEnumItemNumber() == number) {
				return true;
			}
		}
		return false;
	}

	/** The API's view of this field; option 3 = system, 4 = display-only, 2 = optional. */
	Field toField(boolean displayOnly) {
		FieldLimit limit = null;
		if (type == DataType.CHAR) {
			limit = new CharacterFieldLimit(length);
		} else if (type == DataType.ENUM) {
			limit = new SelectionFieldLimit(items);
		}
		int option = displayOnly ? 4 : (id == 1 || id == 3 || id == 5 || id == 6 || id == 15) ? 3 : 2;
		return new Field(id, name, type.toInt(), limit, option);
	}
}

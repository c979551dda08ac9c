// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.List;

/** The limit of an enum field: its items. */
public class SelectionFieldLimit extends FieldLimit {
	private static final long serialVersionUID = 1L;
	private final List<EnumItem> values;

	public SelectionFieldLimit(List<EnumItem> values) {
		super(DataType.ENUM.toInt());
		this.values = new ArrayList<EnumItem>(values);
	}

	public List<EnumItem> getValues() {
		return values;
	}
}

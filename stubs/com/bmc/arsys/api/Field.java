// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** A field of a form: id, name, data type code, limit and option (1 required, 2 optional, 4 display-only). */
public class Field implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int fieldId;
	private final String name;
	private final int dataType;
	private final FieldLimit fieldLimit;
	private final int fieldOption;

	public Field(int fieldId, String name, int dataType, FieldLimit fieldLimit, int fieldOption) {
		this.fieldId = fieldId;
		this.name = name;
		this.dataType = dataType;
		this.fieldLimit = fieldLimit;
		this.fieldOption = fieldOption;
	}

	public int getFieldID() { return fieldId; }
	public String getName() { return name; }
	public int getDataType() { return dataType; }
	public FieldLimit getFieldLimit() { return fieldLimit; }
	public int getFieldOption() { return fieldOption; }

	@Override
	public String toString() {
		return name;
	}
}

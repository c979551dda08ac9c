package com.kd.arsXml.arxmlFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The fieldInfo element of an instance: the list of fields the entries hold values for.
 */
public class FieldInfo {
	/**
	 * Starts as an empty list, so an instance with no fields needs no null check.
	 */
	private List<Field> fields = new ArrayList<Field>();

	public FieldInfo() {
	}

	public List<Field> getFields() {
		return fields;
	}
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
}

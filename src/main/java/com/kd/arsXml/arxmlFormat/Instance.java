package com.kd.arsXml.arxmlFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * The instance element of an xform: the field info (the fields of the form) and the entries.
 */
public class Instance {
	/**
	 * Null until set. Unlike the entries, it has no default.
	 */
	private FieldInfo fieldInfo;
	/**
	 * Starts as an empty list.
	 */
	private List<Entry> entries = new ArrayList<Entry>();

	public Instance() {
	}

	public FieldInfo getFieldInfo() {
		return fieldInfo;
	}
	public void setFieldInfo(FieldInfo fieldInfo) {
		this.fieldInfo = fieldInfo;
	}
	public List<Entry> getEntries() {
		return entries;
	}
	public void setEntries(List<Entry> entries) {
		this.entries = entries;
	}
}

package com.kd.arsXml.arxmlFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * One AR record in an instance: its entry id and one field value per field.
 */
public class Entry {
	private String entryId;
	/**
	 * Starts as an empty list, so an entry with no values needs no null check.
	 */
	private List<FieldValue> fieldValues = new ArrayList<FieldValue>();

	public Entry() {
	}

	public String getEntryId() {
		return entryId;
	}
	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}
	public List<FieldValue> getFieldValues() {
		return fieldValues;
	}
	public void setFieldValues(List<FieldValue> fieldValues) {
		this.fieldValues = fieldValues;
	}
}

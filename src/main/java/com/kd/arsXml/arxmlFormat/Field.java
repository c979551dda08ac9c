package com.kd.arsXml.arxmlFormat;

/**
 * One field of the form in the fieldInfo element: its id, name and data type. The type is
 * written as a name (CHAR, INTEGER, TIME, ATTACHMENT, ...) and read back as a name or a number.
 */
public class Field {
	private String fieldID;
	private String fieldName;
	/**
	 * Holds the raw text as read. This class does no conversion between type names and type
	 * numbers.
	 */
	private String fieldType;

	public Field() {
	}

	public String getFieldID() {
		return fieldID;
	}
	public void setFieldID(String fieldID) {
		this.fieldID = fieldID;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getFieldType() {
		return fieldType;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
}

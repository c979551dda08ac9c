package com.kd.arsXml.arxmlFormat;

/**
 * The value of one field in an entry. The value is the element's text; an attachment field has
 * no text and an attachment element naming the file written next to the XML instead. A null
 * value (no text) means the field is empty.
 */
public class FieldValue {
	private String fieldID;
	/**
	 * Null both for an empty field and for an attachment field, whose content is named by the
	 * attachment.
	 */
	private String value;
	/**
	 * Null for every field that is not an attachment.
	 */
	private Attachment attachment;

	public FieldValue() {
	}

	public String getFieldID() {
		return fieldID;
	}
	public void setFieldID(String fieldID) {
		this.fieldID = fieldID;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public Attachment getAttachment() {
		return attachment;
	}
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}
}

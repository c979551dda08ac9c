package com.kd.arsHelpers;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Value;

import java.io.Serializable;

/**
 * One field of a {@link SimpleEntry}: the field id, the field's type name and its value. The value
 * is kept as an API Value; text set through {@link #setValue(String)} is wrapped as a character
 * value and turned into the field's real type when ArsHelper builds the Entry.
 */
public class SimpleEntryItems implements Serializable {
    private String fieldID;
    private String fieldType;
    /**
     * Null means no value, which SimpleEntry.getEntryFieldValue reads as "".
     */
    private Value value;

    public SimpleEntryItems() {
    }

    public String getFieldID() {
        return fieldID;
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    /**
     * Returns the type name, for example "CHAR", "INTEGER", "TIME" or "ATTACHMENT", or null when it
     * was never set.
     */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Returns the value, or null when none is set (including after {@code setValue((String)null)}).
     */
    public Value getValue() {
        return value;
    }

    /**
     * Sets the value from text; null leaves the item without a value.
     */
    public void setValue(String value) {
        // Always a character Value, whatever the field's type. For example, "42" for an INTEGER
        // field is held as the text "42" until the Entry is built.
        this.value = (value == null) ? null : new Value(value);
    }

    public void setValue(Value value) {
        // Stored as given, null included, and not converted to the field type.
        this.value = value;
    }

    /**
     * Sets an attachment as the value.
     */
    public void setAttachmentValue(AttachmentValue attachmentValue) {
        // Null clears the value, as setValue((String)null) does, instead of storing an empty
        // attachment.
        this.value = (attachmentValue == null) ? null : new Value(attachmentValue);
    }
}

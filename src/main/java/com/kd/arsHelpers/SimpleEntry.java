package com.kd.arsHelpers;

import com.bmc.arsys.api.Value;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A loose bean for one AR record: the form name, the entry id and a table of field items keyed by
 * field id (a String), each item a {@link SimpleEntryItems}.
 *
 * <p>ArsHelper.transformToSimpleEntries and ArsHelper.transformToArsEntry convert it from and to
 * the API's Entry. Values are read back as strings; an absent field reads as null.</p>
 */
public class SimpleEntry implements Serializable {
    private String formName;
    private String entryId;
    /**
     * Raw table whose keys are field id Strings and whose values are SimpleEntryItems. getItem
     * casts on read, so a value of any other type throws ClassCastException there.
     */
    private Hashtable entryItems = new Hashtable();

    /**
     * Builds an entry with no form, no entry id and no items.
     */
    public SimpleEntry() {
    }

    /**
     * Builds an entry with the given entry id. An empty id makes ArsHelper.doSetSimpleEntry create
     * a new record rather than update one.
     */
    public SimpleEntry(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Sets both ids. The items table starts empty, as with the other constructors.
     */
    public SimpleEntry(String formName, String entryId) {
        this.formName = formName;
        this.entryId = entryId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    /**
     * @deprecated Use {@link #setFormName(String)}; the schema name is the form name.
     */
    @Deprecated
    public void setSchemaName(String schemaName) {
        setFormName(schemaName);
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    /**
     * Returns the items table itself (not a copy): field id String to SimpleEntryItems.
     */
    public Hashtable getEntryItems() {
        return entryItems;
    }

    /**
     * Replaces the items table. It is kept as given; the callers pass new, empty tables of any
     * type parameters, or tables of SimpleEntryItems keyed by field id.
     */
    public void setEntryItems(Hashtable entryItems) {
        this.entryItems = entryItems;
    }

    /**
     * Returns the text of a field's value: null when the entry has no item for the field, and ""
     * when the item holds no value (an empty field read from the server, or one set to null).
     */
    public String getEntryFieldValue(String fieldId) {
        SimpleEntryItems item = getItem(fieldId);
        if (item == null) {
            return null;
        }
        Value value = item.getValue();
        // A null Value and a Value whose toString gives null both come out as "".
        String text = (value == null) ? null : value.toString();
        return (text == null) ? "" : text;
    }

    /**
     * Returns a field's raw value, or null when the entry has no item for the field.
     */
    public Value getEntryFieldValueObject(String fieldId) {
        SimpleEntryItems item = getItem(fieldId);
        return (item == null) ? null : item.getValue();
    }

    /**
     * Returns the type name of a field (as Utils.decodeDataType gives it, for example "CHAR",
     * "TIME" or "ATTACHMENT"), or null when the field has no item or the item no type.
     */
    public String getEntryFieldType(String fieldId) {
        SimpleEntryItems item = getItem(fieldId);
        return (item == null) ? null : item.getFieldType();
    }

    /**
     * Sets a field's value from text, creating the item (without a field type) if needed. A null
     * value leaves the item with no value.
     */
    public void setEntryFieldValue(String fieldId, String value) {
        getOrCreateItem(fieldId).setValue(value);
    }

    /**
     * Sets a field's raw value, creating the item (without a field type) if needed. An empty
     * {@code new Value()} clears the field when the entry is saved.
     */
    public void setEntryFieldValue(String fieldId, Value value) {
        getOrCreateItem(fieldId).setValue(value);
    }

    private SimpleEntryItems getItem(String fieldId) {
        // A null table (left by setEntryItems(null)) or a null id reads as no item, since
        // Hashtable.get would throw on a null key.
        if (entryItems == null || fieldId == null) {
            return null;
        }
        return (SimpleEntryItems)entryItems.get(fieldId);
    }

    private SimpleEntryItems getOrCreateItem(String fieldId) {
        // Recreates the table after setEntryItems(null), so the setters still work.
        if (entryItems == null) {
            entryItems = new Hashtable();
        }
        // Unlike the getters, this path does not guard a null fieldId, and Hashtable throws
        // NullPointerException on it.
        SimpleEntryItems item = (SimpleEntryItems)entryItems.get(fieldId);
        if (item == null) {
            item = new SimpleEntryItems();
            // Keeps the item's own id equal to its key in the table.
            item.setFieldID(fieldId);
            entryItems.put(fieldId, item);
        }
        return item;
    }
}

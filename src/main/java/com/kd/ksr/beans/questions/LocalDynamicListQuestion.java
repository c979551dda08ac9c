package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;

/**
 * A dynamic list question whose options are read from a local form: the records matching the
 * qualification (in which $fieldId$ tags are filled from the submission), optionally sorted, give
 * one option each, with the value and label taken from the value and label fields.
 */
public class LocalDynamicListQuestion extends Question {
    /**
     * This is the field id for the dynamic list form name field.
     */
    public static final String FIELDID_LIST_FORM = "700005020";

    /**
     * This is the field id for the dynamic list qualification field.
     */
    public static final String FIELDID_LIST_QUALIFICATION = "700005021";

    /**
     * This is the field id for the dynamic list value field id field.
     */
    public static final String FIELDID_LIST_VALUE_FIELD_ID = "700005023";

    /**
     * This is the field id for the dynamic list label field id field.
     */
    public static final String FIELDID_LIST_LABEL_FIELD_ID = "700005024";

    /**
     * This is the field id for the dynamic list sort field id field.
     */
    public static final String FIELDID_LIST_SORT_FIELD_ID = "700005022";

    /**
     * This is the field id for the dynamic list "use get entry" field ("Yes" or "No").
     */
    public static final String FIELDID_LIST_USE_GET_ENTRY = "700005025";

    /**
     * This is the field id for the dynamic list date format field.
     */
    public static final String FIELDID_LIST_DATE_FORMAT = "700005026";

    public LocalDynamicListQuestion(SimpleEntry entry) {
        super(entry);
    }

    public String getFormName() {
        return this.entry.getEntryFieldValue(FIELDID_LIST_FORM);
    }

    public String getQualification() {
        // Returned with its $fieldId$ tags unfilled. Callers fill them from the submission before
        // querying the form.
        return this.entry.getEntryFieldValue(FIELDID_LIST_QUALIFICATION);
    }

    public String getValueFieldId() {
        return this.entry.getEntryFieldValue(FIELDID_LIST_VALUE_FIELD_ID);
    }

    public String getLabelFieldId() {
        return this.entry.getEntryFieldValue(FIELDID_LIST_LABEL_FIELD_ID);
    }

    /**
     * Returns the field to sort the records on; blank means no sort.
     */
    public String getSortFieldId() {
        // Returned as stored, unlike getDateFormatString, so callers must treat both null and
        // whitespace as no sort.
        return this.entry.getEntryFieldValue(FIELDID_LIST_SORT_FIELD_ID);
    }

    /**
     * Returns whether the records are read with the general helper (all fields) rather than the
     * precision helper (value and label fields only).
     *
     * @return <code>true</code> only if the field holds exactly "Yes".
     */
    public boolean useGetEntry() {
        // Anything but exactly "Yes" (null, blank, "yes") selects the precision helper.
        return "Yes".equals(this.entry.getEntryFieldValue(FIELDID_LIST_USE_GET_ENTRY));
    }

    /**
     * Returns the date format for date-and-time values of the list records, or null to use the
     * helper's default. A blank field counts as no format.
     */
    public String getDateFormatString() {
        String format = this.entry.getEntryFieldValue(FIELDID_LIST_DATE_FORMAT);
        // Whitespace-only counts as blank, so "  " gives null. A non-blank value is returned
        // untrimmed, so " yyyy-MM-dd" keeps its leading space.
        return (format == null || format.trim().length() == 0) ? null : format;
    }
}

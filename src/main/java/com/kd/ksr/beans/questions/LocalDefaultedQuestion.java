package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;

/**
 * A question whose advanced default is read from a local form: the first record of the form
 * matching the qualification (in which $fieldId$ tags are filled from the submission) gives the
 * value of the default field.
 */
public class LocalDefaultedQuestion extends Question {
    /**
     * This is the field id for the advanced default form name field.
     */
    public static final String FIELDID_DEFAULT_FORM = "700005002";

    /**
     * This is the field id for the advanced default qualification field.
     */
    public static final String FIELDID_DEFAULT_QUALIFICATION = "700005003";

    /**
     * This is the field id for the advanced default field id field (the field of the default form
     * whose value becomes the default).
     */
    public static final String FIELDID_DEFAULT_FIELD_ID = "700005004";

    public LocalDefaultedQuestion(SimpleEntry entry) {
        super(entry);
    }

    /**
     * Returns the raw field values. The $fieldId$ tags in the qualification are not filled here.
     */
    public String getFormName() {
        return this.entry.getEntryFieldValue(FIELDID_DEFAULT_FORM);
    }

    public String getQualification() {
        return this.entry.getEntryFieldValue(FIELDID_DEFAULT_QUALIFICATION);
    }

    /**
     * Names a field on the default form, not on this question's entry.
     */
    public String getFieldId() {
        return this.entry.getEntryFieldValue(FIELDID_DEFAULT_FIELD_ID);
    }
}

package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;

import org.apache.commons.lang3.StringUtils;

/**
 * A question of type "List". When it is displayed as checkboxes, the list is made of a parent
 * question (with a blank choice id) and one choice question per checkbox, each pointing to the
 * parent through the parent question id and holding its choice value. The parent's answer is the
 * comma separated list of the checked choices.
 */
public class ListQuestion extends Question {
    /**
     * This is the field id for the selection display option field ("Checkbox", ...).
     */
    public static final String FIELDID_DISPLAY_OPTION = "700005010";

    /**
     * This is the field id for the parent question instance id field.
     */
    public static final String FIELDID_PARENT_ID = "700000855";

    /**
     * This is the field id for the choice value field of a checkbox choice question.
     */
    public static final String FIELDID_CHOICE = "700001834";

    public ListQuestion(SimpleEntry entry) {
        super(entry);
    }

    /**
     * Returns whether this question is one checkbox (a choice) of a checkbox list.
     */
    public boolean isCheckboxChoice() {
        // A choice differs from the parent only by a non-blank choice id. isCheckboxParent is the
        // exact opposite test, so every checkbox list question is one or the other.
        return isCheckbox(this)
                && StringUtils.isNotBlank(this.entry.getEntryFieldValue(FIELDID_QUESTION_CHOICE_ID));
    }

    /**
     * Returns the instance id of the parent question of a checkbox choice.
     */
    public String getParentId() {
        // Matched against the parent's instance id to group the choices of one list. Meaningful
        // only when isCheckboxChoice is true.
        return this.entry.getEntryFieldValue(FIELDID_PARENT_ID);
    }

    /**
     * Returns the value of a checkbox choice, as it appears in the parent's answer.
     */
    public String getChoice() {
        return this.entry.getEntryFieldValue(FIELDID_CHOICE);
    }

    /**
     * Returns whether the question is a list displayed as checkboxes (parent or choice).
     */
    public static boolean isCheckbox(Question question) {
        // Both tests are case-sensitive and tolerate a null field. A question of another type, or
        // without a display option, is never a checkbox.
        return "List".equals(question.getType())
                && "Checkbox".equals(question.getEntry().getEntryFieldValue(FIELDID_DISPLAY_OPTION));
    }

    /**
     * Returns whether the question is the parent of a checkbox list (a checkbox list question with
     * a blank choice id).
     */
    public static boolean isCheckboxParent(Question question) {
        return isCheckbox(question)
                && StringUtils.isBlank(question.getEntry().getEntryFieldValue(FIELDID_QUESTION_CHOICE_ID));
    }
}

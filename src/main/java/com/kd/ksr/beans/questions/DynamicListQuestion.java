package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;

/**
 * A question of type "Dynamic List": a select whose options are looked up when the page is
 * displayed, either through a bridged data source or from a local form (see
 * {@link LocalDynamicListQuestion}).
 */
public class DynamicListQuestion extends Question {
    /**
     * This is the field id for the "use data source for the list" field ("Yes" or "No").
     */
    public static final String FIELDID_USE_DATA_SOURCE_LIST = "710060710";

    public DynamicListQuestion(SimpleEntry entry) {
        super(entry);
    }

    /**
     * Returns whether the options come from the bridged data source registered for this question
     * (source "Dynamic List") rather than from a local form lookup.
     *
     * @return <code>true</code> only if the field holds exactly "Yes".
     */
    public boolean useDataSource() {
        // Comparing with the constant first gives false, not an exception, when the field is empty
        // (null). Only exact "Yes" counts, so "yes" also gives false.
        return "Yes".equals(this.entry.getEntryFieldValue(FIELDID_USE_DATA_SOURCE_LIST));
    }
}

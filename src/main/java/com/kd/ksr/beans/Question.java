package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * This class represents a question in the KS_SRV_PageQuestions form.
 */
public class Question {
    /**
     * This is the name of the questions form.
     */
    public static final String FORM_NAME = "KS_SRV_PageQuestions";

    /**
     * This is the field id for the name field.
     */
    public static final String FIELDID_NAME = "700001833";

    /**
     * This is the field id for the data type field.
     */
    public static final String FIELDID_DATATYPE = "700000002";

    /**
     * This is the field id for the default value field.
     */
    public static final String FIELDID_DEFAULT_VALUE = "700001832";

    /**
     * This is the field id for the field map number field.
     */
    public static final String FIELDID_FIELD_MAP_NUMBER = "700001123";

    /**
     * This is the field id for the instance id field.
     */
    public static final String FIELDID_INSTANCE_ID = "179";

    /**
     * This is the field id for the page configuration instance id field.
     */
    public static final String FIELDID_PAGE_INSTANCE_ID = "700002303";

    /**
     * This is the field id for the question choice id field.
     */
    public static final String FIELDID_QUESTION_CHOICE_ID = "700000856";

    /**
     * This is the field id for the style field.
     */
    public static final String FIELDID_STYLE = "700000004";

    /**
     * This is the field id for the template instance id field.
     */
    public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000850";

    /**
     * This is the field id for the use advanced default field.
     */
    public static final String FIELDID_USE_ADVANCE_DEFAULT = "700005001";

    /**
     * This is the field id for the use data source default field.
     */
    public static final String FIELDID_USE_DATA_SOURCE_DEFAULT = "710060709";

    /**
     * This is the field id for the sort order field.
     */
    public static final String FIELDID_SORT_ORDER = "700001211";

    /**
     * This is the question entry.
     */
    protected SimpleEntry entry;

    /**
     * Constructs a new question bean with the specified question entry.
     * 
     * @param entry
     *            The question entry.
     */
    public Question(SimpleEntry entry) {
        this.entry = entry;
    }

    /**
     * Returns the entry.
     * 
     * @return the entry.
     */
    public SimpleEntry getEntry() {
        return this.entry;
    }

    /**
     * Returns the instance id.
     * 
     * @return the instance id.
     */
    public String getId() {
        return this.entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
    }

    /**
     * Returns the question name.
     * 
     * @return the question name.
     */
    public String getName() {
        return this.entry.getEntryFieldValue(FIELDID_NAME);
    }

    /**
     * Returns the question default.
     * 
     * @return the question default.
     */
    public String getDefault() {
        return this.entry.getEntryFieldValue(FIELDID_DEFAULT_VALUE);
    }

    /**
     * Returns the sort order.
     * 
     * @return the sort order.
     */
    public String getSortOrder() {
        return this.entry.getEntryFieldValue(FIELDID_SORT_ORDER);
    }

    /**
     * Returns the style.
     * 
     * @return the style.
     */
    public String getStyle() {
        return this.entry.getEntryFieldValue(FIELDID_STYLE);
    }

    /**
     * Returns the page template id.
     * 
     * @return the page template id.
     */
    public String getTemplateId() {
        return this.entry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
    }

    /**
     * Returns the question data type.
     * 
     * @return the question data type.
     */
    public String getType() {
        return this.entry.getEntryFieldValue(FIELDID_DATATYPE);
    }

    /**
     * Returns if this question has a static default value.
     * 
     * @return <code>true</code> if the question has a static default value,
     *         otherwise <code>false</code>.
     */
    public boolean hasDefault() {
        // A default made only of whitespace does not count as a default.
        return ((this.getDefault() != null) && (this.getDefault().trim().length() > 0));
    }

    /**
     * Returns if this question has an advanced static or dynamic default value.
     * 
     * @return <code>true</code> if the question has an advanced static or dynamic
     *         default value, otherwise <code>false</code>.
     */
    public boolean hasDynamicDefault() {
        // The comparison is case-sensitive; only the exact string "True" enables dynamic defaults.
        return "True".equals(this.entry.getEntryFieldValue(FIELDID_USE_ADVANCE_DEFAULT));
    }

    /**
     * Returns whether this question should use a data source for it's default
     * value or not.
     * 
     * @return <code>true</code> if the question should use a data source for it's default
     *         value, otherwise <code>false</code>.
     */
    public boolean useDataSourceDefault() {
        // The data source default applies only when the advanced default is also on.
        return (this.hasDynamicDefault() && "Yes".equals(this.entry.getEntryFieldValue(FIELDID_USE_DATA_SOURCE_DEFAULT)));
    }

    /**
     * Returns whether this question should use the local default or not.
     * 
     * @return <code>true</code> if the question should use the local default,
     *         otherwise <code>false</code>.
     */
    public boolean useLocalDefault() {
        // Requires the choice id to be exactly empty; a null value returns false.
        return this.hasDynamicDefault()
                && "".equals(this.entry.getEntryFieldValue(FIELDID_QUESTION_CHOICE_ID));
    }
}

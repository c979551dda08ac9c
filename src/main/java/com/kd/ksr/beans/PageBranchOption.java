package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * This class represents a record of the KS_SRV_PageBranchingOptions form: a rule that, after a
 * page is submitted, sends the submission to another page of the template, either always or when
 * its qualification (over the submitted answers) is true. The options of a page are evaluated in
 * their sort order and the first that applies wins.
 */
public class PageBranchOption {
    /**
     * This is the field id for the instance id field.
     */
    public static final String FIELDID_INSTANCE_ID = "179";

    /**
     * This is the field id for the template instance id field.
     */
    public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000800";

    /**
     * This is the field id for the sort order field.
     */
    public static final String FIELDID_SORT_ORDER = "700001211";

    /**
     * This is the field id for the instance id of the page the option belongs to.
     */
    public static final String FIELDID_PAGE_INSTANCE_ID = "700002303";

    /**
     * This is the field id for the instance id of the page to branch to.
     */
    public static final String FIELDID_NEXT_PAGE_INSTANCE_ID = "700002304";

    /**
     * This is the field id for the run when field ("Always" or "Qualification").
     */
    public static final String FIELDID_RUN_WHEN = "700002310";

    /**
     * This is the field id for the qualification field. Answers are referenced in it as
     * '700004nnn', nnn being the question's field map number.
     */
    public static final String FIELDID_QUALIFICATION = "700002311";

    /**
     * The fields read from the form for a branch option.
     */
    public static String[] fieldIds = new String[] {
        FIELDID_INSTANCE_ID,
        FIELDID_TEMPLATE_INSTANCE_ID,
        FIELDID_SORT_ORDER,
        FIELDID_PAGE_INSTANCE_ID,
        FIELDID_NEXT_PAGE_INSTANCE_ID,
        FIELDID_RUN_WHEN,
        FIELDID_QUALIFICATION
    };

    /**
     * This is the branch option entry.
     */
    private SimpleEntry entry;

    public PageBranchOption(SimpleEntry entry) {
        // The entry is kept, not copied, and read on every call, so later changes to it show
        // through the getters.
        this.entry = entry;
    }

    public String getTemplateId() {
        // Each getter returns "" for a field read but empty, and null for a field missing from the
        // entry, such as one left out of fieldIds.
        return this.entry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
    }

    public String getNextPageInstanceId() {
        return this.entry.getEntryFieldValue(FIELDID_NEXT_PAGE_INSTANCE_ID);
    }

    /**
     * Returns when the option applies: "Always" skips the qualification.
     */
    public String getRunWhen() {
        return this.entry.getEntryFieldValue(FIELDID_RUN_WHEN);
    }

    public String getQualification() {
        // Returned as stored. The '700004nnn' answer references are not resolved here.
        return this.entry.getEntryFieldValue(FIELDID_QUALIFICATION);
    }
}

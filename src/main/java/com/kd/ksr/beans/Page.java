package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents a page for the KS_SRV_ContentsElementHTML form.
 */
public class Page {
    /**
     * This is the name of the pages form.
     */
    public static final String FORM_NAME = "KS_SRV_ContentsElementHTML";

    /**
     * This is the field id for the instance id field.
     */
    public static final String FIELDID_INSTANCE_ID = "179";

    /**
     * This is the field id for the modified date field.
     */
    public static final String FIELDID_MODIFIED_DATE = "6";

    /**
     * This is the field id for the name field.
     */
    public static final String FIELDID_NAME = "1002";

    /**
     * This is the field id for the request id field.
     */
    public static final String FIELDID_REQUEST_ID = "1";

    /**
     * This is the field id for the template instance id field.
     */
    public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000800";

    /**
     * This is the field id for the page type field.
     */
    public static final String FIELDID_PAGE_TYPE = "700002307";

    /**
     * This is the field id for the previous page enabled field
     */
    public final static String FIELDID_PREVIOUS_PAGE_ENABLED = "700002407";

    /**
     * This is the field id for the sort order field.
     */
    public static final String FIELDID_SORT_ORDER = "700001211";

    /**
     * This is the field id for the clear answers field.
     */
    public static final String FIELDID_CLEAR_ANSWERS = "700002408";

    /**
     * This is the field id for the process custom logic field
     */
    public static final String FIELDID_PROCESS_CUSTOM_LOGIC = "700060522";

    /**
     * This is the page entry.
     */
    private SimpleEntry entry;

    /**
     * This is an array of page branch options.
     */
    private PageBranchOption[] pageBranchOptions = new PageBranchOption[0];

    /**
     * This array contains any dynamic text elements on the page.
     */
    private SimpleEntry[] dynamicTextElements = new SimpleEntry[0];

    /**
     * This is an array of questions for the page.
     */
    private SimpleEntry[] pageQuestions = new SimpleEntry[0];

    /**
     * Constructs a new page bean with the specified page entry, branch options,
     * questions and dynamic text elements.
     * 
     * @param entry
     *            The page entry.
     * @param pageBranchOptions
     *            An array of branch options.
     * @param pageQuestions
     *            An array of questions.
     * @param dynamicTextElements
     *            An array of text elements.
     */
    public Page(SimpleEntry entry, PageBranchOption[] pageBranchOptions, SimpleEntry[] pageQuestions,
            SimpleEntry[] dynamicTextElements) {
        // The arrays are stored without copying, and null can replace the empty defaults, in which
        // case the list getters and getPageQuestion throw.
        this.entry = entry;
        this.pageBranchOptions = pageBranchOptions;
        this.pageQuestions = pageQuestions;
        this.dynamicTextElements = dynamicTextElements;
    }

    /**
     * Returns the entry.
     * 
     * @return the entry.
     */
    public SimpleEntry getEntry() {
        return entry;
    }

    /**
     * Returns the instance id.
     * 
     * @return the instance id.
     */
    public String getInstanceId() {
        return entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
    }

    /**
     * Returns the modified date.
     * 
     * @return the modified date.
     */
    public String getModifiedDate() {
        return entry.getEntryFieldValue(FIELDID_MODIFIED_DATE);
    }

    /**
     * Returns the page name.
     * 
     * @return the page name.
     */
    public String getName() {
        return entry.getEntryFieldValue(FIELDID_NAME);
    }

    /**
     * Returns if the page is set to allow returning to the previous page or
     * not.
     * 
     * @return whether or not the page can be returned to.
     */
    public String getPreviousPageEnabled() {
        return entry.getEntryFieldValue(FIELDID_PREVIOUS_PAGE_ENABLED);
    }

    /**
     * Returns the request id.
     * 
     * @return the request id.
     */
    public String getRequestId() {
        return entry.getEntryFieldValue(FIELDID_REQUEST_ID);
    }

    /**
     * Returns the page template id.
     * 
     * @return the page template id.
     */
    public String getTemplateInstanceId() {
        return entry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
    }

    /**
     * Returns the page type.
     * 
     * @return the page type.
     */
    public String getPageType() {
        return entry.getEntryFieldValue(FIELDID_PAGE_TYPE);
    }

    /**
     * Returns the sort order.
     * 
     * @return the sort order.
     */
    public int getSortOrder() {
        // Throws a NumberFormatException when the sort order is empty, null or not numeric.
        return Integer.parseInt(entry.getEntryFieldValue(FIELDID_SORT_ORDER));
    }

    /**
     * Returns if answers should be cleared or not.
     * 
     * @return whether or not to clear the answers.
     */
    public boolean isClearAnswers() {
        boolean value = false;

        String fieldValue = entry.getEntryFieldValue(FIELDID_CLEAR_ANSWERS);

        // Any non-empty value counts as true, whatever its text.
        if ((fieldValue != null) && (fieldValue.length() > 0)) {
            value = true;
        }

        return value;
    }

    /**
     * Returns if it is enabled to return to the previous page
     * 
     * @return true or false value.
     */
    public boolean isPreviousPageEnabled() {
        // The comparison is case-sensitive and null-safe; only the exact string "Enable" gives
        // true.
        return StringUtils.equals("Enable", this.getPreviousPageEnabled());
    }

    /**
     * Returns if custom logic should be processed
     * 
     * @return true if custom logic should be processed
     */
    public boolean isProcessCustomLogic() {
        boolean value = false;

        String fieldValue = entry.getEntryFieldValue(FIELDID_PROCESS_CUSTOM_LOGIC);

        // Same rule as isClearAnswers: any non-empty value gives true.
        if ((fieldValue != null) && (fieldValue.length() > 0)) {
            value = true;
        }

        return value;
    }

    /**
     * Returns the page branch options.
     * 
     * @return the page branch options.
     */
    public PageBranchOption[] getPageBranchOptions() {
        return this.pageBranchOptions;
    }

    /**
     * Returns the page branch options as a List<PageBranchOption>.
     * 
     * @return the page branch options.
     */
    public List<PageBranchOption> getPageBranchOptionsList() {
        // The returned list is fixed-size and backed by the array, so writes to it change this
        // page.
        return Arrays.asList(this.pageBranchOptions);
    }

    /**
     * Returns the SimpleEntry for the specified question or null if the
     * question does not exist.
     * 
     * @param questionInstanceId
     *            The question instance id.
     * @return the SimpleEntry for the specified question or null.
     */
    public SimpleEntry getPageQuestion(String questionInstanceId) {
        SimpleEntry result = null;

        for (SimpleEntry entry : this.pageQuestions) {
            // Returns the first match in array order. A question whose instance id is null makes
            // this line throw.
            if (entry.getEntryFieldValue(Question.FIELDID_INSTANCE_ID).equals(questionInstanceId)) {
                result = entry;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the page questions.
     * 
     * @return the page questions.
     */
    public SimpleEntry[] getPageQuestions() {
        return this.pageQuestions;
    }

    /**
     * Returns the page questions as a List<SimpleEntry>.
     * 
     * @return the page questions.
     */
    public List<SimpleEntry> getPageQuestionsList() {
        return Arrays.asList(this.pageQuestions);
    }

    /**
     * Returns the dynamic text elements.
     * 
     * @return the dynamic text elements.
     */
    public SimpleEntry[] getDynamicTextElements() {
        return this.dynamicTextElements;
    }

    /**
     * Returns the dynamic text elements as a {@code List<SimpleEntry>}.
     * 
     * @return the dynamic text elements.
     */
    public List<SimpleEntry> getDynamicTextElementsList() {
        return Arrays.asList(this.dynamicTextElements);
    }
}

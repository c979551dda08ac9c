/*
 * Gathers what a template import between environments works from: the names of the forms to copy,
 * a qualification string for each, some field ids, message text and differential-check tags. Each
 * qualification is built once, when the class initialises, by joining text around a placeholder
 * token such as <TEMPLATE_ID>, <CATEGORY_ID>, <CATEGORY_NAME> or <DATA_SET_NAME>. getFormsAndQuals
 * turns the form, qualification and diff-tag fields into one ordered list of triples, and
 * getOptionalForms returns the form names from that list that are marked optional. Every field is
 * static but not final, so it can be reassigned; a qualification already built keeps the token
 * text it captured at initialisation.
 */
package com.kd.kineticSurvey.migration;

import java.util.LinkedList;
import java.util.List;

/************************************************************************************************************
 * A static class that holds all the constant forms and quals needed to import templates from one environment
 * to another.
 */
public class MigrationConstants {
  public static String MIGRATION_VERSION = "3.0"; //Version of this import logic
  public static String KINETICSURVEY_VERSION = "5.2"; //Version of KineticSurvey being imported to
  /**
   * Pattern in SimpleDateFormat syntax: the quoted T is literal text, and Z writes the zone offset
   * as a sign and four digits, such as -0500.
   */
  public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
  /**
   * These four tokens are pasted literally into the qualification strings below, so changing one
   * after class initialisation leaves the qualifications already built unchanged.
   */
  public static String TEMPLATE_ID = "<TEMPLATE_ID>";
  public static String CATEGORY_NAME = "<CATEGORY_NAME>";
  public static String DATA_SET_NAME = "<DATA_SET_NAME>";
  public static String CATEGORY_ID = "<CATEGORY_ID>";
  public static String EXPORT_INFO = "KS_ExportInfo.txt";

  /**
   * Holds the same text as TEMPLATE_INSTANCE_ID further down.
   */
  public static String KS_KEY_FIELD_ID	= "179";

  public static String ATTACHMENT_FORM = "KS_ACC_Attachment";
  /**
   * Evaluates to 'FormID' ="<TEMPLATE_ID>", with the token text left in place inside the quotes.
   */
  public static String ATTACHMENT_QUAL = "'FormID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String ATTRIBUTE_INSTANCE_FORM = "KS_ATT_AttributeInstance";
  public static String ATTRIBUTE_INSTANCE_QUAL = "'Attribute_Parent_InstanceId' = \"" + MigrationConstants.TEMPLATE_ID + 
                                                 "\"";
  
  public static String MESSAGE_TEMPLATE_FORM = "KS_MSG_MessageTemplate";
  /**
   * Keyed on the category name token, not the template id, unlike most qualifications here.
   */
  public static String MESSAGE_TEMPLATE_QUAL = "'Category' = \"" + MigrationConstants.CATEGORY_NAME + "\"";
  
  public static String CATEGORY_FORM = "KS_SRV_Category";
  /**
   * The same CATEGORY_ID token is used by the category, service catalog and catalog categories
   * qualifications.
   */
  public static String CATEGORY_QUAL = "'instanceId' =\"" + MigrationConstants.CATEGORY_ID + "\"";
  
  public static String SERVICE_CATALOG_FORM = "KS_RQT_ServiceCatalog_base";
  public static String SERVICE_CATALOG_QUAL = "'CategoryInstanceID'  =\"" + MigrationConstants.CATEGORY_ID + "\"";
  
  public static String SERVICE_CATALOG_JOIN_FORM = "KS_RQT_ServiceCatalog_base_Category_join";
  public static String TEMPLATE_CATALOG_ATTRIBUTE_JOIN_FORM = "KS_RQT_SurveyTemplateAttrInst_Category_join";
  
  public static String CATALOG_CATEGORIES_FORM = "KS_RQT_ServiceItemCategory";
  public static String CATALOG_CATEGORIES_QUAL = "'CatalogInstanceID' =\"" + MigrationConstants.CATEGORY_ID + "\"";
  
  public static String CONTENT_EVENTS_FORM = "KS_SRV_ContentEvents";
  public static String CONTENT_EVENTS_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String CONTENTS_HTML_FORM = "KS_SRV_ContentsElementHTML";
  public static String CONTENTS_HTML_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String DATA_SET_FORM = "KS_SRV_DataSet";
  /**
   * Selects data sets by the DATA_SET_NAME token, not by an id.
   */
  public static String DATA_SET_QUAL = "'Data_Set' =\"" + MigrationConstants.DATA_SET_NAME + "\"";
  
  public static String DYN_HIDE_SHOW_FORM = "KS_SRV_DynAnswerHideShow_Items";
  public static String DYN_HIDE_SHOW_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String FORM_EVENT_INSTANCE_FORM = "KS_SRV_FormEventInstance";
  public static String FORM_EVENT_INSTANCE_QUAL = "'Survey ID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String TRIGGER_RULE_FORM = "KS_SRV_IntegrationRuleInstance";
  public static String TRIGGER_RULE_QUAL = "'Survey ID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String APPROVERS_FORM = "KS_RQT_Approval";
  public static String APPROVERS_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
 
  public static String INTEGRATION_MAPPING_FORM = "KS_SRV_FieldMap";
  public static String INTEGRATION_MAPPING_QUAL = "'SurveyInstanceID'=\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String NOTIFICATION_RULE_FORM = "KS_SRV_NotificationRule";
  public static String NOTIFICATION_RULE_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String PAGE_BRANCH_OPTIONS_FORM = "KS_SRV_PageBranchingOptions";
  public static String PAGE_BRANCH_OPTIONS_QUAL = "'SurveyInstanceID' = \"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String QUESTION_FORM = "KS_SRV_SurveyQuestion";
  public static String QUESTION_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String QUESTION_CHOICE_FORM = "KS_SRV_SurveyQuestionChoice";
  public static String QUESTION_CHOICE_QUAL = "'SurveyInstanceID' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String SIMPLE_DATA_REQUEST_FORM = "KS_SRV_SimpleDataRequest";
  public static String SIMPLE_DATA_REQUEST_QUAL = "'Template ID' = \"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String STYLE_APPLIED_FORM = "KS_SRV_StyleApplied";
  public static String STYLE_APPLIED_QUAL = "'SurveyInstanceID' = \"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String SURVEY_TEMPLATE_FORM = "KS_SRV_SurveyTemplate";
  public static String SURVEY_TEMPLATE_QUAL = "'instanceId' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  /**
   * Field ids, used as plain strings; TEMPLATE_INSTANCE_ID has the same value as KS_KEY_FIELD_ID.
   */
  public static String TEMPLATE_INSTANCE_ID = "179";
  public static String TEMPLATE_CATEGORY_FIELDID = "600000500";
  public static String TEMPLATE_DATASET_FIELDID = "700000829";
  public static String TEMPLATE_NAME_FIELDID = "700001000";
  public static String CATEGORY_ID_FIELDID = "700001923";
  public static String TEMPLATE_ACTION_ONE_FIELDID = "600000042";
  public static String APPLICATION_FIELDID = "700036000";

  /**
   * Status text paired with the confirmation question on the next field.
   */
  public static String TEMPLATE_CONFIRM_OVERWRITE_REQ = "Overwrite Confirmation Required";
  public static String TEMPLATE_EXISTS_OVERWRITE_MSG = "Template already exists, are you sure you want to" +
                                                       " overwrite?";

  public static String TASK_TREE_FORM = "KS_TSK_Tree";
  public static String TASK_TREE_SOURCE_ID_FIELDID = "700000800";
  /**
   * Quotes a numeric field id instead of a field name, giving '700000800' ="<TEMPLATE_ID>". This
   * must stay below TASK_TREE_SOURCE_ID_FIELDID, because a qualified forward reference to a static
   * field reads its default null and would produce 'null' in the string.
   */
  public static String TASK_TREE_QUAL = "'" + MigrationConstants.TASK_TREE_SOURCE_ID_FIELDID + 
                                        "' =\"" + MigrationConstants.TEMPLATE_ID + "\"";
  
  public static String BRIDGE_RESOURCE_FORM = "KS_RQT_BridgedResource";
  /**
   * The resource and parameter forms use identical qualifications on the same field id.
   */
  public static String BRIDGE_RESOURCE_QUAL = "'760000804'=\"" + MigrationConstants.TEMPLATE_ID + "\"";

  public static String BRIDGE_RESOURCE_PARM_FORM = "KS_RQT_BridgedResourceParameter";
  public static String BRIDGE_RESOURCE_PARM_QUAL = "'760000804'=\"" + MigrationConstants.TEMPLATE_ID + "\"";

  /* Diff constants */
  public static String DIFF_NULL = "DiffNull"; //don't do a differential check, or no need for it
  /**
   * Tags for the third element of each getFormsAndQuals entry; DIFF_NULL marks forms that get no
   * differential check.
   */
  public static String DIFF_QUESTION = "DiffQuestion";
  public static String DIFF_QUESTION_CHOICE = "DiffQuestionChoice";
  public static String DIFF_TASK_TREE = "DiffTaskTree";
  public static String DIFF_EVENT_INSTANCE = "DiffEventInstance";
  public static String DIFF_CONTENTS_HTML = "DiffContentElement";
  public static String DIFF_ATTRIBUTE_INSTANCE = "DiffAttributeInstance";
  public static String DIFF_CATEGORY = "DiffCategory";
  public static String DIFF_CATALOG = "DiffCatalog";
  public static String DIFF_CATALOG_CATEGORIES = "DiffCatalogCategories";
  public static String DIFF_DATA_SET = "DiffDataSet";
  public static String DIFF_MSG_TEMPLATE = "DiffMsgTemplate";
  public static String DIFF_SRV_TEMPLATE = "DiffSrvTemplate";
  
  /***********************************************************************************************************
   * Builds the ordered list of forms to import, each entry holding the form name, its qualification
   * and its diff type.
   * @return Ordered list of all the forms that need to be imported.
   */
    public static List<String[]> getFormsAndQuals(){
        // A new LinkedList is built on each call, so a caller may change it without affecting
        // later calls. Each array holds the form name at index 0, the qualification at index 1 and
        // the diff tag at index 2. The 24 entries are added in a fixed order, and that order is
        // the import order the javadoc describes.
        List<String[]> formOrder = new LinkedList<String[]>();
        // The field values are read when this method runs, so a reassigned form name shows up
        // here, while its qualification keeps the text built at initialisation.
        formOrder.add(new String[] {ATTACHMENT_FORM, ATTACHMENT_QUAL, DIFF_NULL});
        formOrder.add(new String[] {ATTRIBUTE_INSTANCE_FORM, ATTRIBUTE_INSTANCE_QUAL,  DIFF_ATTRIBUTE_INSTANCE});
        formOrder.add(new String[] {CATEGORY_FORM, CATEGORY_QUAL, DIFF_NULL});
        formOrder.add(new String[] {SERVICE_CATALOG_FORM, SERVICE_CATALOG_QUAL, DIFF_NULL});
        formOrder.add(new String[] {CATALOG_CATEGORIES_FORM, CATALOG_CATEGORIES_QUAL, DIFF_CATALOG_CATEGORIES});
        formOrder.add(new String[] {CONTENT_EVENTS_FORM, CONTENT_EVENTS_QUAL, DIFF_NULL});
        formOrder.add(new String[] {CONTENTS_HTML_FORM, CONTENTS_HTML_QUAL, DIFF_CONTENTS_HTML});
        formOrder.add(new String[] {DATA_SET_FORM, DATA_SET_QUAL, DIFF_DATA_SET});
        formOrder.add(new String[] {DYN_HIDE_SHOW_FORM, DYN_HIDE_SHOW_QUAL, DIFF_NULL});
        formOrder.add(new String[] {INTEGRATION_MAPPING_FORM, INTEGRATION_MAPPING_QUAL, DIFF_NULL});
        formOrder.add(new String[] {FORM_EVENT_INSTANCE_FORM, FORM_EVENT_INSTANCE_QUAL, DIFF_EVENT_INSTANCE});
        formOrder.add(new String[] {TRIGGER_RULE_FORM, TRIGGER_RULE_QUAL, DIFF_NULL});
        formOrder.add(new String[] {APPROVERS_FORM, APPROVERS_QUAL, DIFF_NULL});
        formOrder.add(new String[] {MESSAGE_TEMPLATE_FORM, MESSAGE_TEMPLATE_QUAL, DIFF_MSG_TEMPLATE});
        formOrder.add(new String[] {NOTIFICATION_RULE_FORM, NOTIFICATION_RULE_QUAL, DIFF_NULL});
        formOrder.add(new String[] {SURVEY_TEMPLATE_FORM, SURVEY_TEMPLATE_QUAL, DIFF_NULL});
        // Question choices are listed before questions, and both come after the survey template
        // entry.
        formOrder.add(new String[] {QUESTION_CHOICE_FORM, QUESTION_CHOICE_QUAL, DIFF_QUESTION_CHOICE});
        formOrder.add(new String[] {QUESTION_FORM, QUESTION_QUAL, DIFF_QUESTION});
        formOrder.add(new String[] {PAGE_BRANCH_OPTIONS_FORM, PAGE_BRANCH_OPTIONS_QUAL, DIFF_NULL});
        formOrder.add(new String[] {SIMPLE_DATA_REQUEST_FORM, SIMPLE_DATA_REQUEST_QUAL, DIFF_NULL});
        formOrder.add(new String[] {STYLE_APPLIED_FORM, STYLE_APPLIED_QUAL, DIFF_NULL});
        // The task tree entry is the only one whose qualification names its field by numeric id
        // and is built from another constant.
        formOrder.add(new String[] {TASK_TREE_FORM, TASK_TREE_QUAL, DIFF_TASK_TREE});
        formOrder.add(new String[] {BRIDGE_RESOURCE_FORM, BRIDGE_RESOURCE_QUAL, DIFF_NULL});
        formOrder.add(new String[] {BRIDGE_RESOURCE_PARM_FORM, BRIDGE_RESOURCE_PARM_QUAL, DIFF_NULL});
        return formOrder;
    }

    /************************************************************************************************************
   * Forms from the getFormsAndQuals list that are optional.
   */
  public static List<String> getOptionalForms(){
    // Returns a new list of 8 form names on each call. Every name is also a form in
    // getFormsAndQuals, so comparing these strings against index 0 of those entries picks out the
    // optional ones.
    List<String> optForms = new LinkedList<String>();
    optForms.add(ATTACHMENT_FORM);
    optForms.add(ATTRIBUTE_INSTANCE_FORM);
    optForms.add(CATALOG_CATEGORIES_FORM);
    optForms.add(DATA_SET_FORM);
    optForms.add(APPROVERS_FORM);
    optForms.add(MESSAGE_TEMPLATE_FORM);
    optForms.add(NOTIFICATION_RULE_FORM);
    optForms.add(TASK_TREE_FORM);

    return optForms;
  }
}

package com.kd.kineticSurvey.impl;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.ServerInfoMap;
import com.bmc.arsys.api.StatusInfo;
import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;
import com.kd.arsHelpers.caching.Form;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.AttributeInstance;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.InitialProperties;
import com.kd.kineticSurvey.beans.SurveyPage;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.PageBranchOption;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.core.v1.config.PropertyManager;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.config.LoggingManager;
import com.norlelio.ksr.models.ServiceCatalog;
import com.norlelio.ksr.models.Template;

import java.io.File;
import java.io.FileInputStream;
import java.rmi.dgc.VMID;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RemedyHandler {

	private static final Logger logger = Logger.getLogger(RemedyHandler.class);

	/**
	 * Maps a template instance ID to the last-modified Date seen when that template was last
	 * deployed; deploySurvey creates it on first use and compares against it to decide whether to
	 * redeploy. It is a plain HashMap shared by every instance.
	 */
	private static HashMap templateChangeDateTimes = null;
	private HelperContext helperContext = null; // current user's context
	/**
	 * Set true at the end of loadProperties(Properties) when it receives a non-empty set; while
	 * false, getProperties hands out a fresh empty Properties instead of loadedProperties.
	 */
	private static boolean propertiesLoaded = false;
	private static String propertiesFilePath;
	private static HelperContext defaultHelperContext = null;
	/**
	 * The Properties object last passed to loadProperties(Properties), with the passwords already
	 * decrypted when it came through loadProperties(String). getProperties returns this same
	 * object, so changes made through it, as setIsInitialStartup does, alter the loaded settings.
	 */
	private static Properties loadedProperties = null;
	private String maxCharsOnSubmit;
	private static String templateDirectory;
	private static String surveyDirectory;
	/**
	 * Per-instance time zone offset; getHelperContext copies it into the user's context on every
	 * call, so an offset set directly on that context is replaced the next time the context is
	 * fetched through this class.
	 */
	private int tzOffset;
	/**
	 * Maps a template instance ID to its first page entry, or to the String "null" as a marker;
	 * getInitalSurveyPageEntry treats any String value as a miss and queries again.
	 */
	private static Map pageCache = null;
	/**
	 * Keys begin with a template instance ID; deploySurvey removes every key that starts with the
	 * deployed template's ID.
	 */
	private static Map dynamicTextCache = null;
	/**
	 * Two-level cache: template instance ID to a Map of page instance ID to that page's question
	 * list, filled by getQuestionEntries and dropped per template by deploySurvey.
	 */
	private static Map questionCache = null;

	// Form Names
	private static String TEMPLATE_FORM = "KS_SRV_SurveyTemplate";
	private static String SURVEY_PAGE_QUESTIONS_FORM = "KS_SRV_PageQuestions";
	public static String SURVEY_QUESTIONS_FORM = "KS_SRV_SurveyQuestion";
	public static String CONFIGURATION_FORM = "KS_SRV_ConfigurationValue";
	public static String ATTRIBUTE_INSTANCE_FORM = "KS_ATT_AttributeInstance";
	
	/**
	 * Field on the survey question form that getSurveyTransientQuestions matches against the text
	 * "transient"; checkSupportForTransientFields queries it to set supportForTransientFields.
	 */
	public static String SURVEY_QUESTION_TRANSIENT_ID = "710060705";
	
	// Config form field ID's
	public static String CONFIGURATION_TYPE_ID = "8";
	public static String CONFIGURATION_VALUE_ID = "536870913";
	public static String CONFIGURATION_APPLIED_MANAGER_COUNT_ID = "700038720";
	public static String CONFIGURATION_MANAGER_LICENSED_COUNT_ID = "700038721";
	
	//Attribute Instance Form Field ID's
	static String ATTRIBUTE_PARENT_INSTANCE_ID = "710000078";
	
	static String alphaChars = "ABCD_EFG.H!IJK@LMNOP$QRST&UVWX*YZ+({?][-#%^)}=|;,><";
	/**
	 * Bound shared by pageCache and questionCache; loadProperties replaces it only with a positive
	 * value. Before adding, a cache whose size exceeds the bound evicts the first key its iterator
	 * yields, so with 200 a cache holding 201 entries drops to 200 and returns to 201 after the
	 * put.
	 */
	public static int MAX_CACHE_SIZE = 200;

	//
	// Form Field ID
	//
	public static String CATEGORY_INSTANCE_ID = "700001923";

	static String LOGOUT_ACTION = "700073100";
	static String LOGOUT_DESTINATION = "700073102";
	
	/**
	 * Field IDs on the answer forms: the customer survey an answer belongs to, its question, its
	 * own instance ID and its viewer value; getAnswerInstanceID and getAnswerValue build their
	 * qualifications from these.
	 */
	static String ANSWER_SURVEY_INSTANCE_FIELDID = "700001850";
	static String ANSWER_QUESTION_INSTANCE_FIELDID = "700001890";
	static String ANSWER_INSTANCE_FIELDID = "179";
	static String ANSWER_VIEWER_FIELDID = "700001832";

	public static String ISANONYMOUS_FIELDID = "700001486";

	/**
	 * The instance ID field; ANSWER_INSTANCE_FIELDID, CONTENTS_HTML_INSTANCE_ID and
	 * RESULTS_SURVEY_INSTANCE_ID hold the same value.
	 */
	public static String INSTANCEID_FIELDID = "179";
	public static String ATTRIBUTE1_FIELDID = "300299400";
	public static String ATTRIBUTE2_FIELDID = "300299500";
	public static String ATTRIBUTE3_FIELDID = "300299600";
	public static String ATTRIBUTE4_FIELDID = "300299700";
	public static String ATTRIBUTE5_FIELDID = "300299800";
	public static String COMPANYID_FIELDID = "400098500";
	public static String COMPANYNAME_FIELDID = "400005200";
	public static String CONTACTINFOVALUE_FIELDID = "700004000";
	public static String FIRSTNAME_FIELDID = "400007300";
	public static String IPCALLERID_FIELDID = "700001591";
	public static String LASTNAME_FIELDID = "400007500";
	public static String ORIGINATINGFORM_FIELDID = "600000300";
	public static String ORIGINATIONID_FIELDID = "600000310";
	public static String ORIGINATIONID_DISPLAY_FIELDID = "700088607";
	public static String INTEGRATIONID_FIELDID = "700001560";
	/**
	 * Holds the same ID as TEMPLATE_INSTANCEID_FIELDID. getQuestionDefaultEntries rewrites
	 * placeholders of this ID to the instance ID field when the base entry is itself a template,
	 * and replaceFieldIdsInQual reads a submission's template ID from it.
	 */
	public static String SURVEYTEMPLATE_INSTANCEID_FIELDID = "700000800";
	static String SURVEYMETHOD_FIELDID = "700001150";
	public static String ANSWERS_FIELDID = "700001265";
	public static String CUSTOMERSESSION_FIELDID = "700001398";
	public static String NEXT_CUSTSURVEY_FIELDID = "700002396";
	public static String CREATEDATE_FIELDID = "3";
	public static String SUBMITTER_FIELDID = "2";

	public static String LASTMODIFIED_DATE_FIELDID = "6";
	public static String LASTMODIFIEDBY_FIELDID = "5";

	public static String PAGEINSTANCEID_FIELDID = "700002303";
	public static String NEXTPAGEINSTANCEID_FIELDID = "700002304";
	public static String TYPE_FIELDID = "600000600";
	public static String MIDTIERSERVER_FIELDID = "700001259";
	static String SURVEYCONTEXT_FIELDID = "700002302";
	public static String CUSTOM_HEADER_CONTENT_FIELDID = "70000100";

	public static String CUSTOMER_SURVEY_STATUS_FIELDID = "7";

	public static String CUSTOMER_SUBMIT_TYPE = "700088475";
	
	//
	// Lookup value fields
	//
	public static String LOOKUP_VALUE_ID_FIELDID = "700002450";
	public static String LOOKUP_VALUE_ID_ORIG_FIELDID = "700002451";
	public static String IS_PAGE_NEW_FIELDID = "700002452";

	public static String CATEGORY_FIELDID = "600000500";
	public static String LOCALE_FIELDID = "160";
	static String TEMPLATE_INSTANCEID_FIELDID = "700000800";
	public static String TEMPLATE_NAME_FIELDID = "700001000";
	public static String APPLICATION_NAME_FIELDID = "700036000";
	public static String ALLOWANONYMOUS_FIELDID = "700002486";
	static String DEPLOYNOW_FIELDID = "700002259";
	static String DEAULT_SURVEYMETHOD_FIELDID = "700001150";
	static String CONFIRMATIONTEXT_FIELDID = "700002652";
	static String SUBMIT_BUTTONTEXT_FIELDID = "700002264";
	static String QUESTIONSHTML_TEXT_FIELDID = "700001650";
	static String ADVANCE_QUESTIONSHTML_TEXT_FIELDID = "700001690";
	static String HEADERTEXT_STYLE_FIELDID = "600000320";
	static String BACKGROUNDCOLOR_FIELDID = "700002297";
	public static String DISPLAY_REDIRECTPAGE_FIELDID = "700002301";
	public static String DISPLAY_NAME_FIELDID = "700002298";

	public static String NEXTSURVEY_INSTANCEID_FIELDID = "700002296";

	// Authentication
	public static String AUTHENTICATION_TYPE = "700003000";
	public static String AUTHENTICATION_REQUIRED = "700003001";
	public static String AUTHENTICATION_URL = "700003002";

	// Lockable fields
	public static String LOCKABLE_FIELDID = "700002455";
	public static String LOCK_EXPIRATION_FIELDID = "700002456";
	public static String LOCKABLE_BY_FIELDID = "700002458";
	public static String UNLOCKABLE_BY_FIELDID = "700002457";

	public static String SURVEYTEMPLATE_NAME_FIELDID = "700001000";
	static String SURVEYHEADERTEXT_FIELDID = "700001256";

	public static String REQUESTID_FIELDID = "1";
	public static String STATUS_FIELDID = "7";
	static String ACTIONONE_FIELDID = "600000042";
	public static String ATTACHMENTTYPE_FIELDID = "700000085";
	public static String ATTACHMENT_FILENAME_FIELDID = "700004211";
	static String ATTACHMENTFILE_FIELDID = "700000001";
	public static String ATTACHMENTFORM_FIELDID = "600000300";
	static String ATTACHMENTFORMID_FIELDID = "600000310";
	static String ATTACHMENTDESCRIPTION_FIELDID = "700000090";
	static String ATTACHMENT_ONE_FIELDID = "700000001";

	//
	// Resource Types
	//
	public static String HEADER_IMAGE_DESCRIPTOR = "Header Image";
	public static String CONFIRMATION_PAGE_DESCRIPTOR = "Confirmation Page";
	public static String ERROR_PAGE_DESCRIPTOR = "Error Page";
	public static String STYLESHEET_DESCRIPTOR = "Stylesheet";
	public static String JAVASCRIPT_DESCRIPTOR = "Javascript File";
	public static String QUESTIONSFILE_DESCRIPTOR = "Questions Template";
	static String BACKGROUNDIMAGE_DESCRIPTOR = "Background Image";

	//
	// Error Page Text
	//
	public static String REQUEST_CLOSED_MESSAGE = "Request Form Closed";
	public static String REQUEST_NOT_FOUND_MESSAGE = "Request Not Found";
	public static String REQUEST_INSTANCE_CLOSED_MESSAGE = "Submission is Closed";
	public static String SURVEY_CLOSED_MESSAGE = "Survey Template Closed";
	public static String GENERIC_ERROR_MESSAGE = "Generic Error";
	public static String SURVEY_NOT_FOUND_MESSAGE = "Survey Not Found";
	public static String SURVEY_INSTANCE_CLOSED_MESSAGE = "Survey Instance Closed";
	public static String ANONYMOUS_SURVEYS_NOT_ALLOWED_MESSAGE = "Anonymous Surveys Not Allowed";
	public static String ALLOWABLE_LENGTH_MESSAGE = "Allowable Length Exceeded";
	public static String REMEDY_ERROR_MESSAGE = "Remedy Error Message";
	public static String SURVEY_EXPIRED_MESSAGE = "Survey Expired";
	static String NO_ACCESS = "No Access";

	// Forms
	public static final String CUSTOMER_SURVEY_FORM = "KS_SRV_CustomerSurvey_base";
	/**
	 * SURVEY_TEMPLATE_FORM names the same form as TEMPLATE_FORM, and SUBMIT_TO_FORM the same form
	 * as CUSTOMER_SURVEY_FORM, so queries through either name reach one form.
	 */
	public static final String SURVEY_TEMPLATE_FORM = "KS_SRV_SurveyTemplate";
	public static final String SUBMIT_TO_FORM = "KS_SRV_CustomerSurvey_base";
	public static final String RESOURCES_FORM = "KS_ACC_Attachment";
	public static final String SURVEY_CONFIG_FORM = "KS_SRV_ConfigurationValue";
	public static final String SURVEY_USER_MESSAGES_FORM = "KS_SRV_WebUserMessage";
	public static final String EXCEPTION_FORM = "KS_ACC_Exception_Handler";

	public static final String DEFAULT_REDIRECT_TO = "/displayPage.jsp";
	public static final String DEFAULT_MESSAGE_PAGE = "/surveyMessage.jsp";

	// Default Properties
	public static String DEFAULT_USER;
	/**
	 * The connection and admin settings here are filled by loadProperties(Properties); until it
	 * has run with a non-empty set they keep their declared defaults, or null and 0.
	 */
	public static String DEFAULT_PWD;
	public static String CONFIG_ADMIN_USER;
	public static String CONFIG_ADMIN_PWD;
	public static String DEFAULT_SERVER;
	public static int DEFAULT_TCP;
	public static int DEFAULT_RPC;
	public static int API_CONNECTION_LIMIT;
	/**
	 * Read by usesImpersonatedUser as the last of its four conditions.
	 */
	public static boolean API_IMPERSONATE_USER = true;
	public static String ENCRYPT_PASSWORD = "false";
	public static String ENCRYPTION_SEED = null;
	public static String FULL_PATH_TO_CONTEXT;
	public static String MAX_CHARS_ON_SUBMIT;

	public static String APPLICATION_LOG_FILE_PATH;
	public static String LEGACY_TASK_SERVICE_LOG_FILE_PATH;
	public static String TASK_INTEGRATION_WORKER_LOG_FILE_PATH;
	public static String INSTALLATION_LOG_FILE_PATH;
	public static String CACHE_EVENT_MONITOR_LOG_FILE_PATH;
	public static String WEB_ACCESS_LOG_FILE_PATH;
	public static int MAX_LOG_SIZE;
	public static String DEFAULT_LOG_LEVEL = "DEBUG";
	public static String LOGGING_PROPERTY_FILE;

	public static int MAP_FIELDS_COUNT = 128;
	/**
	 * Milliseconds: loadProperties multiplies the CREATOR_SLEEP_DELAY property, given in seconds,
	 * by 1000, so 5 becomes 5000; a non-numeric value resets it to 0.
	 */
	public static int CREATOR_SLEEP_DELAY = 0;
	public static String WSURL= "";
	public static String POLLER_QUERY= "";

	// Editor Layer fields
	public static String EDITOR_LAYERS_SURVEY_ID_FIELDID = "700000850";
	public static String EDITOR_LAYERS_QUESTION_ID_FIELDID = "700000230";
	public static String EDITOR_LAYERS_LAYER_TYPE_FIELDID = "70000104";
	public static String EDITOR_LAYERS_LAYER_STYLE_FIELDID = "70000100";
	public static String EDITOR_LAYERS_NUMBER_STYLE_FIELDID = "70000101";
	public static String EDITOR_LAYERS_LABEL_STYLE_FIELDID = "70000102";
	public static String EDITOR_LAYERS_ANSWER_STYLE_FIELDID = "70000103";
	public static String EDITOR_LAYERS_ANSWER_ATTRIBUTES_FIELDID = "700001204";
	public static String EDITOR_LAYERS_ZINDEX_FIELDID = "700001201";
	public static String EDITOR_LAYERS_PAGEINSTANCE_FIELDID = "700002303";
	public static String EDITOR_LAYERS_EVENT_NAME_FIELDID = "700001202";
	public static String EDITOR_LAYERS_EVENT_CODE_FIELDID = "700001203";

	private static String EDITOR_LAYERS_FORM = "KS_SRV_Editor_Layers";

	// Contents HTML fields
	public static String CONTENTS_HTML_FORM = "KS_SRV_ContentsElementHTML";
	public static String CONTENTS_HTML_SURVEYINSTANCE_ID = "700000800";
	public static String CONTENTS_HTML_INSTANCE_ID = "179";
	public static String CONTENTS_HTML_PAGEINSTANCE_ID = "700002303";
	public static String CONTENTS_HTML_ELEMENT_TYPE = "700001202";
	public static String CONTENTS_HTML_ELEMENT_HTML = "700001690";
	public static String CONTENTS_HTML_SORT_ORDER = "700001211";
	public static String CONTENTS_HTML_SOURCE_FORM = "600000300";
	public static String CONTENTS_HTML_DYNAMIC_TEXT = "700001048";

	// KS_SRV_NextPage fields
	public static String NEXT_PAGE_FORM = "KS_SRV_NextPage";
	public static String NEXT_PAGE_SURVEYINSTANCE_ID = "700000800";
	public static String NEXT_PAGE_PAGEINSTANCE_ID = "700002303";
	public static String NEXT_PAGE_NEXTPAGEINSTANCE_ID = "700002304";
	public static String NEXT_PAGE_PAGETYPE_ID = "700002307";
	public static String NEXT_PAGE_PAGEHTML_ID = "700001690";
	public static String NEXT_PAGE_PAGENAME_ID = "700001203";
	public static String NEXT_PAGE_CUSSURVEY_REQUEST_ID = "700002305";
	public static String NEXT_PAGE_CUSSESSION_ID = "700001398";
	public static String NEXT_PAGE_SURVEYPARKED = "700001340";
	public static String NEXT_PAGE_STATUS_ID = "7";
	public static String NEXT_PAGE_SUCCESS_MESSAGE_ID = "700002385";
	public static String NEXT_PAGE_ERROR_MESSAGE_ID = "700002395";

	public static String SURVEY_RESULT_FORM = "KS_SRV_CustomerSurveyResults_join";
	public static String RESULTS_SURVEY_INSTANCE_ID = "179";

	public static String PAGE_STYLE_FIELD_ID = "700001053";
	public static String PAGE_PROCESS_CUSTOM_LOGIC_FIELD_ID = "700060521";

	//Single Sign On values
	public static String SSO_ADAPTER_CLASS = "";
	public static String SSO_ADAPTER_PROPERTIES = "";
	public static String USE_SSO_FOR_CONSOLES = "false";
	public static String SSO_CONSOLE_URL = "";

	public static String INITIAL_STARTUP = "";

	private static String DEFAULT_LOGGER_CATEGORY = "com.kd.kineticSurvey";
	
	/**
	 * Before setDefaults runs these hold 6.3 and the string "Unknown"; setDefaults sets apiVersion
	 * to 8.0 and serverVersion to the server's major.minor number, which usesImpersonatedUser then
	 * compares.
	 */
	private static double apiVersion = 6.3;
	private static double serverVersion = 6.3;
	private static String serverVersionString = "Unknown";
	private static boolean defaultUserIsAdmin = false;

	/**
	 * Client type given to every HelperContext this class creates, in initialize(Map),
	 * getSystemContext, setDefaults and changeUserPwd.
	 */
	public static final int DEFAULT_CLIENT_TYPE = 34; 
	/**
	 * Set to true by checkSupportForLongFields, checkSupportForTransientFields and
	 * checkSupportForUserPasswordChange when their probe queries succeed;
	 * getSurveyTransientQuestions and isForcePwdChange skip their queries while the matching flag
	 * is false.
	 */
	public static boolean supportForLongFields = false;
	public static boolean supportForTransientFields = false;
	public static boolean supportForUserPasswordChange = false;
	
	/**
	 * Starts as "LOCKED"; setDefaults switches it to "CHANGEABLE" from the server's submitter
	 * mode, after which submitResults reads and writes the result entry through the default
	 * context instead of the user's.
	 */
	public static String SUBMITTER_MODE = "LOCKED";
	private static String SURVEY_RESULT_BASE_FORM = "KS_SRV_SurveyResult";
	
	/**
	 * RPC port for answer threads; loadProperties falls back to DEFAULT_RPC when the property is
	 * missing or not a number, so it must be parsed after DEFAULT_RPC.
	 */
	public static int ANSWER_THREAD_RPC;
	
	/**
	 * Runs the no-argument constructor first so the shared caches exist before the user's context
	 * is attached.
	 */
	public RemedyHandler(HelperContext hc) throws Exception {
		this();
		setHelperContext(hc);
	}

	/**
	 * Creates each shared cache on first construction; later instances reuse them. The
	 * synchronizedMap wrappers serialize each single get, put or remove call.
	 */
	public RemedyHandler() throws Exception {
		if (pageCache == null) {
			pageCache = Collections.synchronizedMap(new HashMap(20));
		}

		if (dynamicTextCache == null) {
			dynamicTextCache = Collections.synchronizedMap(new HashMap(20));
		}
		if (questionCache == null) {
			questionCache = Collections.synchronizedMap(new HashMap(20));
		}
	}
	
	/**
	 * Writes a submission's answers into its KS_SRV_SurveyResult entry and mirrors each value into
	 * the page's cached answers. Each answersList key is "SRVQSTN_" plus a question instance ID. A
	 * non-empty answer goes into the pair of fields at 700003000 and 700004000 plus the question's
	 * field-map number, so map number 12 stores the question ID in 700003012 and the value in
	 * 700004012. Questions with no map number are left out of the result entry.
	 */
	public void submitResults(Map answersList, CustomerSurvey customerSurvey, List pageQuestions, Map cachedPageAnswers) throws Exception {
		HelperContext hContext = this.getHelperContext();	
		
		// In CHANGEABLE submitter mode the result entry is looked up and saved as the default user
		// rather than the current user.
		if (SUBMITTER_MODE.equals("CHANGEABLE")) {
			hContext = getDefaultHelperContext();
		}
		
		ArsPrecisionHelper aph = new ArsPrecisionHelper(hContext);
		// Only field 1 is fetched from an existing result entry; the other fields sent by the save
		// are set below from the survey and the answers.
		String[] includeFields = new String[] {"1"};
		StringBuffer qual = new StringBuffer("'");
		qual.append(ANSWER_SURVEY_INSTANCE_FIELDID);
		qual.append("'=\"");
		qual.append(escapeQualificationValue(customerSurvey.getCustomerSurveyInstanceID()));
		qual.append("\"");
		// When this customer survey has no result entry yet, a new SimpleEntry is filled and saved
		// in its place.
		SimpleEntry entry = aph.getFirstSimpleEntry(SURVEY_RESULT_BASE_FORM, qual.toString(), includeFields);		
		if (entry == null) {
			entry = new SimpleEntry();
		}
		
		entry.setEntryFieldValue(ANSWER_SURVEY_INSTANCE_FIELDID, customerSurvey.getCustomerSurveyInstanceID());
		entry.setEntryFieldValue(SURVEYTEMPLATE_INSTANCEID_FIELDID, customerSurvey.getSurveyTemplateInstanceID());
		entry.setEntryFieldValue(CUSTOMERSESSION_FIELDID, customerSurvey.getCustomerSessionInstanceID());
		entry.setEntryFieldValue(SUBMITTER_FIELDID, customerSurvey.getSubmitter() == null ? DEFAULT_USER : customerSurvey.getSubmitter());
		int ansInstIDBase = 700003000;
		int ansValueIDBase = 700004000;
		Iterator answItr = answersList.keySet().iterator();
		
		while (answItr.hasNext()) {
			String questID = (String) answItr.next();
			String value = (String) answersList.get(questID);
			// Drops the first eight characters, the length of "SRVQSTN_", so "SRVQSTN_Q1" becomes
			// "Q1"; the key must carry that prefix, and a key shorter than eight characters makes
			// substring throw.
			questID = questID.substring("SRVQSTN_".length());
			
			if (value != null && value.length() > 0) {
				// Zero from getFieldMapID means the question is not in pageQuestions or has a
				// blank map number, and nothing is written to the result entry for it.
				int fieldMapID = getFieldMapID(pageQuestions, questID);
				
				if (fieldMapID != 0) {
					entry.setEntryFieldValue(Integer.toString(ansInstIDBase + fieldMapID), questID);
					// Values of up to 255 characters are stored whole; a longer value is cut to
					// its first 254 characters, so a 300-character answer keeps 254.
					entry.setEntryFieldValue(Integer.toString(ansValueIDBase + fieldMapID), value.substring(0, value.length() > 255 ? 254 : value.length()));
				}
			}
			
			// Runs for empty and null values too, so clearing an answer also clears field
			// 700002832 of the cached answer entry for that question.
			SimpleEntry cacheEntry = (SimpleEntry) cachedPageAnswers.get(questID);
			if (cacheEntry != null) {
				cacheEntry.setEntryFieldValue("700002832", value);
			}
		}
		
		ArsHelper baseHelper = new ArsHelper(hContext, SURVEY_RESULT_BASE_FORM);
		entry.setFormName(SURVEY_RESULT_BASE_FORM);
		// Field 2 is taken out of the entry's items just before the save, so the save carries no
		// submitter value.
		entry.getEntryItems().remove(SUBMITTER_FIELDID);
		baseHelper.doSetSimpleEntry(entry);
	}

	/**
	 * Doubles the double quotes in a value placed inside a quoted string of a
	 * qualification, so the value is read as a single string literal.
	 */
	private static String escapeQualificationValue(String value) {
		// For example a"b becomes a""b. A null value passes through, and string concatenation in
		// the callers then writes the four characters null into the qualification.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * Scans pageQuestions in order and stops at the first entry whose instance ID equals
	 * questionID. That entry's field 700001123 is parsed as the map number; a blank value or no
	 * matching entry gives 0, and text that is not a number makes Integer.valueOf throw to the
	 * caller.
	 */
	private int getFieldMapID(List pageQuestions, String questionID) {
		int mapNumber = 0;

		Iterator questItr = pageQuestions.iterator();
		while (questItr.hasNext()) {
			SimpleEntry entry = (SimpleEntry) questItr.next();
			String instanceID = (String) entry.getEntryFieldValue(INSTANCEID_FIELDID);
			if (questionID.equals(instanceID)) {
				String intStr = (String) entry.getEntryFieldValue("700001123");
				if (intStr.length() != 0) {
					mapNumber = Integer.valueOf(intStr);
				}
				break;
			}
		}
		return mapNumber;
	}

	/**
	 * Succeeds only when the qualification matches exactly one template; none and several matches
	 * both raise SURVEY_NOT_FOUND_MESSAGE, which callers such as getRedirectDestination catch.
	 */
	public SimpleEntry getSurveyTemplate(String templateQualification) throws Exception {
		SimpleEntry surveyTemplate = null;
		ArsHelper templateHelper = new ArsHelper(getHelperContext(), TEMPLATE_FORM);
		List templateList = templateHelper.doGetSimpleEntryList(templateQualification);
		if (templateList != null && templateList.size() == 1) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + templateQualification + "] on form [" + TEMPLATE_FORM
						+ "] resulted in [" + templateList.size() + "] entries.");
			}
			surveyTemplate = (SimpleEntry) templateList.get(0);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + templateQualification + "] on form [" + TEMPLATE_FORM
						+ "] resulted in zero entries.");
			}
			throw new Exception(SURVEY_NOT_FOUND_MESSAGE);
		}
		return surveyTemplate;
	}
	
	public List<AttributeInstance> getSurveyTemplateAttInstanceBeans(String templateId) throws Exception {
		return getSurveyTemplateAttInstanceBeans(getSurveyTemplateAttributeInstances(templateId));
	}
	
	/**
	 * Wraps each entry in an AttributeInstance in array order; a zero-length array gives an empty
	 * list.
	 */
	public List<AttributeInstance> getSurveyTemplateAttInstanceBeans(SimpleEntry[] attEntries) throws Exception {
		List<AttributeInstance> attInstances = new ArrayList<AttributeInstance>();
		
		if (attEntries.length > 0) {
			for (int i = 0; i < attEntries.length; i++) {
				attInstances.add(new AttributeInstance(attEntries[i]));
			}
		}
		
		return attInstances;
	}
	
	/**
	 * Reads the attribute instances whose parent ID is the template, asking ArsPrecisionHelper for
	 * thirteen listed fields. Only an ARException from that call triggers the fallback, which
	 * fetches whole entries through ArsHelper; any other exception goes to the caller. With no
	 * matches the result stays a zero-length array rather than null.
	 */
	public SimpleEntry[] getSurveyTemplateAttributeInstances(String templateId) throws Exception {
		SimpleEntry[] attributeInstances = new SimpleEntry[0];
		String qual = "'" + ATTRIBUTE_PARENT_INSTANCE_ID + "'=\"" + escapeQualificationValue(templateId) + "\"";
		
		try {
			ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
			String[] includeFields = new String[] {"1", "2", "3", "6", "7", "179", "710000069", "710000012", "710000078", "490000700", "710000001", "710000073", "710000040"};
			
			attributeInstances = helper.getSimpleEntryList(ATTRIBUTE_INSTANCE_FORM, qual, includeFields);
		} catch (ARException e) {
			logger.warn("There was a problem retrieving template attribute instances using ArsPrecisionHelper, retrying with ArsHelper.", e);
			
			// The fallback returns entries with every field, not only the thirteen listed; a null
			// or empty list leaves the zero-length array in place.
			ArsHelper helper = new ArsHelper(getHelperContext(), ATTRIBUTE_INSTANCE_FORM);
			List attributeList = helper.doGetSimpleEntryList(qual);
			
			if (attributeList != null && attributeList.size() > 0) {
				attributeInstances = (SimpleEntry[]) attributeList.toArray(new SimpleEntry[] {});
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("RemedyHandler: qual [" + qual + "] on form [" + ATTRIBUTE_INSTANCE_FORM
					+ "] resulted in [" + attributeInstances.length + "] entries.");
		}
		
		return attributeInstances;
	}

	/**
	 * Verify that the current user has VIEW access to the specified template
	 * 
	 * @param user
	 *            The user's context information
	 * @param templateInstanceID
	 *            The ID of the template
	 */
	public void checkAccessToTemplate(UserContext user, String templateInstanceID) throws Exception {
		// The lookup runs with the user's own context and asks only for field 1. A template this
		// context cannot return, a missing template and a server error all end in the same
		// NO_ACCESS exception, with the cause logged at warn level.
		SimpleEntry surveyTemplate = null;
		String[] fields = { REQUESTID_FIELDID };
		ArsPrecisionHelper templateHelper = new ArsPrecisionHelper(user.getArContext());

		try {
			surveyTemplate = templateHelper.getFirstSimpleEntry(TEMPLATE_FORM, "'179'=\"" + escapeQualificationValue(templateInstanceID)
					+ "\"", fields);

			if (surveyTemplate == null) {
				throw new Exception();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: instance id [" + templateInstanceID + "] on form [" + TEMPLATE_FORM
						+ "] successfully retrieved a result. Access is verified");
			}
		} catch (Exception e) {
			logger.warn("User " + user.getUserName() + " has no access to template: " + templateInstanceID, e);
			throw new Exception(NO_ACCESS);
		}
	}

	/**
	 * Same exactly-one rule as getSurveyTemplate, applied to the contents HTML form.
	 */
	public SimpleEntry getSurveyPage(String pageQualification) throws Exception {
		SimpleEntry surveyPage = null;
		ArsHelper pageHelper = new ArsHelper(getHelperContext(), CONTENTS_HTML_FORM);
		List pageList = pageHelper.doGetSimpleEntryList(pageQualification);
		if (pageList != null && pageList.size() == 1) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + pageQualification + "] on form [" + CONTENTS_HTML_FORM
						+ "] resulted in [" + pageList.size() + "] entries.");
			}
			surveyPage = (SimpleEntry) pageList.get(0);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + pageQualification + "] on form [" + CONTENTS_HTML_FORM
						+ "] resulted in zero entries.");
			}
			throw new Exception(SURVEY_NOT_FOUND_MESSAGE);
		}
		return surveyPage;
	}

	public String getTemplateDirectory() {
		return templateDirectory;
	}

	public static String getSurveyDirectory() {
		return surveyDirectory;
	}

	/**
	 * Holds each thread's own default context, filled by getDefaultHelperContext, so threads do
	 * not share one context object; cleanup logs out and clears the calling thread's context.
	 */
	private static ThreadLocal<HelperContext> defaultHelperContextThreadLocal = new ThreadLocal<HelperContext>();

	/**
	 * Runs setDefaults on first use, when the static default context is still null. An ARException
	 * from it is rethrown; any other exception is only logged at debug level.
	 */
	public static HelperContext getDefaultHelperContext() throws ARException {
		if (defaultHelperContext == null) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler: defaultHelperContext was null.  Trying to set it up.");
				}
				setDefaults();
			} catch (ARException ae) {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler: failed in setDefaults: " + ae);
				}
				throw ae;
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler: failed in setDefaults: " + e);
				}
			}
		}
		
		// The copy is made once per thread and reused on later calls, so settings made on it, such
		// as the offset from getDefaultHelperContext(int), persist for that thread until cleanup.
		if (defaultHelperContextThreadLocal.get() == null) {
			defaultHelperContextThreadLocal.set(defaultHelperContext.getCopy());
		}
		
		return defaultHelperContextThreadLocal.get();
	}

	/**
	 * Meant for the end of a thread's work: logs out the thread's context and removes it, so the
	 * next getDefaultHelperContext call on this thread makes a fresh copy. On a thread that called
	 * setDefaultHelperContext, the stored context is the shared default itself rather than a copy.
	 */
	public static void cleanup() {
		HelperContext context = defaultHelperContextThreadLocal.get();
		
		if (context != null) {
			context.getContext().logout();
			defaultHelperContextThreadLocal.remove();
		}
	}
	
	/**
	 * Changes the offset on the thread's own context, which later calls on the same thread keep
	 * using.
	 */
	public static HelperContext getDefaultHelperContext(int tzOffset) throws ARException {
		HelperContext hc = getDefaultHelperContext();
		hc.setTimezoneOffset(tzOffset);
		return hc;
	}

	public static boolean isPropertiesLoaded() {
		return propertiesLoaded;
	}

	public static String getPropertiesFilePath() {
		return propertiesFilePath;
	}

	public String getMaxCharsOnSubmit() {
		return maxCharsOnSubmit;
	}

	/**
	 * Returns null when no context has been set; otherwise copies tzOffset into it first, so every
	 * helper built from this getter sees the instance's offset.
	 */
	public HelperContext getHelperContext() throws ARException {
		if (helperContext != null) {
			helperContext.setTimezoneOffset(getTimezoneOffset());
		}
		return helperContext;
	}

	public void setTemplateDirectory(String templateDirectory) {
		RemedyHandler.templateDirectory = templateDirectory;
	}

	private static void setSurveyDirectory(String surveyDirectory) {
		RemedyHandler.surveyDirectory = surveyDirectory;
	}

	/**
	 * Stores the given context as the process-wide default and also as the calling thread's
	 * context, without making a copy.
	 */
	public static void setDefaultHelperContext(HelperContext defaultHelperContext) {
		RemedyHandler.defaultHelperContext = defaultHelperContext;
		defaultHelperContextThreadLocal.set(defaultHelperContext);
	}

	public static void setPropertiesLoaded(boolean propertiesLoaded) {
		RemedyHandler.propertiesLoaded = propertiesLoaded;
	}

	public static void setPropertiesFilePath(String propertiesFilePath) {
		RemedyHandler.propertiesFilePath = propertiesFilePath;
	}

	public void setMaxCharsOnSubmit(String maxCharsOnSubmit) {
		this.maxCharsOnSubmit = maxCharsOnSubmit;
	}

	public void setHelperContext(HelperContext helperContext) {
		this.helperContext = helperContext;
	}

	public static boolean isDefaultUserAdmin() {
		return defaultUserIsAdmin;
	}

	/**
	 * True only when all four hold: apiVersion is at least 7.0, which holds once setDefaults sets
	 * 8.0 since it starts at 6.3; serverVersion is not negative; the default user is an admin; and
	 * API_IMPERSONATE_USER is set.
	 */
	public static boolean usesImpersonatedUser() {
		boolean retVal = false;
		if (getApiVersion() >= 7.0 && getServerVersionNbr() >= 0.0
				&& isDefaultUserAdmin() && API_IMPERSONATE_USER) {
				retVal = true;
		}
		return retVal;
	}
	
	public static double getApiVersion() {
		return apiVersion;
	}

	public static double getServerVersionNbr() {
		return serverVersion;
	}

	public static String getServerVersionString() {
		return serverVersionString;
	}

	/**
	 * Reads the submission form by a caller-built qualification and requires exactly one match, as
	 * getSurveyTemplate does.
	 */
	public SimpleEntry getTargetedSurvey(String surveyQualification) throws Exception {
		Call call = Profiler.start("Retrieve Submission");
		ArsHelper templateHelper = new ArsHelper(getHelperContext(), SUBMIT_TO_FORM);
		List surveyList = templateHelper.doGetSimpleEntryList(surveyQualification);
		if (surveyList != null && surveyList.size() == 1) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + surveyQualification + "] on form [" + SUBMIT_TO_FORM
						+ "] resulted in [" + surveyList.size() + "] entries.");
			}
			SimpleEntry targetedSurvey = (SimpleEntry) surveyList.get(0);
			call.stop();
			return targetedSurvey;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + surveyQualification + "] on form [" + SUBMIT_TO_FORM
						+ "] resulted in zero entries.");
			}
			throw new Exception(SURVEY_NOT_FOUND_MESSAGE);
		}
	}
	
	/**
	 * Qualifies on the field named CustomerSurveyInstanceId rather than on a field ID. When
	 * several entries match, the first is returned; none throws an exception whose message
	 * includes the qualification.
	 */
	public SimpleEntry getCustomerSurveyEntry(String customerSurveyInstanceId) throws Exception {
		Call call = Profiler.start("Retrieve Submission");
		ArsHelper helper = new ArsHelper(getHelperContext(), "KS_SRV_CustomerSurvey");
		String qualification = "'CustomerSurveyInstanceId'=\"" + escapeQualificationValue(customerSurveyInstanceId) + "\"";
		List<SimpleEntry> customerSurveys = helper.doGetSimpleEntryList(qualification);
		SimpleEntry customerSurvey = null;
		if(customerSurveys == null || customerSurveys.size() == 0) {
			throw new Exception("Unable to locate KS_SRV_CustomerSurvey record using the qualification: " + qualification);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + "KS_SRV_CustomerSurvey"
						+ "] resulted in [" + customerSurveys.size() + "] results.");
			}

			customerSurvey = customerSurveys.get(0);
			
			call.stop();
			return customerSurvey;
		}
	}

	/**
	 * Returns the KS_SRV_CustomerSurvey_base instance ID for a given request ID
	 * @param entryId
	 * @return
	 * @throws Exception
	 */
	public String getCustSurveyInstanceId(String entryId) throws Exception {
		// Reads field 179 of the entry with the given request ID and throws when none exists;
		// getSurveyInstanceID does the same lookup but returns null instead.
		ArsPrecisionHelper aph = new ArsPrecisionHelper(getHelperContext());
		String[] field = new String[] { "179" };

		String qual = "'1'=\"" + escapeQualificationValue(entryId) + "\"";
		SimpleEntry entry = aph.getFirstSimpleEntry(CUSTOMER_SURVEY_FORM, qual, field);
		if (entry == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: request id [" + entryId + "] on form [" + CUSTOMER_SURVEY_FORM
						+ "] retrieved no result.");
			}
			throw new Exception("Entry Not Found Getting CSRV on submit");
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: request id [" + entryId + "] on form [" + CUSTOMER_SURVEY_FORM
						+ "] successfully retrieved a result.");
			}
		}
		return (String) entry.getEntryFieldValue(INSTANCEID_FIELDID);
	}

	/**
	 * Retrieves the active entries in the survey user messages form
	 * 
	 * @return active entries for the survey user messages form
	 * @throws Exception
	 *             if messages could not be retrieved
	 */
	public static List loadMessages() throws Exception {
		// Runs as the default user, so the messages load without a per-user context; the result
		// may be null or empty when nothing is Active.
		ArsHelper messageHelper = new ArsHelper(getDefaultHelperContext(), SURVEY_USER_MESSAGES_FORM);
		String errorPageQualification = "'" + STATUS_FIELDID + "'=\"Active\"";
		List errorPagesList = messageHelper.doGetSimpleEntryList(errorPageQualification);
		if (logger.isDebugEnabled()) {
			if (errorPagesList != null && errorPagesList.size() > 0) {
				logger.debug("RemedyHandler: qual [" + errorPageQualification + "] on form [" + SURVEY_USER_MESSAGES_FORM
						+ "] resulted in [" + errorPagesList.size() + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + errorPageQualification + "] on form [" + SURVEY_USER_MESSAGES_FORM
						+ "] resulted in zero results.");
			}
		}
		return errorPagesList;
	}

	public List loadResources(String surveyInstanceID) throws Exception {
		Call call = Profiler.start("Load Resources");
		// Matches attachments whose owning-form field names the template form and whose owning-ID
		// field holds the template instance ID; these are the files deploySurvey writes to disk.
		String qual = "'" + ATTACHMENTFORMID_FIELDID + "'=\"" + escapeQualificationValue(surveyInstanceID) + "\" AND '" + ATTACHMENTFORM_FIELDID
				+ "'=\"" + SURVEY_TEMPLATE_FORM + "\"";
		ArsHelper templateHelper = new ArsHelper(getHelperContext(), RESOURCES_FORM);
		List tempList = templateHelper.doGetSimpleEntryList(qual);
		if (logger.isDebugEnabled()) {
			if (tempList != null && tempList.size() > 0) {
				logger.debug("RemedyHandler: qual [" + qual + "] on form [" + RESOURCES_FORM + "] resulted in ["
						+ tempList.size() + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qual + "] on form [" + RESOURCES_FORM
						+ "] resulted in zero results.");
			}
		}
		call.stop();
		return tempList;
	}

	/**
	 * Decides whether a template's resources must be written to disk again and, if so, writes them
	 * and drops the template's cached data. A deploy-now request always deploys. Otherwise the
	 * template's last-modified date is read, by request ID when one is given or else by instance
	 * ID, and compared with the date recorded at the last deployment: a template seen for the
	 * first time deploys, and a known one deploys only when its date is strictly newer.
	 */
	public void deploySurvey(String surveyTemplateID, String surveyTemplateRequestID, List resources,
			boolean isDoingDeployNow) throws Exception {

		Call call = Profiler.start("Deploy Template");
		// determine if templates were modified since last deployed
		if (templateChangeDateTimes == null) {
			templateChangeDateTimes = new HashMap();
		}

		boolean doDeployment = false;
		if (isDoingDeployNow) {
			if (logger.isDebugEnabled()) {
				logger.debug("Doing immediate deployment for template: " + surveyTemplateID);
			}
			doDeployment = true;
		} else {
			ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
			// A fixed offset of 0 for this read keeps the returned date text in one zone on every
			// call, so successive dates for a template compare consistently.
			helper.setTimezoneOffset(0);

			Date chgDateTime = null;
			if (surveyTemplateRequestID != null) {
				String modifiedDate = helper.getSimpleFieldValue(SURVEY_TEMPLATE_FORM, "'1'=\""
						+ escapeQualificationValue(surveyTemplateRequestID) + "\"", LASTMODIFIED_DATE_FIELDID);
				if (modifiedDate != null) {
					// The text must be month/day/year followed by 24-hour time; text in another
					// shape makes parse throw a ParseException out of the method. When the lookup
					// returns null the date stays null.
					DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					chgDateTime = serverDateFormat.parse(modifiedDate);
				}
			} else {
				String qual = "'" + INSTANCEID_FIELDID + "'=\"" + escapeQualificationValue(surveyTemplateID) + "\"";
				String[] fieldID = new String[] { LASTMODIFIED_DATE_FIELDID };
				SimpleEntry[] templateResult = helper.getSimpleEntryList(SURVEY_TEMPLATE_FORM, qual, fieldID);
				if (templateResult != null && templateResult.length > 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("RRemedyHandler: qual [" + qual + "] on form [" + SURVEY_TEMPLATE_FORM
								+ "] resulted in [" + templateResult.length + "] results.");
					}
					SimpleEntry se = templateResult[0];
					if (se != null) {
						DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
						chgDateTime = serverDateFormat.parse((String) se
								.getEntryFieldValue(LASTMODIFIED_DATE_FIELDID));
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("RemedyHandler: qual [" + qual + "] on form [" + SURVEY_TEMPLATE_FORM
								+ "] resulted in zero results.");
					}
				}
			}

			// The first call for a template records its date, even a null one, and deploys
			// regardless of the date.
			if (!templateChangeDateTimes.containsKey(surveyTemplateID)) {
				templateChangeDateTimes.put(surveyTemplateID, chgDateTime);
				doDeployment = true;
				if (logger.isDebugEnabled()) {
					logger.debug("Forced first time deployment for template: " + surveyTemplateID);
				}
			} else {
				Date savedChgDate = (Date) templateChangeDateTimes.get(surveyTemplateID);
				// An equal date does not redeploy; only a strictly later modification replaces the
				// recorded date and triggers deployment.
				if (savedChgDate.before(chgDateTime)) {
					templateChangeDateTimes.put(surveyTemplateID, chgDateTime);
					doDeployment = true;
					if (logger.isDebugEnabled()) {
						logger.debug("Change detected for template: " + surveyTemplateID + ", deployment triggered.");
					}
				}
			}
		}

		if (doDeployment) {
			if (resources != null && !resources.isEmpty()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Deploying attachments to web server for template: " + surveyTemplateID);
				}

				// Each template gets its own directory, named by its instance ID, under the
				// surveys directory; mkdir creates only that last level, so the surveys directory
				// must already exist or the RuntimeException below is thrown.
				String fullPath = SurveyUtilities.getSurveysDirectory() + File.separator + surveyTemplateID;
				File resourceDirectory = new File(fullPath);
				if (!resourceDirectory.exists()) {
					if (!resourceDirectory.mkdir()) {
						throw new RuntimeException("Failed to create Deploy Dir [" + fullPath
								+ "], check permission levels of directory structures");
					}
				}

				Iterator iterator = resources.iterator();
				while (iterator.hasNext()) {
					SimpleEntry resourceEntry = (SimpleEntry) iterator.next();

					String filename = (String) resourceEntry.getEntryFieldValue(ATTACHMENT_FILENAME_FIELDID);
					// One trailing newline stored with the file name is removed so it does not
					// become part of the file name on disk.
					if (filename.endsWith("\n")) {
						filename = filename.substring(0, filename.length() - 1);
					}

					String attachmentName = resourceDirectory.getPath() + File.separator + filename;

					int fieldId = Integer.parseInt(ATTACHMENTFILE_FIELDID);
					// Writes the attachment field content of each resource entry to that path
					// through the user's AR context.
					getHelperContext().getContext().getEntryBlob(RESOURCES_FORM, resourceEntry.getEntryId(), fieldId,
							attachmentName);
				}

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("There were no attachments to deploy for template: " + surveyTemplateID);
				}
			}

			// clear relevant caches of data
			pageCache.remove(surveyTemplateID);
			// Cache clearing follows: the first page entry, then the template's per-page question
			// map, which is emptied and then removed, then every dynamic text entry whose key
			// begins with the template ID.
			Map pageMap = (Map) questionCache.get(surveyTemplateID);
			if (pageMap != null) {
				Iterator pageKItr = pageMap.keySet().iterator();
				// Any exception while removing keys in this loop falls back to clear(), so the
				// per-page map ends empty either way.
				try {
					while (pageKItr.hasNext()) {
						pageMap.remove(pageKItr.next());
					}
				} catch (Exception e) {
					logger.debug("Exception clearing the pageMap cache: " + e);
					pageMap.clear();
				}
			}
			questionCache.remove(surveyTemplateID);
			
			// clear all dynamic text for this template
			Object[] allKeys = dynamicTextCache.keySet().toArray();
			// The keys were copied to an array first so entries can be removed while looping.
			// Matching is by prefix, so deploying template ABC also clears keys that start with
			// ABCD.
			String tempKey = "";
			int kp = 0;
			for (kp = 0; kp < allKeys.length; kp++) {
				tempKey = (String) allKeys[kp];
				if (tempKey.startsWith(surveyTemplateID)) {
					if (dynamicTextCache.containsKey(tempKey)) {
						dynamicTextCache.remove(tempKey);
					}
				}
			}

		}

		call.stop();
	}

	/**
	 * Returns the text form of a new java.rmi.dgc.VMID as a generated identifier.
	 */
	public String retrieveNewGUID() throws Exception {
		VMID idGen = new VMID();
		return idGen.toString();
	}

	/**
	 * Saves the customer survey base entry. An entry that already has a non-blank ID is saved as
	 * the default user, while a new entry is created with the current user's context; the returned
	 * value is the entry ID reported by doSetSimpleEntry.
	 */
	public String submitSurveyBase(SimpleEntry customerSurveyBaseEntry) throws Exception {
		Call call = Profiler.start("Save Submission");
		String submitToForm = CUSTOMER_SURVEY_FORM;
		
		HelperContext helperContext = null;
		
		if (customerSurveyBaseEntry.getEntryId() != null && customerSurveyBaseEntry.getEntryId().trim().length() > 0) {
			helperContext = getDefaultHelperContext();
		} else {
			helperContext = getHelperContext();
		}
		
		ArsHelper baseHelper = new ArsHelper(helperContext, submitToForm);
		
		//
		//	Tell the ARSHelper to use ISO 8601 formatted dates.
		//
		baseHelper.setSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// The pattern set just above quotes Z, so dates are written with a literal Z character
		// rather than a numeric zone offset.
		customerSurveyBaseEntry.setFormName(submitToForm);
		if (logger.isDebugEnabled()) {
			logger.debug("User " + helperContext.getUserName() + " submitting base submission " + customerSurveyBaseEntry.getEntryId());
		}
		
		String entryID = baseHelper.doSetSimpleEntry(customerSurveyBaseEntry, true);
		call.stop();
		return entryID;
	}

	/**
	 * The caller supplies a helper already bound to the answer form; the entry ID reported by the
	 * save is returned.
	 */
	public String submitAnswers(ArsHelper baseHelper, SimpleEntry answerEntry) throws Exception {
		String entryID = baseHelper.doSetSimpleEntry(answerEntry, true);
		return entryID;
	}

	/**
	 * Updates fields of an existing base entry: the entry is built from just the request ID and
	 * the given field ID to value pairs, and every map value must be a String.
	 */
	public void runPostAnswerSubmit(HelperContext helperContext, String customerSurveyRequestID, HashMap fieldMap)
			throws Exception {
		ArsHelper submitHelper = new ArsHelper(helperContext, CUSTOMER_SURVEY_FORM);
		SimpleEntry baseEntry = new SimpleEntry(CUSTOMER_SURVEY_FORM, customerSurveyRequestID);
		Iterator it = fieldMap.keySet().iterator();
		while (it.hasNext()) {
			String fieldId = (String) it.next();
			baseEntry.setEntryFieldValue(fieldId, (String) fieldMap.get(fieldId));
		}
		if (logger.isTraceEnabled()) {
			logger.trace("RemedyHandler#runPostAnswerSubmit: writing base attributes as userName: " + helperContext.getUserName());
		}
		submitHelper.doSetSimpleEntry(baseEntry);
	}
	
	/** A request's parameter map holds String[] values; other callers' maps hold Strings. */
	private static String firstValue(Object value) {
		// Only the first element of an array is used; an empty array throws
		// ArrayIndexOutOfBoundsException, and a value of any other type throws ClassCastException.
		return value instanceof String[] ? ((String[]) value)[0] : (String) value;
	}

	/**
	 * Builds and logs in a per-user context. User and password come from the request together,
	 * only when a user parameter is present; the server can be overridden on its own, and the TCP
	 * and RPC ports come from the defaults in every case.
	 */
	public void initialize(Map parameterMap) throws Exception {

		String usr = DEFAULT_USER;
		String pwd = DEFAULT_PWD;
		String server = DEFAULT_SERVER;
		int tcp = DEFAULT_TCP;
		int rpc = DEFAULT_RPC;

		// if the request contains a user
		if (parameterMap.get(ParameterHandler.USER_PARAM) != null) {
			if(logger.isTraceEnabled()) {
				logger.debug("Creating helper context with username and password from parameter map.");
			}
			
			usr = firstValue(parameterMap.get(ParameterHandler.USER_PARAM));
			// When a user is given but no password parameter, firstValue receives null and the
			// password is null.
			pwd = firstValue(parameterMap.get(ParameterHandler.PWD_PARAM));
		}
		else if(logger.isTraceEnabled()) {
			logger.trace("Creating helper context with default username and default password");
		}

		// if the request has a server, use it
		if (parameterMap.get(ParameterHandler.SERVER_PARAM) != null) {
			server = firstValue(parameterMap.get(ParameterHandler.SERVER_PARAM));
		}

		try {
			HelperContext helperContext = new HelperContext(usr, pwd, server, tcp, rpc);
			helperContext.setClientType(DEFAULT_CLIENT_TYPE);
			// The context is attached before login, so after a failed login this instance still
			// holds the context that did not log in; the ARException is wrapped with the message
			// LOGIN FAILED and kept as the cause.
			setHelperContext(helperContext);
			setSurveyDirectory(SurveyUtilities.getSurveysDirectory());
			getHelperContext().login();
		} catch (ARException e) {
			throw new Exception("LOGIN FAILED", e);
		}
	}

	public void initialize() throws Exception {
		// Logs in the calling thread's default context, first creating the shared default through
		// setDefaults if needed.
		getDefaultHelperContext().login();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Initializing Remedy Connection.  \n Logging in to" + DEFAULT_SERVER + " Port: " + DEFAULT_TCP
					+ " RPC: " + DEFAULT_RPC + "\n Survey Web User: " + DEFAULT_USER + "\n Server Version: "
					+ serverVersion + "\n API Version: " + apiVersion);
		}
	}

	/**
	 * Creates a new, not yet logged-in context for the default user on each call; it is neither
	 * the shared default nor cached.
	 */
	public static HelperContext getSystemContext() throws ARException {
		return new HelperContext(DEFAULT_USER, DEFAULT_PWD, DEFAULT_SERVER, DEFAULT_TCP, DEFAULT_RPC, 
													DEFAULT_CLIENT_TYPE);
	}

	@SuppressWarnings("unchecked")
	protected static void setDefaults() throws ARException, Exception {
		// Order matters: the default user is logged in and published as the default before the
		// admin check and server queries, because those fetch the context through
		// getDefaultHelperContext, which would call setDefaults again while the default is still
		// null.
		HelperContext dfHelperContext = new HelperContext(DEFAULT_USER, DEFAULT_PWD, DEFAULT_SERVER, DEFAULT_TCP,
																											DEFAULT_RPC, DEFAULT_CLIENT_TYPE);
		dfHelperContext.login();

		setDefaultHelperContext(dfHelperContext);
		defaultUserIsAdmin = SurveyUtilities.isAdminUser(getDefaultHelperContext());
		// The API version is fixed at 8.0 rather than read from the server.
		apiVersion = 8.0;

		serverVersionString = getDefaultHelperContext().getContext().getServerVersion();
		// Joins major and minor as text and parses the result, so major 9 with minor 1 gives 9.1.
		serverVersion = Double.parseDouble(getDefaultHelperContext().getContext().getServerVersionMajor() + "." +
				getDefaultHelperContext().getContext().getServerVersionMinor());
		// 33 is the server's submitter mode setting
		int[] serverConstants = new int[]{33};
		ServerInfoMap serverInfoMap = getDefaultHelperContext().getContext().getServerInfo(serverConstants);
		// The info value is read as text and parsed by Integer.valueOf below, so a non-numeric
		// value throws NumberFormatException out of setDefaults.
		String submitterMode = (String) ((Value) serverInfoMap.get(33)).getValue().toString();
		
		// 2 means the submitter is changeable
		if (2 == (Integer.valueOf(submitterMode))) {
			// Any other mode value leaves SUBMITTER_MODE unchanged, which is LOCKED unless set
			// earlier.
			SUBMITTER_MODE = "CHANGEABLE";
		}
	}

	public static void loadProperties(Properties properties) throws Exception {
		// The context path and the six log file paths are set on every call, even for null or
		// empty properties; everything after the size check is skipped in that case and
		// propertiesLoaded stays as it was.
		FULL_PATH_TO_CONTEXT = SurveyUtilities.CONTEXT_BASE_PATH;

		APPLICATION_LOG_FILE_PATH = SurveyUtilities.getLogsDirectory() + File.separator + "application.log";
		LEGACY_TASK_SERVICE_LOG_FILE_PATH = SurveyUtilities.getLogsDirectory() + File.separator + "legacy-task-service.log";
		TASK_INTEGRATION_WORKER_LOG_FILE_PATH = SurveyUtilities.getLogsDirectory() + File.separator + "task-integration-worker.log";
		INSTALLATION_LOG_FILE_PATH = SurveyUtilities.getLogsDirectory() + File.separator + "installation.log";
		CACHE_EVENT_MONITOR_LOG_FILE_PATH = SurveyUtilities.getLogsDirectory() + File.separator + "cache-event-monitor.log";
		WEB_ACCESS_LOG_FILE_PATH = SurveyUtilities.getLogsDirectory() + File.separator + "web-access.log";
		
		if (properties != null && properties.size() > 0) {
			// A missing DEFAULT_LOG_LEVEL key sets the level to null, replacing the DEBUG default.
			DEFAULT_LOG_LEVEL = properties.getProperty("DEFAULT_LOG_LEVEL");
			try {
				// Integer.parseInt throws NumberFormatException for a missing key as well as for
				// bad text, so each numeric setting below falls back the same way in both cases;
				// here the fallback is 1024 * 1024 = 1048576.
				MAX_LOG_SIZE = Integer.parseInt(properties.getProperty("MAX_LOG_SIZE"));
			} catch (NumberFormatException e) {
				MAX_LOG_SIZE = 1024 * 1024;
			}
			
			//Only if the key is in the properties, get logging property file
			if (properties.containsKey("LOGGING_PROPERTY_FILE")) {
				// The logging property file is replaced only when the key exists, so a reload
				// without it keeps the previous value.
				LOGGING_PROPERTY_FILE = properties.getProperty("LOGGING_PROPERTY_FILE");
			}
			
			//Only if the key is in the properties, set flag
			if (properties.containsKey("INITIAL_STARTUP")) {
				// Presence of the key alone decides: INITIAL_STARTUP=false still sets the static
				// field to "true". isInitialStartup, by contrast, reads the property's value.
				INITIAL_STARTUP = "true";
			} else {
				INITIAL_STARTUP = "false";				
			}

			ENCRYPT_PASSWORD = properties.getProperty("ENCRYPT_PASSWORD");
			ENCRYPTION_SEED = properties.getProperty("ENCRYPTION_SEED");
			CONFIG_ADMIN_USER = properties.getProperty("CONFIG_ADMIN_USER");			
			// A missing or empty admin user name defaults to admin.
			if (CONFIG_ADMIN_USER == null || CONFIG_ADMIN_USER.length() == 0) {
				CONFIG_ADMIN_USER = "admin";
			}			
			CONFIG_ADMIN_PWD = properties.getProperty("CONFIG_ADMIN_PWD");

			DEFAULT_PWD = properties.getProperty("DEFAULT_PWD");
			DEFAULT_SERVER = properties.getProperty("DEFAULT_SERVER");
			DEFAULT_USER = properties.getProperty("DEFAULT_USER");

			MAX_CHARS_ON_SUBMIT = properties.getProperty("MAX_CHARS_ON_SUBMIT");
			
			// Get Single Sign On properties
			SSO_ADAPTER_CLASS = properties.getProperty("SSO_ADAPTER_CLASS");
			SSO_ADAPTER_PROPERTIES = properties.getProperty("SSO_ADAPTER_PROPERTIES");
			USE_SSO_FOR_CONSOLES = properties.getProperty("USE_SSO_FOR_CONSOLES");
			SSO_CONSOLE_URL = properties.getProperty("SSO_CONSOLE_URL");

			try {
				DEFAULT_TCP = Integer.parseInt(properties.getProperty("DEFAULT_TCP"));
			} catch (NumberFormatException e) {
				DEFAULT_TCP = 0;
			}

			try {
				DEFAULT_RPC = Integer.parseInt(properties.getProperty("DEFAULT_RPC"));
			} catch (NumberFormatException e) {
				DEFAULT_RPC = 0;
			}
			
			try {
				ANSWER_THREAD_RPC = Integer.parseInt(properties.getProperty("ANSWER_THREAD_RPC"));
			} catch (NumberFormatException e) {
				ANSWER_THREAD_RPC = DEFAULT_RPC;
			}

			try {
				// This parse catches any exception and on failure stores the fallback 80 back into
				// the properties, so a later storeProperties call writes the value out.
				API_CONNECTION_LIMIT = Integer.parseInt(properties.getProperty("API_CONNECTION_LIMIT"));
			} catch (Exception e) {
				API_CONNECTION_LIMIT = 80;
				properties.setProperty("API_CONNECTION_LIMIT", String.valueOf(API_CONNECTION_LIMIT));
			}
			
			try {
				MAP_FIELDS_COUNT = Integer.parseInt(properties.getProperty("MAP_FIELDS_COUNT"));
			} catch(NumberFormatException e) {
				MAP_FIELDS_COUNT = 128;
			}

			if (properties.containsKey("CREATOR_SLEEP_DELAY")) {
				try {
					// The property is given in seconds and kept in milliseconds.
					CREATOR_SLEEP_DELAY = Integer.parseInt(properties.getProperty("CREATOR_SLEEP_DELAY")) * 1000;
				} catch (NumberFormatException e) {
					CREATOR_SLEEP_DELAY = 0;
				}
			}

			if (properties.containsKey("WSURL")) {
				WSURL = properties.getProperty("WSURL");
			}
			
			if (properties.containsKey("POLLER_QUERY")) {
				POLLER_QUERY = properties.getProperty("POLLER_QUERY");
			}
			
			if (properties.containsKey("MAX_CACHE_SIZE")) {
				try {
					int tempVal = Integer.parseInt(properties.getProperty("MAX_CACHE_SIZE"));
					// Zero, negative and non-numeric values are ignored and the current bound is
					// kept.
					if (tempVal > 0) {
						MAX_CACHE_SIZE = tempVal;
					}	
				} catch (Exception e) {
					//Use default
				}
			}
			
			// If we made it this far, properties have been correctly loaded.
			setPropertiesLoaded(true);
			// The flag and the stored properties are set before logging is configured and the
			// authenticator reloads, so anything those calls read through getProperties sees the
			// new values.
			loadedProperties = properties;

			//Configure logging
			LoggingManager.configureLogging(SurveyUtilities.getDataDirectory(), 
				String.valueOf(MAX_LOG_SIZE), DEFAULT_LOG_LEVEL, LOGGING_PROPERTY_FILE);

			Authenticator.reloadProperties();
		}
	}

	/**
	 * Creates the file from InitialProperties when it does not exist, writing it through
	 * storeProperties so its passwords are stored encrypted, then reads it back.
	 */
	public static void loadProperties(String propertiesFilePath) throws Exception {
		setPropertiesFilePath(propertiesFilePath);
		File propertiesFile = new File(propertiesFilePath);

		if (!propertiesFile.exists()) {
			Properties p = InitialProperties.getInitialProperties();

			// initialize the properties file
			if (!storeProperties(p, propertiesFilePath)) {
				throw new Exception("File [" + propertiesFilePath + "] could not be created.");
			}
		}

		// An existing but unreadable file, or one just created that cannot be read, ends in the
		// could not be opened exception.
		if (propertiesFile.canRead()) {
			Properties properties = new Properties();
			properties.load(new FileInputStream(propertiesFile));

			//Decrypt password if needed
			com.norlelio.core.v1.crypto.StringEncrypter encrypter = new com.norlelio.core.v1.crypto.StringEncrypter("DESede",
					SurveyUtilities.getEncryptionKey());
			
			
			// Both password properties are held encrypted in the file, with a DESede key from
			// SurveyUtilities, and are decrypted in place here before loadProperties(Properties)
			// sees them, so the static fields and loadedProperties carry plaintext.
			if (properties.getProperty("CONFIG_ADMIN_PWD") != null) {
				String plaintextValue = encrypter.decrypt(properties.getProperty("CONFIG_ADMIN_PWD"));
				properties.setProperty("CONFIG_ADMIN_PWD", plaintextValue);
			}
			if (properties.getProperty("DEFAULT_PWD") != null) {
				String plaintextValue = encrypter.decrypt(properties.getProperty("DEFAULT_PWD"));
				properties.setProperty("DEFAULT_PWD", plaintextValue);
			}			

			loadProperties(properties);
		} else {
			throw new Exception("File [" + propertiesFilePath + "] could not be opened.");
		}
	}

	
	/**
	 * Writes the properties to the file and reports through the return value whether that worked.
	 */
	public static boolean storeProperties(Properties properties, String propertiesFilePath) {
		boolean retVal = false;

		try {
			// Copying into a TreeMap writes the keys in sorted order and lets the passwords be
			// encrypted in the copy, leaving the caller's Properties in plaintext. A non-String
			// key or value throws ClassCastException, which lands in the catch below.
			Map<String,String> propertiesMap = new TreeMap<String,String>();
			for (Map.Entry<Object,Object> entry : properties.entrySet()) {
				propertiesMap.put((String)entry.getKey(), (String)entry.getValue());
			}

			//Encrypt password
			com.norlelio.core.v1.crypto.StringEncrypter encrypter = new com.norlelio.core.v1.crypto.StringEncrypter("DESede",
					SurveyUtilities.getEncryptionKey());

			if (propertiesMap.get("CONFIG_ADMIN_PWD") != null) {
				String encryptedValue = encrypter.encrypt((String) propertiesMap.get("CONFIG_ADMIN_PWD"));
				propertiesMap.put("CONFIG_ADMIN_PWD", encryptedValue);
			}
			if (propertiesMap.get("DEFAULT_PWD") != null) {
				String encryptedValue = encrypter.encrypt((String) propertiesMap.get("DEFAULT_PWD"));
				propertiesMap.put("DEFAULT_PWD", encryptedValue);
			}

			PropertyManager.writeProperties(propertiesFilePath, propertiesMap);

			retVal = true;
		} catch (Exception e) {
			// Any failure is printed to standard output and reported only through the false return
			// value.
			System.out.println("Failed saving the properties file: " + propertiesFilePath);
		}

		return retVal;
	}

	/**
	 * Exact, case-sensitive matches; status must not be null, since equals is called on it.
	 */
	public static boolean isOpenTemplate(String status) {
		if (status.equals("New") || status.equals("Active")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isInactiveTemplate(String status) {
		if (status.equals("Inactive")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isOpenSurveyInstance(String status) {
		if (status.equals("New") || status.equals("Sent") || status.equals("In Progress")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lists the instance IDs of the template's questions marked transient. While
	 * supportForTransientFields is false it returns an empty list without a query, and any error
	 * is swallowed, returning whatever was collected before it.
	 */
	public List getSurveyTransientQuestions(String templateInstanceId) {
		List transientQuestions = new ArrayList();
		if(supportForTransientFields) {
			String qual  = "'SurveyInstanceID'=\"" + escapeQualificationValue(templateInstanceId) + "\"";
			qual += " AND '" + SURVEY_QUESTION_TRANSIENT_ID + "'=\"transient\"";
				
			String[] includeFields = new String[] {"179"};

			try {
				ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
				
				SimpleEntry[] entries = helper.getSimpleEntryList(SURVEY_QUESTIONS_FORM, qual, includeFields);
			
				for(int i = 0; i < entries.length; i++) {				
					transientQuestions.add(entries[i].getEntryFieldValue(INSTANCEID_FIELDID));
				}
			} catch (Exception e) {
			}
		}
		return transientQuestions;
	}

	/**
	 *	Retrieves the list of question entries by template instance ID and page instance ID. 
	 */
	public List<SimpleEntry> getPageQuestionEntries(String templateInstanceId, String pageInstanceId) throws Exception {
		// A page the PageCache does not know yields an empty list rather than null.
		List<SimpleEntry> pageQuestionList = new ArrayList<SimpleEntry>();
		Page page = PageCache.getPageByInstanceId(templateInstanceId, pageInstanceId);
		
		if (page != null) {
			pageQuestionList = page.getPageQuestionsList();
		}
		
		return pageQuestionList;
	}
	
	/**
	 * Looks up the page's questions in questionCache, keyed by template and then page, and loads
	 * them through getPageQuestionEntries on a miss. A String value at the template level counts
	 * as no map. On a miss one key is evicted when the cache already exceeds MAX_CACHE_SIZE, the
	 * page list is added to the existing page map or a new one, and that map is put back under the
	 * template ID.
	 */
	public List getQuestionEntries(String templateInstanceId, String pageInstanceID) throws Exception {
		Map retPageMap = null;
		
		if (questionCache.containsKey(templateInstanceId)) {
			if (questionCache.get(templateInstanceId) instanceof String) {
				retPageMap = null;
			} else {
				retPageMap = (Map) questionCache.get(templateInstanceId);
			}
		}
		
		List pageQuestionList = null;
		
		if (retPageMap != null) {
			if (retPageMap.containsKey(pageInstanceID)) {
				pageQuestionList = (List) retPageMap.get(pageInstanceID);
			}
		}

		// Reduces to: no page map for the template, or no entry for this page in it.
		if (!questionCache.containsKey(templateInstanceId) || (retPageMap == null || pageQuestionList == null)) {
			pageQuestionList = getPageQuestionEntries(templateInstanceId, pageInstanceID);
			if (questionCache.size() > MAX_CACHE_SIZE) {
				String key = (String) questionCache.keySet().iterator().next();
				questionCache.remove(key);
			}
			if (retPageMap == null) {
				retPageMap = new HashMap(3);
			}
			retPageMap.put(pageInstanceID, pageQuestionList);
			questionCache.put(templateInstanceId, retPageMap);
		} 
		
		return pageQuestionList;
	}
	
	/**
	 * Replace $fieldIDs$ with values of the submitted (not yet inside remedy)
	 * question values if they exist.
	 * 
	 * @param baseFormEntry
	 * @param qualifier
	 * @return
	 */
	private String replaceFieldIdsInQual(SimpleEntry baseFormEntry, String qualifier) {
		// Replaces each $n$ in the qualifier, where n is all digits, with a value from the
		// submission. For a customer survey base entry the values come from the answer cache for
		// that template, submission and page: the answer whose field-map number plus 700004000
		// equals n supplies its field 700002832. For any other entry the value is field n of the
		// entry itself.
		String fieldValue = "";
		
		// With returnDelims true each $ is its own token, so a $ token followed by a digits-only
		// token marks a placeholder; the closing $ is met as the next $ token, and the text after
		// it is tested and skipped when not numeric. Replacements go into qualifier while the
		// tokenizer keeps reading the original text.
		StringTokenizer tokens = new StringTokenizer(qualifier, "$", true);
		while (tokens.hasMoreTokens()) {
			String thisToken = (String) tokens.nextToken();
			// If $ followed by something
			if (thisToken.equals("$") && tokens.hasMoreTokens()) {
				//  we have $ folowed by token... check for second $ also
				String possibleId = (String) tokens.nextToken();
				if (tokens.hasMoreTokens()) {
					//hopefully is another $ 
				}
				try {
					// Only a token that parses as a long counts as a field ID; for $abc$ the loop
					// continues without touching the qualifier.
					Long.parseLong(possibleId);
				} catch (NumberFormatException nfe) {
					// it was not a possibleId. 
					continue;
				}
				
				Map cachedPageAnswers = null;
				if (CUSTOMER_SURVEY_FORM.equals(baseFormEntry.getFormName())) {
					String templateId = (String) baseFormEntry.getEntryFieldValue(SURVEYTEMPLATE_INSTANCEID_FIELDID);
					String submissionId = (String) baseFormEntry.getEntryFieldValue("179");
					String pageId = (String) baseFormEntry.getEntryFieldValue(PAGEINSTANCEID_FIELDID);
					
					try {
						// The page's cached answers are loaded again for every placeholder; any
						// failure, including a missing cache entry, becomes a RuntimeException
						// naming the page.
						SubmissionPageAnswers submissionPageAnswers = AnswerCache.getSubmissionPageAnswers(templateId, submissionId, pageId);
						cachedPageAnswers = new LinkedHashMap<String, SimpleEntry>();
						
						for (Answer answer : submissionPageAnswers.getAnswers()) {
							cachedPageAnswers.put(answer.getQuestionInstanceId(), answer.toSimpleEntry());
						}
					} catch (Exception e) {
						throw new RuntimeException("There was a problem retrieving page questions for page: " + pageId, e);
					}
				}				
				
				// lookup in cache to see if question has already been submitted/cached
				if (cachedPageAnswers != null) {
					List answerList = new ArrayList();
					answerList.addAll(cachedPageAnswers.values());

					Iterator cacheIt = answerList.iterator();
					while (cacheIt.hasNext()) {
						SimpleEntry cachedAnswer = (SimpleEntry) cacheIt.next();
					
						try {
							// A cached answer's map number is turned into its value field ID, so
							// map number 12 gives 700004012. Answers with a missing or non-numeric
							// map number are skipped.
							long id = Long.parseLong(cachedAnswer.getEntryFieldValue("700001123")) + 700004000L;
							String fieldMapId = String.valueOf(id);

							if (possibleId.equals(fieldMapId)) {
								fieldValue = (String) cachedAnswer.getEntryFieldValue("700002832");
								break;
							}
						} catch (NumberFormatException e) {
							//Answer does not have a field map ID
						}
					}
				}
				// else lookup on submission entry
				else {
					// Entries other than submissions, such as templates, supply the field
					// directly; a field the entry lacks leaves fieldValue null and the placeholder
					// unchanged.
					fieldValue = baseFormEntry.getEntryFieldValue(possibleId);
				}
				
				if (fieldValue != null) {
					// SurveyUtilities.escapeDollarSigns is applied first because replaceAll treats
					// $ in the replacement as a group reference, and double quotes are doubled;
					// with field 700004012 answered O"Neil, 'Name'="$700004012$" becomes
					// 'Name'="O""Neil".
					String replaceVal = "\\$" + possibleId + "\\$";
					fieldValue = SurveyUtilities.escapeDollarSigns(fieldValue);
					qualifier = qualifier.replaceAll(replaceVal, escapeQualificationValue(fieldValue)); 
				}				
			}
		}
		return qualifier;
	}

	/**
	 * Replace $fieldID$ in the qualifier with the value of that field on the
	 * base form entry.
	 * 
	 * @param baseFormEntry
	 * @param qualifier
	 * @param fieldID
	 * @return
	 */
	private String replaceSurveyField(SimpleEntry baseFormEntry, String qualifier, String fieldID) {
		String surveyFieldValue = null;
		// Returns the qualifier unchanged when the field ID's digits appear nowhere in it,
		// delimited or not; otherwise every $fieldID$ is replaced by the entry's value, escaped as
		// in replaceFieldIdsInQual. A null entry or a null value leaves the placeholders in place.
		if (qualifier.indexOf(fieldID) == (-1)) {
			return qualifier;
		}
		if (baseFormEntry != null) {
			surveyFieldValue = (String) baseFormEntry.getEntryFieldValue(fieldID);
			if (surveyFieldValue != null) {
				String replaceVal = "\\$" + fieldID + "\\$";
				surveyFieldValue = SurveyUtilities.escapeDollarSigns(surveyFieldValue);
				qualifier = qualifier.replaceAll(replaceVal, escapeQualificationValue(surveyFieldValue));
			}
		}
		return qualifier;
	}

	/**
	 * Short form: with no value or label field, checkCache returns null, so a list already cached
	 * for the same form and qualifier is reused as is, and a new lookup goes through ArsHelper for
	 * whole entries.
	 */
	List getQuestionDefaultEntries(String formName, String qualifier, SimpleEntry baseFormEntry, Map cachedEntries)
			throws Exception {
		return getQuestionDefaultEntries(formName, qualifier, baseFormEntry, cachedEntries, null, null, null, false,
				null);
	}

	/**
	 * Resolves a dynamic default or list: the qualifier's placeholders are filled from
	 * baseFormEntry, and the entries it selects on formName are read, cached in the caller's
	 * cachedEntries under form name, a dash and the filled qualifier. The field-limited
	 * ArsPrecisionHelper query is used only when both a value and a label field are named and
	 * useGetEntry is false; an empty or failed result there falls back to an ArsHelper query for
	 * whole entries.
	 */
	@SuppressWarnings("unchecked")
	List getQuestionDefaultEntries(String formName, String qualifier, SimpleEntry baseFormEntry, Map cachedEntries,
			String sortOnFieldID, String valueFieldID, String labelFieldID, boolean useGetEntry, String dateFormatStr)
			throws Exception {
		/*
		 * If the base entry is a survey template, change $700000800$ to
		 * $179$ so the qualification is based on the template instance id.
		 */
		if (baseFormEntry.getFormName().equalsIgnoreCase(TEMPLATE_FORM)) {
			// Template entries carry their own ID in field 179, not 700000800, so the placeholder
			// is redirected before substitution.
			qualifier = qualifier.replaceAll("\\$" + SURVEYTEMPLATE_INSTANCEID_FIELDID + "\\$", "\\$"
					+ INSTANCEID_FIELDID + "\\$");
		}

		// The cache key below uses the qualifier after substitution, so the same template
		// qualifier filled with different answers is cached separately.
		qualifier = replaceFieldIdsInQual(baseFormEntry, qualifier);

		// See if we already looked this up on a previous question
		List entries = (List) cachedEntries.get(formName + "-" + qualifier);
		
		// fields to retrieve if the cached entries don't have the ones we need
			String[] valIDs = checkCache(entries, valueFieldID, labelFieldID);
			
			// A lookup runs when nothing is cached for this key or when checkCache names fields
			// the cached entries lack.
			if (entries == null || valIDs != null) {
					
			boolean doHelpers = true;
			if (valueFieldID != null && labelFieldID != null && !useGetEntry) {
				ArsPrecisionHelper apHelper = new ArsPrecisionHelper(getHelperContext());
				apHelper.setTimezoneOffset(getHelperContext().getTimezoneOffset());
				if (dateFormatStr != null){
					apHelper.setSimpleDateFormat(dateFormatStr);
				}
				try {
					SimpleEntry[] retVals = null;
				
					if (sortOnFieldID != null && sortOnFieldID.trim().length() != 0) {
						String[] sortVal = new String[1];
						sortVal[0] = sortOnFieldID;
						retVals = apHelper.getSimpleEntryList(formName, qualifier, valIDs, sortVal);
					} else {
						retVals = apHelper.getSimpleEntryList(formName, qualifier, valIDs);
					}
					// Zero rows leave doHelpers true, so the same qualification is run again
					// through ArsHelper.
					if (retVals != null && retVals.length > 0) {
						if (logger.isDebugEnabled()) {
							logger.debug("RemedyHandler: qual [" + qualifier + "] on form [" + formName + "] resulted in [" + retVals.length + "] results.");
						}
						ArrayList temp = new ArrayList(retVals.length);
						for (int i = 0; i < retVals.length; i++ ) {
							temp.add(retVals[i]);
						}
						entries = temp;
						doHelpers = false;
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("RemedyHandler: qual [" + qualifier + "] on form [" + formName
									+ "] resulted in zero results.");
						}
					}
				} catch (Exception e) {
					logger.warn("Unable to process Dynamic Default or Dynamic List with ArsPrecisionHelpers: " + e.getMessage());
					//use ARSHelpers to process answers 
				}
			}
			// Reached when the precision query was not used, returned nothing or failed. A failure
			// here is logged and leaves entries as it was, the cached list or null.
			if (doHelpers) {
			ArsHelper baseHelper = new ArsHelper(getHelperContext(), formName);
			
				if (dateFormatStr != null) {
					baseHelper.setSimpleDateFormat(dateFormatStr);
				}
			try {
				if (sortOnFieldID != null && sortOnFieldID.trim().length() != 0) {
					String[] sortParm = new String[1];
					sortParm[0] = sortOnFieldID;
					entries = baseHelper.doGetSimpleEntryList(qualifier, sortParm);
				} else {
					entries = baseHelper.doGetSimpleEntryList(qualifier);
				}
			} catch (Exception e) {
				logger.warn("Unable to process Dynamic Default or Dynamic List: " + e.getMessage());			
			}
		}

		if (entries == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + qualifier + "] on form [" + formName
						+ "] resulted in zero results.");
			}
			// An empty list, not null, is cached and returned; when a value and label field are
			// named, checkCache treats that empty list as lacking both fields, so the next call
			// with the same key queries again.
			entries = new ArrayList(0);
			} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + qualifier + "] on form [" + formName + "] resulted in ["
						+ entries.size() + "] results.");
			}
		}

		// lets store in cache to improve performance
		cachedEntries.put(formName + "-" + qualifier, entries);
			}
		return entries;
	}

	/**
	 * Returns null when the cached entries can be used as they are, otherwise the field IDs to
	 * request. With no value or label field it returns null; with no cached entries it returns the
	 * two IDs. Otherwise only the first cached entry is checked: with both IDs among its fields
	 * the result is null, else its other field IDs followed by the two, so fields 1 and 7 with
	 * value 8 and label 9 give 1 and 7 in the map's iteration order, then 8 and 9.
	 */
	private String[] checkCache(List cache, String valueFieldID, String labelFieldID) { 
		String[] newFields = null;
		
		if (valueFieldID != null && labelFieldID != null) {
			if (cache == null || cache.size() == 0) {
				newFields = new String[2];
				newFields[0] = valueFieldID;
				newFields[1] = labelFieldID;
			}
			else {
				boolean areInCache = false;
				SimpleEntry temp = (SimpleEntry) cache.get(0);
				Set keys = temp.getEntryItems().keySet();
				if (keys.contains(valueFieldID) && keys.contains(labelFieldID)) {
					areInCache = true;
				} 
				if (!areInCache) {
					ArrayList holdIDs = new ArrayList();
					Iterator i = keys.iterator();
					while (i.hasNext()) {
						String thisKey = (String) i.next();
						if (!thisKey.equals(valueFieldID) && !thisKey.equals(labelFieldID)) {
							holdIDs.add(thisKey);
						}
					}
					holdIDs.add(valueFieldID); 
					holdIDs.add(labelFieldID);
					newFields = new String[holdIDs.size()];
					newFields = (String[]) holdIDs.toArray(new String[holdIDs.size()]);
					}
				}
			return newFields;
		}
		return newFields;
	}

	/**
	 * Gets the survey result entry for the given survey instance ID.
	 * 
	 * @param surveyInstanceId
	 *            The survey instance ID of the survey
	 * @return surveyResult The survey result
	 */
	public SimpleEntry getSurveyResultEntry(String surveyInstanceId) throws Exception {
		SimpleEntry surveyResult = null;
		// Reads the results join by instance ID as the default user with this instance's offset;
		// exactly one match is required, as in getSurveyTemplate.
		String resultQualification = "'" + RESULTS_SURVEY_INSTANCE_ID + "'=\"" + escapeQualificationValue(surveyInstanceId) + "\"";
		ArsHelper resultHelper = new ArsHelper(getDefaultHelperContext(), SURVEY_RESULT_FORM);
		resultHelper.setTimezoneOffset(tzOffset);
		List surveyList = resultHelper.doGetSimpleEntryList(resultQualification);

		if (surveyList != null && surveyList.size() == 1) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + resultQualification + "] on form [" + SURVEY_RESULT_FORM
						+ "] resulted in [" + surveyList.size() + "] results.");
			}
			surveyResult = (SimpleEntry) surveyList.get(0);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + resultQualification + "] on form [" + SURVEY_RESULT_FORM
						+ "] resulted in zero results.");
			}
			throw new Exception(SURVEY_NOT_FOUND_MESSAGE);
		}
		return surveyResult;
	}

	/**
	 * Unlike getSurveyResultEntry, this returns null when no result entry exists and the first
	 * entry when several do.
	 */
	public SimpleEntry getResultEntry(String customerSurveyInstanceId) throws Exception {
		SimpleEntry surveyResult = null;
		String resultQualification = "'700001850'=\"" + escapeQualificationValue(customerSurveyInstanceId) + "\"";
		ArsHelper resultHelper = new ArsHelper(getDefaultHelperContext(), "KS_SRV_SurveyResult");
		List surveyList = resultHelper.doGetSimpleEntryList(resultQualification);

		if (surveyList != null && surveyList.size() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + resultQualification + "] on form [" + "KS_SRV_SurveyResult"
						+ "] resulted in [" + surveyList.size() + "] results.");
			}
			surveyResult = (SimpleEntry) surveyList.get(0);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: qual [" + resultQualification + "] on form [" + "KS_SRV_SurveyResult"
						+ "] resulted in zero results.");
			}
		}
		return surveyResult;
	}

	public String setResultEntry(SimpleEntry surveyResultEntry) throws Exception {
		// Saves as the default user and returns the entry ID reported by the save.
		ArsHelper resultHelper = new ArsHelper(getDefaultHelperContext(), "KS_SRV_SurveyResult");
		String resultEntryId = resultHelper.doSetSimpleEntry(surveyResultEntry, true);
		return resultEntryId;
	}

	/**
	 * Get the first page of the survey (instance)
	 * 
	 * @param surveyInstanceId
	 *            The survey instance ID of the survey
	 * @return surveyPage The first page of the survey
	 */
	public SimpleEntry getInitalSurveyPageEntry(String surveyInstanceId) throws Exception {
		// Returns the template's first page, the contents entry with element type 0 and sort order
		// 1, caching it in pageCache. When the query does not return exactly one row, null is
		// returned and nothing is cached, so the next call queries again.
		SimpleEntry surveyPage = null;
		if (pageCache.containsKey(surveyInstanceId)) {
			if (pageCache.get(surveyInstanceId) instanceof String) {
				surveyPage = null;
			} else {
				surveyPage = (SimpleEntry) pageCache.get(surveyInstanceId);
			}
		}
		
		if (!pageCache.containsKey(surveyInstanceId) || (surveyPage == null)) {
			String pageQualification = "'" + CONTENTS_HTML_SURVEYINSTANCE_ID + "'=\"" + escapeQualificationValue(surveyInstanceId) + "\" and '" + CONTENTS_HTML_ELEMENT_TYPE + "'=0 and '" + CONTENTS_HTML_SORT_ORDER + "'=1";
			ArsHelper pageHelper = new ArsHelper(getHelperContext(), CONTENTS_HTML_FORM);
			List pageList = pageHelper.doGetSimpleEntryList(pageQualification);
			if (pageList != null && pageList.size() == 1) {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler: qual [" + pageQualification + "] on form ["
						+ CONTENTS_HTML_FORM + "] resulted in [" + pageList.size() + "] results.");
				}
				surveyPage = (SimpleEntry) pageList.get(0);
				// The first key the map's iterator yields is evicted when the cache already holds
				// more than MAX_CACHE_SIZE entries.
				if (pageCache.size() > MAX_CACHE_SIZE) {
					String key = (String) pageCache.keySet().iterator().next();
					pageCache.remove(key);
				}
				// A null first element is cached as the String "null", which the checks above then
				// treat as a miss.
				if (surveyPage == null) {
					pageCache.put(surveyInstanceId, "null");
				} else {
					pageCache.put(surveyInstanceId, surveyPage);
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler: qual [" + pageQualification + "] on form ["
							+ CONTENTS_HTML_FORM + "] resulted in zero results.");
				}
			}
		}
		return surveyPage;
	}

	/**
	 * Records the current page in a new KS_SRV_NextPage entry and waits for it. After creating the
	 * entry it polls by its request ID every 100 ms until that entry shows status 1; the loop ends
	 * only when the row appears or the sleep or query throws. It then sets status 2 on the entry
	 * and returns the row it found, whose next-page field getNextPage reads.
	 */
	public SimpleEntry initNextPageInfo(String surveyInstanceID, String pageInstanceID, String customerSessionID)
			throws Exception {
		ArsHelper pageHelper = new ArsHelper(getDefaultHelperContext(), NEXT_PAGE_FORM);
		SimpleEntry nextPageEntry = new SimpleEntry();
		nextPageEntry.setFormName(NEXT_PAGE_FORM);
		nextPageEntry.setEntryItems(new Hashtable());
		nextPageEntry.setEntryFieldValue(NEXT_PAGE_SURVEYINSTANCE_ID, surveyInstanceID);
		nextPageEntry.setEntryFieldValue(NEXT_PAGE_PAGEINSTANCE_ID, pageInstanceID);
		nextPageEntry.setEntryFieldValue(NEXT_PAGE_CUSSESSION_ID, customerSessionID);
		String nextPageRequestID = pageHelper.doSetSimpleEntry(nextPageEntry, true);
		String pageCheckQualification = "'1'=\"" + nextPageRequestID + "\" and '" + NEXT_PAGE_STATUS_ID
				+ "'=1";
		SimpleEntry surveyPageEntry = null;
		while (surveyPageEntry == null) {
			List pageList = pageHelper.doGetSimpleEntryList(pageCheckQualification);
			if (pageList != null && pageList.size() > 0) {
				surveyPageEntry = (SimpleEntry) pageList.get(0);
			} else {
				Thread.sleep(100);
			}
		}
		// The update reuses nextPageEntry, so it resends the three IDs set above together with
		// status 2, under the request ID taken from the row found.
		nextPageEntry.setEntryId((String) surveyPageEntry.getEntryFieldValue(REQUESTID_FIELDID));
		nextPageEntry.setEntryFieldValue(NEXT_PAGE_STATUS_ID, "2");
		pageHelper.doSetSimpleEntry(nextPageEntry);
		return surveyPageEntry;
	}

	/**
	 *  @param surveyInstanceID
	 *			the ID of the survey template
	 *	@param pageInstanceID
	 *			the page instance ID of the current page
	 *	@param customerSessionID
	 *			the customer session ID for the current submission
	 *	@param customerSurveyRequestID
	 *			the request ID of the current submission
	 *	@param parked
	 *			flag indicating if the submission is being parked
	 */
	public SurveyPage getNextPage(String surveyInstanceID, String pageInstanceID, String customerSessionID, String customerSurveyRequestID, boolean parked) throws Exception {
		// Chooses the next page in a fixed order: when the current page is flagged for custom
		// logic, the next page ID written to its KS_SRV_NextPage entry; when that ID is empty or
		// the page is not flagged, the first page branch option that evaluates true; failing that,
		// the page after it in the cached page order. An unknown current page returns null.
		Call call = Profiler.start("Determine Page");
		
		Map<String,Page> templatePageMap = PageCache.getTemplatePageMap(surveyInstanceID);
		
		Page currentPage = templatePageMap.get(pageInstanceID);
		String nextPageInstanceId = null;
		Page nextPageBean = null;
		SurveyPage nextPage = null;
		
		if (currentPage != null) {
			//
			//	Check to see if the current page has process custom option set to true.
			//
			if (currentPage.isProcessCustomLogic()) {
				Call processCustomLogicCall = Profiler.start("Process Custom Logic");
				
				SimpleEntry nextPageEntry = initNextPageInfo(surveyInstanceID, pageInstanceID, customerSessionID);
				nextPageInstanceId = nextPageEntry.getEntryFieldValue(NEXTPAGEINSTANCEID_FIELDID);
				processCustomLogicCall.stop();
			}
			
			if (nextPageInstanceId != null && nextPageInstanceId.length() > 0) {	
				nextPageBean = PageCache.getPageByInstanceId(surveyInstanceID, nextPageInstanceId);
				nextPage = buildSurveyPage(nextPageBean);
			} else {
				PageBranchOption[] pageBranchOptions = currentPage.getPageBranchOptions();
				if (pageBranchOptions.length > 0) {
					Call evaluatePageBranchOptionsCall = Profiler.start("Evaluate Page Branch Options");					
					if (logger.isDebugEnabled()) {
						logger.debug("RemedyHandler#getNextPage: evaluating page branch options for template: " + surveyInstanceID + ", submission: " + customerSessionID + ".");
					}
					
					// The submission's answers come from AnswerCache keyed by customerSessionID
					// and are shared by every option evaluated below.
					SubmissionAnswers submissionAnswers = AnswerCache.getSubmissionAnswers(surveyInstanceID, customerSessionID);
					Map<String,SimpleEntry> answerMap = submissionAnswers.getSimpleEntryAnswerMap();
					
					// Options are tried in array order and the first that yields a page wins; the
					// rest are not evaluated.
					for (int i = 0; i < pageBranchOptions.length; i++) {
						nextPageBean = evaluatePageBranchOption(customerSessionID, pageBranchOptions[i], answerMap);

						if (nextPageBean != null) {
							nextPage = buildSurveyPage(nextPageBean);
							break;
						}
					}
					evaluatePageBranchOptionsCall.stop();
				}
				
				if (nextPage == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("RemedyHandler#getNextPage: Getting the next page from the page cache for page " + pageInstanceID);
					}
					nextPageBean = PageCache.getNextPage(templatePageMap, pageInstanceID);
					nextPage = buildSurveyPage(nextPageBean);
				}
			}
		}
		
		call.stop();
		
		return nextPage;
	}

	/**
	 * Substitutes submitted answers into a branch qualification. Each occurrence of '700004 starts
	 * an 11-character chunk such as '700004012', whose number minus 700004000 is the map number,
	 * here 12, and the answer whose field 700001123 equals "12" supplies the value. Every copy of
	 * the chunk becomes the quoted, escaped value or $\NULL$ for an empty answer, so
	 * '700004012'="Yes" with answer No becomes "No"="Yes".
	 */
	private String parsePageBranchQualification(String qual, Map submittedAnswers) throws Exception {
		String indexSearch = "'700004";
		int currSpot = qual.indexOf(indexSearch);
		boolean rescan = true;
		SimpleEntry answerEntry = null;
		String fldChunk = null;
		String fld = null;
		int fldId;
		while (currSpot > (-1)) {
			rescan = true;
			// The chunk length assumes a nine-digit field ID inside quotes; a qualification that
			// ends sooner makes substring throw, which evaluatePageBranchOption treats as a false
			// branch.
			fldChunk = qual.substring(currSpot, currSpot + "'700004999'".length());
			fld = fldChunk.replaceAll("'",""); // strip single quotes from it
			fldId = Integer.parseInt(fld, 10) - 700004000;

			Iterator ansIter = submittedAnswers.keySet().iterator();
			while (ansIter.hasNext()) {
				answerEntry = (SimpleEntry) submittedAnswers.get((String) ansIter.next());
				if (answerEntry != null && String.valueOf(fldId).equals(answerEntry.getEntryFieldValue("700001123"))) {
					String answer = (String) answerEntry.getEntryFieldValue("700002832");
					if (answer == null || answer.length() == 0) {
						answer = "$\\NULL$";
					} else {
						answer = "\"" + escapeQualificationValue(answer) + "\"";
					}
					qual = qual.replace(fldChunk, answer);
					// After a replacement the search restarts from the beginning because the text
					// has changed; a chunk with no matching answer is left as it is and the search
					// moves past it.
					currSpot = qual.indexOf(indexSearch);
					rescan = false;
					break;
				}
			}
			if (rescan) {
				currSpot = qual.indexOf(indexSearch, currSpot + 1);
			}
		}
		return qual;
	}
	
	/**
	 *	Evaluates the page branch option provided and returns the Page bean to branch to if the qualification resolves to true.
	 */
	private Page evaluatePageBranchOption(String customerSurveyInstanceId,
		PageBranchOption pageBranchOption, Map submittedAnswers) {
		
		// Options set to Always branch without evaluating a qualification. Otherwise the
		// qualification is filled from the answers and evaluated on the server; an exception in
		// either step, or in finding the target page, leaves the result null, so the option is
		// treated as false.
		Page nextPage = null;
		boolean evaluation = false;

		if (pageBranchOption.getRunWhen().equalsIgnoreCase("Always")) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler.evaluatePageBranchOption: option set to always branch, skipping qualification evaluation");
			}			
			
			evaluation = true;
		} else {
			try {
				if (logger.isDebugEnabled()) {		 
					logger.debug("RemedyHandler.evaluatePageBranchOption: evaluating page branch option [" + pageBranchOption.getQualification() + "]...");
				}			
				
				String parsedQual = parsePageBranchQualification(pageBranchOption.getQualification(), submittedAnswers);
				evaluation = evaluatePageBranchQual(pageBranchOption.getTemplateId(), customerSurveyInstanceId, parsedQual);
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler.evalutePageBranchOption exception: " + e);
				}	
			}
		}
	
		if (evaluation) {
			try {
				nextPage = PageCache.getPageByInstanceId(pageBranchOption.getTemplateId(), pageBranchOption.getNextPageInstanceId());
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler.evalutePageBranchOption exception: " + e);
				}	
			}
		}

		if (logger.isDebugEnabled()) {
			if (nextPage != null) {
				logger.debug("RemedyHandler.evaluatePageBranchOption: page branch option evaluated to true, next page: " + nextPage.getName());
			} else {
				logger.debug("RemedyHandler.evaluatePageBranchOption: page branch option evaluated to false");
			}
		}
		
		return nextPage;
	}
	
	private boolean evaluatePageBranchQual(String templateId, String customerSurveyInstanceId, String expression) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("RemedyHandler.evaluatePageBranchQual - evaluating page branch option expression: " + expression);
		}

		// Evaluates an expression by creating a KS_SRV_PageBranchingEvaluation entry holding the
		// template, the submission and the expression, then reading that entry back by its ID. Any
		// non-empty field 700000001 in the entry read back counts as true, and the entry's status
		// is then set to Delete. A blank ID from the create returns false without a read.
		boolean evaluation = false;

		String schema = "KS_SRV_PageBranchingEvaluation";
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), schema);
		SimpleEntry entry = new SimpleEntry();
		entry.setFormName(schema);
		entry.setEntryItems(new Hashtable());

		entry.setEntryFieldValue("700000800", templateId);
		entry.setEntryFieldValue("700002305", customerSurveyInstanceId);
		entry.setEntryFieldValue("700000002", expression);
		String id = helper.doSetSimpleEntry(entry, true);
		
		if (id != null && id.length() > 0) {
			entry = (SimpleEntry) helper.doGetSimpleEntry(id);
		
			if (entry != null) {
				String expEval = (String) entry.getEntryFieldValue("700000001");
				if (expEval != null && expEval.length() > 0) {
					evaluation = true;
				}
				entry.setEntryFieldValue(STATUS_FIELDID, "Delete");
				helper.doSetSimpleEntry(entry);
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler.evaluatePageBranchQual - evaluated page branch option expression to: " + evaluation);
			}			
		}		

		return evaluation;
	}

	/**
	 *  Build a survey page using the page bean
	 */
	public SurveyPage buildSurveyPage(Page pageBean) {
		// Copies page fields from the bean's entry into a SurveyPage bound to this handler;
		// pageBean must not be null. A failure reading the success or error message is ignored and
		// leaves those messages unset.
		SurveyPage surveyPage = new SurveyPage(this);
		
		surveyPage.setPageInstanceID(pageBean.getInstanceId());
		surveyPage.setSurveyInstanceID(pageBean.getTemplateInstanceId());
		surveyPage.setPageType(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_PAGETYPE_ID));
		surveyPage.setPageHTML(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_PAGEHTML_ID));
		surveyPage.setStyleInfo(pageBean.getEntry().getEntryFieldValue(PAGE_STYLE_FIELD_ID));
		surveyPage.setDisplayRedirectPage(pageBean.getEntry().getEntryFieldValue(DISPLAY_REDIRECTPAGE_FIELDID));
		surveyPage.setPageName(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_PAGENAME_ID));
			
		try {
			surveyPage.setSuccessMessage(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_SUCCESS_MESSAGE_ID));
			surveyPage.setErrorMessage(pageBean.getEntry().getEntryFieldValue(NEXT_PAGE_ERROR_MESSAGE_ID));
		} catch (Exception e) {
		}
		
		return surveyPage;
	}

	/**
	 * Updates the single Manager License Key configuration entry; with none or several matches
	 * nothing is written. The save sends only the request ID and the licensed count.
	 */
	public void applyManagerLicensedCount(int licensedUserCount) throws Exception {
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), CONFIGURATION_FORM);
		String qualification = "'" + CONFIGURATION_TYPE_ID + "'=\"" + "Manager License Key" + "\"";
		List list = helper.doGetSimpleEntryList(qualification);

		if (logger.isTraceEnabled()) {
			if (list != null && list.size() > 0) {
				logger.trace("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM
						+ "] resulted in [" + list.size() + "] results.");
			} else {
				logger.trace("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM
						+ "] resulted in zero results.");
			}
		}

		if (list != null && list.size() == 1) {
			SimpleEntry entry = (SimpleEntry) list.get(0);
			SimpleEntry saveEntry = new SimpleEntry();
			saveEntry.setFormName(CONFIGURATION_FORM);
			saveEntry.setEntryItems(new Hashtable());
			saveEntry.setEntryFieldValue(REQUESTID_FIELDID, entry.getEntryFieldValue(REQUESTID_FIELDID));
			saveEntry.setEntryFieldValue(CONFIGURATION_MANAGER_LICENSED_COUNT_ID, Integer.toString(licensedUserCount));
			helper.doSetSimpleEntry(saveEntry);
		}
	}

	/**
	 * Reads the applied manager count, not the licensed count that applyManagerLicensedCount
	 * writes. None or several configuration entries, or a blank value, give 0; non-numeric text
	 * throws NumberFormatException.
	 */
	public int getManagerUserCount() throws Exception {
		int managerUsers = 0;
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), CONFIGURATION_FORM);
		String qualification = "'" + CONFIGURATION_TYPE_ID + "'=\"" + "Manager License Key" + "\"";
		List list = helper.doGetSimpleEntryList(qualification);

		if (logger.isDebugEnabled()) {
			if (list != null && list.size() > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM
						+ "] resulted in [" + list.size() + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM
						+ "] resulted in zero results.");
			}
		}

		if (list != null && list.size() == 1) {
			SimpleEntry entry = (SimpleEntry) list.get(0);
			String value = (String) entry.getEntryFieldValue(CONFIGURATION_APPLIED_MANAGER_COUNT_ID);
			if (value != null && value.length() > 0) {
				managerUsers = Integer.parseInt(value);
			}
		}
		return managerUsers;
	}

	/**
	 * Returns the configuration value whose type field equals itemName. None or several matches
	 * give an empty string, which getRedirectDestination reads as not configured; a matching entry
	 * without the value field gives null.
	 */
	public String getConfigurationValue(String itemName) throws Exception {
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), CONFIGURATION_FORM);
		String qualification = "'" + CONFIGURATION_TYPE_ID + "'=\"" + escapeQualificationValue(itemName) + "\"";
		List list = helper.doGetSimpleEntryList(qualification);

		if (logger.isTraceEnabled()) {
			if (list != null && list.size() > 0) {
				logger.trace("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM
						+ "] resulted in [" + list.size() + "] results.");
			} else {
				logger.trace("RemedyHandler: qual [" + qualification + "] on form [" + CONFIGURATION_FORM
						+ "] resulted in zero results.");
			}
		}

		if (list != null && list.size() == 1) {
			SimpleEntry entry = (SimpleEntry) list.get(0);
			return (String) entry.getEntryFieldValue(CONFIGURATION_VALUE_ID);
		}

		return "";
	}

	/**
	 *  @param templateInstanceID
	 *			the instance ID to search on (KS_SRV_PageQuestionAnswers_join.700000850)
	 *	@param customerSurveyInstanceID
	 *			the intance ID to search on (KS_SRV_PageQuestionAnswers_join.700001850)
	 *	@param pageInstanceID
	 *			the intance ID to search on (KS_SRV_PageQuestionAnswers_join.700002303)
	 * 	
	 *	@return
	 *			a List<SimpleEntry> containing the answers from KS_SRV_PageQuestionAnswers_join, with answer values taken from unlimited answers where present
	 */
	public List getPageAnswers(String templateInstanceID, String customerSurveyInstanceID, String pageInstanceID) throws Exception {
		// Answers are keyed by their field 179, so two rows with the same ID keep only the last.
		// The returned list follows HashMap order, not the server's order.
		Map<String,SimpleEntry> answerMap = new HashMap<String,SimpleEntry>();
		
		String qualification = "'700000850'=\"" + escapeQualificationValue(templateInstanceID) + 
		"\" and '700001850'=\"" + escapeQualificationValue(customerSurveyInstanceID) +
		"\" and '700002303'=\"" + escapeQualificationValue(pageInstanceID) + "\"";
		
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
		SimpleEntry[] answerEntries = helper.getSimpleEntryList("KS_SRV_PageQuestionAnswers_join", qualification, Answer.FIELD_IDS);
		
		if(logger.isDebugEnabled())
			logger.debug("RemedyHandler: retrieved " + answerEntries.length + " " + "KS_SRV_PageQuestionAnswers_join" + " entries using: " + qualification);

		for(SimpleEntry answerEntry : answerEntries) {
			answerMap.put(answerEntry.getEntryFieldValue("179"), answerEntry);
		}
		
		SimpleEntry[] unlimitedAnswerEntries = new SimpleEntry[0];
		
		// Only the first answer carrying an unlimited answer ID triggers a query, and that one
		// query fetches every unlimited answer of that answer's customer survey; the break stops
		// further queries.
		for(SimpleEntry answerEntry : answerEntries) {
			String unlimitedAnswerId = answerEntry.getEntryFieldValue("700001840");
			
			if (StringUtils.isNotBlank(unlimitedAnswerId)) {
				Call retrieveUnlimitedAnswersCall = Profiler.start("Retrieve Unlimited Answers");
				String unlimitedQualification = "'700001850'=\"" + escapeQualificationValue(answerEntry.getEntryFieldValue("700001850")) + "\"";
				unlimitedAnswerEntries = helper.getSimpleEntryList("KS_SRV_SurveyAnswerUnlimited", unlimitedQualification, Answer.FIELD_IDS_UNLIMITED);
				
				if(logger.isDebugEnabled()) {
					logger.debug("Retrieved " + unlimitedAnswerEntries.length + " " + "KS_SRV_SurveyAnswerUnlimited" + " entries using: " + unlimitedQualification);
				}
				
				retrieveUnlimitedAnswersCall.stop();
				
				break;
			}
		}
		
		// An unlimited answer whose field 700001890 names a key in answerMap has its field
		// 700003832 copied into that answer's field 700002832, replacing the stored value.
		for (SimpleEntry unlimitedAnswer : unlimitedAnswerEntries) {
			if (answerMap.containsKey(unlimitedAnswer.getEntryFieldValue("700001890"))) {
				SimpleEntry answerEntry = answerMap.get(unlimitedAnswer.getEntryFieldValue("700001890"));
				answerEntry.setEntryFieldValue("700002832", unlimitedAnswer.getEntryFieldValue("700003832"));
			}
		}
		
		return new ArrayList<SimpleEntry>(answerMap.values());
	}
	
	/**
	 * Checks the KS_SRV_SurveyAnswer form for an existing answer for the
	 * question and customer survey and returns the answer instance ID or null
	 * if no answer found
	 * 
	 * @param customerSurveyInstanceID
	 * @param questionInstanceID
	 * @return
	 * @throws Exception
	 */
	public String getAnswerInstanceID(String customerSurveyInstanceID, String questionInstanceID)
			throws Exception {
		
		// Takes the first match only; null when the customer survey has no answer to the question.
		ArsPrecisionHelper answerHelper = new ArsPrecisionHelper(getHelperContext());
		String qualification = "'" + ANSWER_SURVEY_INSTANCE_FIELDID + "'=\"" + escapeQualificationValue(customerSurveyInstanceID) + "\" and '"
				+ ANSWER_QUESTION_INSTANCE_FIELDID + "'=\"" + escapeQualificationValue(questionInstanceID) + "\"";
		String[] fieldID = { ANSWER_INSTANCE_FIELDID };
		SimpleEntry[] answerList = answerHelper.getSimpleEntryList("KS_SRV_SurveyAnswer", qualification, fieldID);
		if (logger.isDebugEnabled()) {
			if (answerList != null && answerList.length > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + "KS_SRV_SurveyAnswer"
						+ "] resulted in [" + answerList.length + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + "KS_SRV_SurveyAnswer"
						+ "] resulted in zero results.");
			}
		}
		if (answerList != null && answerList.length > 0) {
			SimpleEntry answer = answerList[0];
			return (String) answer.getEntryFieldValue(ANSWER_INSTANCE_FIELDID);
		} else
			return null;
	}
	
	/**
	 * Checks the KS_SRV_SurveyAnswer form for an existing answer for the
	 * question and customer survey and returns the answer's viewer value or
	 * null if no answer found
	 * 
	 * @param customerSurveyInstanceID
	 * @param questionInstanceID
	 * @return
	 * @throws Exception
	 */
	public String getAnswerValue(String customerSurveyInstanceID, String questionInstanceID) throws Exception {
		// Same lookup as getAnswerInstanceID, but the context's offset is applied to the helper
		// before the viewer value is read.
		ArsPrecisionHelper answerHelper = new ArsPrecisionHelper(getHelperContext());
		answerHelper.setTimezoneOffset(getHelperContext().getTimezoneOffset());
		String qualification = "'" + ANSWER_SURVEY_INSTANCE_FIELDID + "'=\"" + escapeQualificationValue(customerSurveyInstanceID) + "\" and '"
				+ ANSWER_QUESTION_INSTANCE_FIELDID + "'=\"" + escapeQualificationValue(questionInstanceID) + "\"";
		String[] fieldID = { ANSWER_VIEWER_FIELDID };
		SimpleEntry[] answerList = answerHelper.getSimpleEntryList("KS_SRV_SurveyAnswer", qualification, fieldID);
		if (logger.isDebugEnabled()) {
			if (answerList != null && answerList.length > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + "KS_SRV_SurveyAnswer"
						+ "] resulted in [" + answerList.length + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + "KS_SRV_SurveyAnswer"
						+ "] resulted in zero results.");
			}
		}
		if (answerList != null && answerList.length > 0) {
			SimpleEntry answer = answerList[0];
			return (String) answer.getEntryFieldValue(ANSWER_VIEWER_FIELDID);
		} else
			return null;

	}

	/**
	 * Creates an attachment entry for the KS_SRV_SurveyAnswer entry specified
	 * by the passed in answer instance ID
	 * 
	 * @param customerSurveyInstanceID
	 * @param questionInstanceID
	 * @param answerInstanceID
	 * @param fullPath
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public String createAttachmentEntry(String customerSurveyInstanceID, String questionInstanceID,
			String answerInstanceID, String fullPath, String fileName) throws Exception {
		// Looks for an existing question attachment owned by the answer, as the default user. If
		// one is found, its attachment field is replaced with the file at fullPath and the entry
		// is saved as the default user; otherwise a new attachment entry is created with the
		// current user's context. Returns the entry ID reported by the save.
		ArsHelper attachmentHelper = new ArsHelper(getDefaultHelperContext(), RESOURCES_FORM);

		String qualification = "'" + ATTACHMENTTYPE_FIELDID + "'=\"Question Attachment\" and '" + ATTACHMENTFORM_FIELDID
				+ "'=\"KS_SRV_SurveyAnswer\" and '" + ATTACHMENTFORMID_FIELDID + "'=\"" + escapeQualificationValue(answerInstanceID) + "\"";
		List attachmentList = attachmentHelper.doGetSimpleEntryList(qualification);
		if (logger.isDebugEnabled()) {
			if (attachmentList != null && attachmentList.size() > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + RESOURCES_FORM
						+ "] resulted in [" + attachmentList.size() + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + RESOURCES_FORM
						+ "] resulted in zero results.");
			}
		}
		String result;
		AttachmentValue attachmentValue = new AttachmentValue(fileName, fullPath);
		if (attachmentList != null && attachmentList.size() > 0) {
			SimpleEntry attachmentEntry = (SimpleEntry) attachmentList.get(0);
			attachmentEntry.setEntryFieldValue(ATTACHMENT_ONE_FIELDID, new Value(attachmentValue));
			result = attachmentHelper.doSetSimpleEntry(attachmentEntry, true);
		} else {
			ArsHelper submitHelper = new ArsHelper(getHelperContext(), RESOURCES_FORM);
			SimpleEntry attachmentEntry = new SimpleEntry();
			attachmentEntry.setFormName(RESOURCES_FORM);
			attachmentEntry.setEntryItems(new Hashtable());
			attachmentEntry.setEntryFieldValue(ATTACHMENTTYPE_FIELDID, "Question Attachment");
			attachmentEntry.setEntryFieldValue(ATTACHMENTFORM_FIELDID, "KS_SRV_SurveyAnswer");
			attachmentEntry.setEntryFieldValue(ATTACHMENTFORMID_FIELDID, answerInstanceID);
			attachmentEntry.setEntryFieldValue(ATTACHMENTDESCRIPTION_FIELDID, "Survey question");
			attachmentEntry.setEntryFieldValue(ATTACHMENT_ONE_FIELDID, new Value(attachmentValue));
			result = submitHelper.doSetSimpleEntry(attachmentEntry, true);
		}

		return result;
	}

	/**
	 * Same lookup as getCustSurveyInstanceId, but a missing entry returns null instead of
	 * throwing.
	 */
	public String getSurveyInstanceID(String requestID) throws Exception {
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
		String qualification = "'1'=\"" + escapeQualificationValue(requestID) + "\"";
		String[] fieldID = { INSTANCEID_FIELDID };
		SimpleEntry[] entryList = helper.getSimpleEntryList(CUSTOMER_SURVEY_FORM, qualification, fieldID);
		if (entryList != null && entryList.length > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler: request id [" + requestID + "] on form [" + CUSTOMER_SURVEY_FORM
						+ "] successfully retrieved a result.");
			}
			SimpleEntry entry = entryList[0];
			return (String) entry.getEntryFieldValue(INSTANCEID_FIELDID);
		} else {
			return null;
		}
	}

	/**
	 * Get the ID of the page of the page that comes before this page in this
	 * submission
	 * 
	 * @param templateInstanceID
	 *            The survey instance ID of the survey template
	 * @param surveyInstanceID
	 *            The ID of the customer session
	 * @param pageInstanceID
	 *            The page instance ID of the next page in the survey
	 * @return The instance ID of the previous page in this particular submission
	 */
	public String getPreviousPageID(String templateInstanceID, String surveyInstanceID, String pageInstanceID)
			throws Exception {
		
		// Finds the path entry, as written by createPageBranchingPath, whose current-page field is
		// this page and returns its previous-page field: the page from which this page was reached
		// in the submission. Null when no path entry exists.
		Call call = Profiler.start("Determine Previous Page");
		String result = null;

		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
		String qualification = "'700000800'=\"" + escapeQualificationValue(templateInstanceID) + "\" AND '700001398'=\"" + escapeQualificationValue(surveyInstanceID)
				+ "\" AND '700002303'=\"" + escapeQualificationValue(pageInstanceID) + "\"";
		String[] fields = { "700002304" };

		SimpleEntry entry = helper.getFirstSimpleEntry("KS_SRV_PageBranchingPath", qualification, fields);

		if (logger.isDebugEnabled()) {
			if (entry != null) {
				logger.debug("RemedyHandler#getPreviousPageID: qual [" + qualification + "] on form [KS_SRV_PageBranchingPath] resulted in a result.");		
			} else {
				logger.debug("RemedyHandler#getPreviousPageID: qual [" + qualification + "] on form [KS_SRV_PageBranchingPath] resulted in zero results.");
			}
		}
		
		if (entry != null) {
			result = entry.getEntryFieldValue("700002304");
		}

		call.stop();

		return result;
	}

	/**
	 *  Creates a page branch path entry recording that the next page was reached
	 *	from the current page, unless such an entry already exists.
	 */
	public void createPageBranchingPath(String templateInstanceID, String customerSurveyInstanceID, String currentPageInstanceID, String nextPageInstanceID) 
		throws Exception {
		
		// Page IDs are stored crosswise: nextPageInstanceID goes into the current-page field and
		// currentPageInstanceID into the previous-page field, so each entry records where a page
		// was reached from, which getPreviousPageID and getIsPageNew read back.
		final String FIELD_SRV_ID = "700000800";
		final String FIELD_CSRV_ID = "700001398";
		final String FIELD_PREV_ID = "700002304";
		final String FIELD_CURR_ID = "700002303";
		
		Call call = Profiler.start("Create Page Branch Path");
		
		String schema = "KS_SRV_PageBranchingPath";
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), schema);

		StringBuffer qualBuffer = new StringBuffer();
		qualBuffer.append("'").append(FIELD_SRV_ID).append("'=\"").append(escapeQualificationValue(templateInstanceID)).append("\"");
		qualBuffer.append(" AND ");
		qualBuffer.append("'").append(FIELD_CSRV_ID).append("'=\"").append(escapeQualificationValue(customerSurveyInstanceID)).append("\"");
		qualBuffer.append(" AND ");
		qualBuffer.append("'").append(FIELD_CURR_ID).append("'=\"").append(escapeQualificationValue(nextPageInstanceID)).append("\"");
		qualBuffer.append(" AND ");
		qualBuffer.append("'").append(FIELD_PREV_ID).append("'=\"").append(escapeQualificationValue(currentPageInstanceID)).append("\"");

		String qualification = qualBuffer.toString();
		List entryList = helper.doGetSimpleEntryList(qualification);

		// Creation is skipped whenever the lookup returns any non-null list.
		if (entryList == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler#createPageBranchingPath: creating a page branch path for template " + templateInstanceID + ", submission " + customerSurveyInstanceID + ", current page " + currentPageInstanceID + ", next page " + nextPageInstanceID);
			}
			
			SimpleEntry entry = new SimpleEntry();
			entry.setFormName(schema);		
			entry.setEntryItems(new Hashtable());
			entry.setEntryFieldValue(FIELD_SRV_ID, templateInstanceID);
			entry.setEntryFieldValue(FIELD_CSRV_ID, customerSurveyInstanceID);
			entry.setEntryFieldValue(FIELD_CURR_ID, nextPageInstanceID);
			entry.setEntryFieldValue(FIELD_PREV_ID, currentPageInstanceID);

			helper.doSetSimpleEntry(entry);		
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler#createPageBranchingPath: page branch path already exists for template " + templateInstanceID + ", submission " + customerSurveyInstanceID + ", current page " + currentPageInstanceID + ", next page " + nextPageInstanceID);
			}
		}
	
		call.stop();
	}
	
	/**
	 *  Marks the KS_SRV_SurveyAnswer entries found through KS_SRV_PageQuestionAnswers_join for a specified page of a customer survey for deletion.
	 */
	public void deletePageAnswers(String templateInstanceId, String pageInstanceId, String customerSurveyInstanceID) 
		throws Exception {
		
		// Finds the answers on the page through the join, reading only each answer's request ID,
		// then loads each KS_SRV_SurveyAnswer entry whole and saves it with status Delete, one
		// save per answer.
		Call call = Profiler.start("Delete Page Answers");
		
		final String PAGE_QUESTION_ANSWER_JOIN_TEMPLATE_ID = "700000850";
		final String PAGE_QUESTION_ANSWER_JOIN_CSRV_ID = "700001850";
		final String PAGE_QUESTION_ANSWER_JOIN_PAGE_ID = "700002303";
		final String PAGE_QUESTION_ANSWER_JOIN_ANSWER_REQUEST_ID = "70004108";
		
		ArsPrecisionHelper pageQuestionAnswerHelper = new ArsPrecisionHelper(getHelperContext());
		
		String qualification = "'" + PAGE_QUESTION_ANSWER_JOIN_TEMPLATE_ID + "'=\"" + escapeQualificationValue(templateInstanceId) + "\"" + 
				" AND " + "'" + PAGE_QUESTION_ANSWER_JOIN_PAGE_ID + "'=\"" + escapeQualificationValue(pageInstanceId) + "\"" + 
				" AND " + "'" + PAGE_QUESTION_ANSWER_JOIN_CSRV_ID + "'=\"" + escapeQualificationValue(customerSurveyInstanceID) + "\"";
		
		String[] fieldIds = { PAGE_QUESTION_ANSWER_JOIN_ANSWER_REQUEST_ID };
		
		SimpleEntry[] answerList = pageQuestionAnswerHelper.getSimpleEntryList("KS_SRV_PageQuestionAnswers_join", qualification, fieldIds);
		
		if (logger.isDebugEnabled()) {
			logger.debug("RemedyHandler#deletePageAnswers: qual [" + qualification + "] on form [KS_SRV_PageQuestionAnswers_join] resulted in [" + answerList.length + "] results.");
		}
		
		ArsHelper answerHelper = new ArsHelper(getHelperContext(), "KS_SRV_SurveyAnswer");
		
		for (SimpleEntry pageQuestionAnswer : answerList) {
			SimpleEntry answerEntry = answerHelper.doGetSimpleEntry(pageQuestionAnswer.getEntryFieldValue(PAGE_QUESTION_ANSWER_JOIN_ANSWER_REQUEST_ID));
			answerEntry.setEntryFieldValue(STATUS_FIELDID, "Delete");
			answerHelper.doSetSimpleEntry(answerEntry);
		}
		
		call.stop();
	}

	/**
	 *  Delete a page branch path entry.
	 *	@param templateInstanceID - the instance ID to search on (KS_SRV_PageBranchingPath.700000800)
	 *	@param customerSurveyInstanceID - the intance ID to search on (KS_SRV_PageBranchingPath.700001398)
	 *	@param oldPageInstanceID - the intance ID to search on (KS_SRV_PageBranchingPath.700002303)
	 */
	public void deletePageBranchingPath(String templateInstanceID, String customerSurveyInstanceID, String oldPageInstanceID) 
		throws Exception {
		
		final String FIELD_SRV_ID = "700000800";
		final String FIELD_CSRV_ID = "700001398";
		final String FIELD_PREV_ID = "700002304";
		final String FIELD_CURR_ID = "700002303";
		
		Call call = Profiler.start("Delete Page Branch Path");
		
		// Matches on the current-page field only, not the previous page; the Delete action field
		// is set only when exactly one path entry matches, so none or several leave every entry in
		// place.
		ArsHelper helper = new ArsHelper(getDefaultHelperContext(), "KS_SRV_PageBranchingPath");
		
		StringBuffer qualBuffer = new StringBuffer();
		qualBuffer.append("'").append(FIELD_SRV_ID).append("'=\"").append(escapeQualificationValue(templateInstanceID)).append("\"");
		qualBuffer.append(" AND ");
		qualBuffer.append("'").append(FIELD_CSRV_ID).append("'=\"").append(escapeQualificationValue(customerSurveyInstanceID)).append("\"");
		qualBuffer.append(" AND ");
		qualBuffer.append("'").append(FIELD_CURR_ID).append("'=\"").append(escapeQualificationValue(oldPageInstanceID)).append("\"");
		
		String qualification = qualBuffer.toString();
		List entryList = helper.doGetSimpleEntryList(qualification);
		
		if (logger.isDebugEnabled()) {
			if (entryList != null && entryList.size() > 0) {
				logger.debug("RemedyHandler#deletePageBranchingPath: qual [" + qualification + "] on form [KS_SRV_PageBranchingPath] resulted in [" + entryList.size() + "] results.");
			} else {
				logger.debug("RemedyHandler#deletePageBranchingPath: qual [" + qualification + "] on form [KS_SRV_PageBranchingPath] resulted in zero results.");
			}
		}
		
		if (entryList != null && entryList.size() == 1) {
			SimpleEntry entry = (SimpleEntry)entryList.get(0);
			entry.setEntryFieldValue(ACTIONONE_FIELDID, "Delete");
			helper.doSetSimpleEntry(entry);
		}

		call.stop();		
	}
	
	public void downloadAttachment(String answerInstanceID, String fileName) throws Exception {

		// Prepares a target path and writes the answer's first question attachment to it. When
		// fileName contains a directory, the file is renamed to the current time in milliseconds
		// plus the original extension in that directory, and fileName keeps only its base name, so
		// work/report.pdf is saved as work/<millis>.pdf. A fileName with no separator is used as
		// the path unchanged.
		String ext = "";
		String fullPath = fileName;
		int lastDot = fileName.lastIndexOf(".");
		int lastSeparator = fileName.lastIndexOf(File.separatorChar);
		if (lastSeparator != -1) {
			// fileName contains a path
			if (lastDot != -1 && lastDot > lastSeparator){
				//there is an extension
				//isolate extension
				ext = fileName.substring(lastDot);
			}
			//replace the file name with a timestamp, keeping the extension
			fullPath = fileName.substring(0, lastSeparator) + File.separatorChar +  new Date().getTime() + ext;
			fileName = fileName.substring(lastSeparator + 1);
		}
		
		//Verify length
		int maxLength = 255;
		// Paths over 255 characters are cut to 255; at 260 characters n is 5. The exception is
		// raised only when n exceeds the base name's length.
		if (fullPath.length() > maxLength) {
			int n = fullPath.length() - maxLength;
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler.downloadAttachment:: '" + fullPath + "' is too long by " + n 
					+ " characters.  Need to chop the filename.");			
			}
			//trouble if n > fileName.length().
			if (n > fileName.length()) {
				String msg = "RemedyHandler.downloadAttachment:: Work directory name is too long to store attachments."; 
				if (logger.isDebugEnabled()) {
					logger.debug(msg);
				}
				throw new Exception(msg);
			}
			// OK to chop.
			fullPath = fullPath.substring(0, maxLength);
		}
	
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
		String qualification = "'" + ATTACHMENTTYPE_FIELDID + "'=\"Question Attachment\" and '" + ATTACHMENTFORM_FIELDID
				+ "'=\"KS_SRV_SurveyAnswer\" and '" + ATTACHMENTFORMID_FIELDID + "'=\"" + escapeQualificationValue(answerInstanceID) + "\"";
		String[] aFieldID = { REQUESTID_FIELDID };
		SimpleEntry[] entryList = helper.getSimpleEntryList(RESOURCES_FORM, qualification, aFieldID);

		if (logger.isDebugEnabled()) {
			if (entryList != null && entryList.length > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + RESOURCES_FORM
						+ "] resulted in [" + entryList.length + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + RESOURCES_FORM
						+ "] resulted in zero results.");
			}
		}

		// With no matching attachment nothing is written and no error is raised.
		if (entryList != null && entryList.length > 0) {
			String schema = RESOURCES_FORM;
			String fieldId = ATTACHMENTFILE_FIELDID;

			SimpleEntry entry = (SimpleEntry) entryList[0];
			getHelperContext().getContext().getEntryBlob(schema, (String) entry.getEntryId(),
					Integer.valueOf(fieldId).intValue(), fullPath);
		}
	}

	public String downloadExtAttachment(SimpleEntry attEntry, String fieldId, String path) throws Exception {
		// Saves an attachment field of any entry into path, or into the work directory when path
		// is null, under a new name made of the current time in milliseconds plus the original
		// extension, and returns the original base name. A failed directory creation is only
		// logged.
		String fileName = "";

		if (path == null) {
			path = SurveyUtilities.getWorkDirectory();
		}

		File saveDir = new File(path);
		if (!saveDir.exists()) {
			boolean worked = saveDir.mkdirs();
			if (!worked) {
				logger.warn("Could not create directory to save attachment: " + path);
			}
		}

		SimpleEntryItems entryItem = (SimpleEntryItems) attEntry.getEntryItems().get(fieldId);
		AttachmentValue temp = (AttachmentValue) entryItem.getValue().getValue();
		fileName = temp.getName();
		if (fileName != null) {
			// Both backslash and slash directories are stripped, so names from either kind of
			// client reduce to a base name.
			fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
			fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
			path = saveDir.getAbsolutePath() + File.separatorChar + fileName;
			String ext = "";
			int lastDot = fileName.lastIndexOf(".");
			if (lastDot != -1 && lastDot > fileName.lastIndexOf(File.separatorChar)) {
				// there's an extension
				ext = fileName.substring(lastDot);
			}
			path = saveDir.getAbsolutePath() + File.separatorChar + new Date().getTime() + ext;
			// Check length;
			int maxLength = 255;
			// Over 255 characters the path is cut to 255, unless the directory and separator alone
			// take 254 or more characters, which throws. A null attachment name skips the download
			// and returns null.
			if (path.length() > maxLength) {
				int n = path.length() - maxLength;
				if (logger.isDebugEnabled()) {
					logger.debug("RemedyHandler.downloadExtAttachment:: '" + path + "' is too long by " + n
							+ " characters.  Need to chop the filename.");
				}
				if (((saveDir.getAbsolutePath() + File.separatorChar).length() >= (maxLength - 1))) {
					// save directory itself is too long -- no room for
					// anything.
					String msg = "RemedyHandler.downloadExtAttachment:: Work directory name is too long to store attachments.";
					if (logger.isDebugEnabled()) {
						logger.debug(msg);
					}
					throw new Exception(msg);
				}
				path = path.substring(0, maxLength);
			}

			// The request ID for the blob read comes from field 1 of the entry, and the form name
			// from the entry itself.
			String id = (String) attEntry.getEntryFieldValue(REQUESTID_FIELDID);

			getHelperContext().getContext().getEntryBlob(attEntry.getFormName(), id,
					Integer.valueOf(fieldId).intValue(), path);

		}
		return fileName;

	}

	/**
	 * Returns the loaded object itself, not a copy; before loading, each call returns a new empty
	 * set, so changes made to it are lost.
	 */
	public static Properties getProperties() {
		if (propertiesLoaded) {
			return loadedProperties;
		} else {
			return new Properties();
		}
	}
	
	/**
	 * Records an error message on the exception form as the default user; null or blank messages
	 * are ignored. A message longer than 5000 characters is cut to 4996 and given three dots, 4999
	 * in all. Any failure, including not getting a context, is only logged at debug level.
	 */
	public static void writeExceptionToRemedy(String errorMessage, String source) {
		if (errorMessage == null || errorMessage.trim().length() == 0) return;
		try {
			ArsHelper helper = new ArsHelper(getDefaultHelperContext(), EXCEPTION_FORM);
			// The same pattern formats the timestamp below and tells the helper how to read it,
			// with a numeric zone offset from Z.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			helper.setSimpleDateFormat(sdf.toPattern());
			
			SimpleEntry entry = new SimpleEntry();			
			entry.setFormName(EXCEPTION_FORM);
			entry.setEntryItems(new Hashtable());
			
			String time = sdf.format(new Date());
			String displayMessage = errorMessage;
			
			if (displayMessage.length() > 5000) {
				displayMessage = displayMessage.substring(0, 4996);
				displayMessage += "...";
			}
			
			entry.setEntryFieldValue("700000200", time);
			entry.setEntryFieldValue("700000201", source);
			entry.setEntryFieldValue("700000203", "Kinetic Survey");
			entry.setEntryFieldValue("700000202", displayMessage);
			
			helper.doSetSimpleEntry(entry);
		} catch (Exception e) {
			logger.debug("Could not log error to Remedy: " + errorMessage);
		}
	}

	/**
	 * Chooses which lookup value ID to report for the entry with this request ID. A submitted page
	 * gives the current lookup ID; otherwise the original ID is preferred when not blank, falling
	 * back to the current one. A null request ID or no entry gives an empty string.
	 */
	public String getLookupId(String fromForm, String requestId, boolean pageAlreadySubmitted) throws Exception {
		if (requestId == null) {
			return "";
		}

		String retVal = "";

		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
		String qualification = "'" + REQUESTID_FIELDID + "'=\"" + escapeQualificationValue(requestId) + "\"";
		String[] fieldID = { LOOKUP_VALUE_ID_FIELDID, LOOKUP_VALUE_ID_ORIG_FIELDID };
		SimpleEntry[] entryList = helper.getSimpleEntryList(fromForm, qualification, fieldID);
		SimpleEntry entry = null;

		if (logger.isDebugEnabled()) {
			if (entryList != null && entryList.length > 0) {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + fromForm
						+ "] resulted in [" + entryList.length + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + qualification + "] on form [" + fromForm
						+ "] resulted in zero results.");
			}
		}

		if (entryList != null && entryList.length > 0) {
			entry = entryList[0];

			String lookupValueId = entry.getEntryFieldValue(LOOKUP_VALUE_ID_FIELDID);
			String lookupValueOrigId = entry.getEntryFieldValue(LOOKUP_VALUE_ID_ORIG_FIELDID);

			if (pageAlreadySubmitted) {
				retVal = lookupValueId;
			} else if (!pageAlreadySubmitted && StringUtils.isNotBlank(lookupValueOrigId)) {
				retVal = lookupValueOrigId;
			} else {
				retVal = lookupValueId;
			}
		}

		return retVal;
	}

	/**
	 * Determines whether the page is new for the submission: it is not new if
	 * it has answers or if a page branching path leads away from it.
	 * 
	 * @param templateId Instance ID of the template
	 * @param submissionId Instance ID of the customer survey (KS_SRV_CustomerSurvey_base.179)
	 * @param pageId Instance ID of the page (KS_SRV_ContentsElementHTML.179)
	 * @return "true" if the page is a new page in the current navigation branch, "false" if it is not
	 * @throws Exception
	 */
	public String getIsPageNew(String templateId, String submissionId, String pageId) throws Exception {
		String retVal = "true";
		String form = "KS_SRV_PageQuestionAnswers_join";
		
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getHelperContext());
		String qual = "'700001850'=\"" + escapeQualificationValue(submissionId) + "\"" 
			+ " AND '700002303'=\"" + escapeQualificationValue(pageId) + "\"";
		
		// The answer count is taken on submission and page only, without the template; any answer
		// settles the result as false and the path check is skipped.
		Integer answerCount = helper.getEntryCount(form, qual);
		if (answerCount > 0) {
			//page has been answered, not new
			retVal = "false";
			
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler#getIsPageNew: qual [" + qual + "]" 
					+ " on form [" + form + "] resulted in [" + answerCount 
					+ "] results.");
			}
		} else {
			form = "KS_SRV_PageBranchingPath";
			helper = new ArsPrecisionHelper(getHelperContext());
			// The path query matches the previous-page field, so a page counts as not new once any
			// path entry records leaving it for another page.
			qual = "'700000800'=\"" + escapeQualificationValue(templateId) + "\" AND " 
					+ "'700001398'=\"" + escapeQualificationValue(submissionId) + "\" AND " 
					+ "'700002304'=\"" + escapeQualificationValue(pageId) + "\"";
			Integer pathCount = helper.getEntryCount(form, qual);
			if (pathCount > 0) {
				retVal = "false";
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("RemedyHandler#getIsPageNew: qual [" + qual + "]" 
					+ " on form [" + form + "] resulted in [" + pathCount 
					+ "] results.");
			}						
		}	
		
		if (logger.isDebugEnabled()) {
			logger.debug("RemedyHandler#getIsPageNew for submission: " + submissionId 
				+ " page " + pageId + " isPageNew = " + retVal);
		}
		
		return retVal;
	}

	int getLicensedSurveyCount() throws Exception {
		ArsHelper helper = new ArsHelper(getHelperContext(), SURVEY_TEMPLATE_FORM);
		// Counts by fetching every matching template and taking the list size; the fields in this
		// qualification are named rather than numbered.
		String listQualification = "'Application' = \"Kinetic Survey\" AND 'Category' != \"SYSTEM_DEFAULTS\"";
		List list = helper.doGetSimpleEntryList(listQualification);
		if (logger.isDebugEnabled()) {
			if (list != null && list.size() > 0) {
				logger.debug("RemedyHandler: qual [" + listQualification + "] on form [" + SURVEY_TEMPLATE_FORM
						+ "] resulted in [" + list.size() + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + listQualification + "] on form [" + SURVEY_TEMPLATE_FORM
						+ "] resulted in zero results.");
			}
		}
		return list.size();
	}

	int getLicensedRequestCount() throws Exception {
		ArsHelper helper = new ArsHelper(getHelperContext(), SURVEY_TEMPLATE_FORM);
		// Same count for request templates, also excluding the LAUNCHER_TEMPLATES category.
		String listQualification = "'Application' = \"Kinetic Request\" AND 'Category' != \"SYSTEM_DEFAULTS\" AND 'Category' != \"LAUNCHER_TEMPLATES\"";
		List list = helper.doGetSimpleEntryList(listQualification);
		if (logger.isDebugEnabled()) {
			if (list != null && list.size() > 0) {
				logger.debug("RemedyHandler: qual [" + listQualification + "] on form [" + SURVEY_TEMPLATE_FORM
						+ "] resulted in [" + list.size() + "] results.");
			} else {
				logger.debug("RemedyHandler: qual [" + listQualification + "] on form [" + SURVEY_TEMPLATE_FORM
						+ "] resulted in zero results.");
			}
		}
		return list.size();
	}

	public String getRedirectDestination(String templateInstanceId, String currentContext) {
		String retVal = "";
		
		// Try to retrieve the logout actions from the template catalog.
		try {
			if (templateInstanceId != null && templateInstanceId.trim().length() > 0) {
				Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
				Template template = systemAdapter.getTemplateByInstanceId(templateInstanceId);

				// Raise exception if template null.
				if (template == null) {
					throw new Exception(SURVEY_NOT_FOUND_MESSAGE);
				}
				ServiceCatalog serviceCatalog = (ServiceCatalog)systemAdapter.getServiceCatalogByCatalogId(template.getCatalogId());

				if (serviceCatalog != null) {
					String logoutAction = serviceCatalog.getLogoutAction();
					String logoutDestination = serviceCatalog.getLogoutDestination();

					if ("Go to Template".equals(logoutAction)) {
						retVal = currentContext + "/DisplayPage?srv=" + logoutDestination;
						
						if (logger.isDebugEnabled()) {
							logger.debug("Retrieved catalog \"" + template.getCatalogName() + "\" logout destination template \"" + retVal + "\"");
						}
					} else if ("Go to URL".equals(logoutAction) ) {
						if (!logoutDestination.contains("://")) {
							retVal = "http://" + logoutDestination;
						} else {
							retVal = logoutDestination;
						}

						if (logger.isDebugEnabled()) {
							logger.debug("Retrieved catalog \"" + template.getCatalogName() + "\" logout destination URL \"" + retVal + "\"");
						}
					}
				}
			}
		} catch (Exception e1) {
			logger.debug("Retrieving category fields for logout action failed.", e1);
		}

		// Try to retrieve the default logout return page.
		try {
			if (retVal.trim().length() == 0) {
				String home = getConfigurationValue("Logout Return Page");

				// A logout return page is configured.
				if (home.length() > 0) {
					// Look up the template by its display name.
					String templateQual = "'" + DISPLAY_NAME_FIELDID + "'=\"" + escapeQualificationValue(home) + "\"";
					SimpleEntry template = getSurveyTemplate(templateQual);
					
					String baseURL = (String)template.getEntryFieldValue(MIDTIERSERVER_FIELDID);
		            // No slash is added, so the template's mid-tier server value must end with one
		            // for the URL to be well formed.
		            retVal = baseURL + "DisplayPage?name=" + home;
		
		            if (logger.isDebugEnabled()) {
		                logger.debug("Retrieved System Configuration logout return page \"" + retVal + "\"");
		            }
				}
			}
		} catch (Exception e2) {
			logger.debug("Retrieving Logout Return Page configuration value failed.", e2);
		}
	
		return retVal;
	}
	
	/**
	 * Reads the three authentication fields of the template as the default user; no matching
	 * template throws.
	 */
	public static SimpleEntry getAuthenticationTemplateFields(String templateInstanceId) throws Exception {
		ArsPrecisionHelper aph = new ArsPrecisionHelper(getDefaultHelperContext());
		String[] includeFields = { AUTHENTICATION_REQUIRED, AUTHENTICATION_TYPE, AUTHENTICATION_URL };
		StringBuffer qual = new StringBuffer("'");
		qual.append(INSTANCEID_FIELDID);
		qual.append("'=\"");
		qual.append(escapeQualificationValue(templateInstanceId));
		qual.append("\"");

		SimpleEntry entry = aph.getFirstSimpleEntry(TEMPLATE_FORM, qual.toString(),
				includeFields);
		if (entry == null)
			throw new Exception("Template ID is incorrect.  No item found.");
		return entry;
	}

	/**
	 * Fetches every field of the helper's form except field 15, through ArsPrecisionHelper with
	 * the helper's offset. Arrays.asList returns a fixed-size list backed by the array, so callers
	 * cannot add or remove items.
	 */
	public List getSimpleEntriesList(ArsHelper helper, String qualification) throws Exception {
		ArsPrecisionHelper precisionHelper = new ArsPrecisionHelper(helper.getHelperContext());
		precisionHelper.setTimezoneOffset(helper.getHelperContext().getTimezoneOffset());
		Field[] fields = helper.getFieldList();
		ArrayList<String> fieldIdsVector = new ArrayList<String>();
		
		// skip field 15
		for (Field field : fields) {
			if (field.getFieldID() != 15) {
				fieldIdsVector.add(String.valueOf(field.getFieldID()));
			}
		}
		
		String[] fieldIds = new String[fieldIdsVector.size()];
		
		for (int i = 0; i < fieldIdsVector.size(); i++) {
			fieldIds[i] = fieldIdsVector.get(i).toString();
		}

		SimpleEntry[] entries = precisionHelper.getSimpleEntryList(helper.getFormName(), qualification, fieldIds);
		
		return Arrays.asList(entries);
	}
	
	/**
	 * Probes with a query for one fixed request ID; the query's result is not used. If any
	 * Throwable is thrown the method returns false and leaves the flag as it was, otherwise it
	 * sets supportForLongFields.
	 */
	public static boolean checkSupportForLongFields() {
	    try {
			RemedyHandler rh = new RemedyHandler();
			ArsHelper helper = new ArsHelper(RemedyHandler.getDefaultHelperContext(), RemedyHandler.SURVEY_PAGE_QUESTIONS_FORM);
			String qualification = "'1'=\"000000000000001\""; 
			rh.getSimpleEntriesList(helper, qualification);
			supportForLongFields = true;
	    } catch  (Throwable e) {
	    	return false;
		}
		return true;
	}
	/**
	 * Asks for the transient field on the first question entry; a Throwable returns false without
	 * changing the flag, and success sets supportForTransientFields.
	 */
	public static boolean checkSupportForTransientFields() {
	    try {
	    	ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
			String formName = RemedyHandler.SURVEY_QUESTIONS_FORM;
			String qual = "'1'!=$\\NULL$";
			String[] fieldIds = {RemedyHandler.SURVEY_QUESTION_TRANSIENT_ID};
			helper.getFirstSimpleEntry(formName, qual, fieldIds);
			supportForTransientFields = true;
	    } catch  (Throwable e) {
	    	return false;
		}
		return true;
	}

	/**
	 * Sets the flag only when a User entry comes back with field 124 among its items and clears it
	 * on any exception; when the query returns nothing the flag keeps its previous value. Returns
	 * the flag.
	 */
	public static boolean checkSupportForUserPasswordChange() {
		try {
	    	ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
			String formName = "User";
			String qual = "'1'!=$\\NULL$";
			String[] fieldIds = {"124"};
			SimpleEntry userEntry = helper.getFirstSimpleEntry(formName, qual, fieldIds);
			if (userEntry != null && userEntry.getEntryItems().containsKey("124")) {
				supportForUserPasswordChange = true;
			}
	    } catch  (Exception e) {
	    	supportForUserPasswordChange = false;
		}
		return supportForUserPasswordChange;
	}

	/**
	 * Stores the offset and pushes it into the current user's context when one exists; errors
	 * fetching the context are ignored. getHelperContext already applies tzOffset, so the context
	 * ends up with the new value either way.
	 */
	public void setTimezoneOffset(int tzOffset) {
		this.tzOffset = tzOffset;
		try {
			HelperContext hc = getHelperContext();
			if (hc != null) {
				if(hc.getTimezoneOffset() != tzOffset) {
					hc.setTimezoneOffset(tzOffset);
				}	
			}
		} catch (Exception e) {
		}
	}

	public int getTimezoneOffset() {
		return tzOffset;
	}
	
	/**
	 * Returns false without a query while supportForUserPasswordChange is false. Otherwise the
	 * user's record is found by login name, and the result is true only when field 124 reads Yes
	 * in any letter case.
	 */
	public static boolean isForcePwdChange(HelperContext hc) throws Exception {

		if (supportForUserPasswordChange) {
			ArsPrecisionHelper helper = new ArsPrecisionHelper(hc);
			String qual = "'101'=\"" + escapeQualificationValue(hc.getUserName()) + "\"";
			String[] fieldIds = {"124"};
			
			logger.trace("Checking if the user record for " + hc.getUserName() + " requires a password change");
			SimpleEntry userEntry = helper.getFirstSimpleEntry("User", qual, fieldIds);
			if (userEntry != null && userEntry.getEntryItems().containsKey("124")) {
				String resetPassword = (String) userEntry.getEntryFieldValue("124");
				logger.trace("Checking the reset password flag on entry: " + userEntry.getEntryId() + ": " + resetPassword);

				//reset password flag is set to "Yes" so the user needs to change their password
				if (resetPassword.equalsIgnoreCase("Yes")) {
					return true;
				}
			} else {
				if(userEntry == null) {
					logger.trace("The user record could not be retrieved");
				} else { 
					logger.trace("Field 124 could not be read for the user record");
				}
			}
		}
		return false;
	}

	/**
	 * Changes a user's password in three steps, in this order: log in with the current password to
	 * check it, submit the change through that user's own context, then log in with the new
	 * password to confirm it took effect. Each step fails with its own message.
	 */
	public static void changeUserPwd(String arLogin, String cPwd, String nPwd, String nPwdConfirm) throws Exception {
		HelperContext hc = null;
		//Check the login credentials
		
		try {
			hc = new HelperContext(arLogin, cPwd, getDefaultHelperContext().getServerName(),
					getDefaultHelperContext().getTcpPort(), getDefaultHelperContext().getRpcPort());
			hc.setClientType(DEFAULT_CLIENT_TYPE);
			hc.login();
		} catch (ARException e) {
			throw new Exception("The current password is incorrect.");
		}
		
		//Reset the password
		String passwordForm = "User Password Change";
		SimpleEntry passwordEntry = new SimpleEntry();
		passwordEntry.setFormName(passwordForm);
		ArsHelper helper = new ArsHelper(hc, passwordForm);

		passwordEntry.setEntryFieldValue("101", arLogin);
		passwordEntry.setEntryFieldValue("102", cPwd);
		passwordEntry.setEntryFieldValue("123", nPwd);
		passwordEntry.setEntryFieldValue("125", nPwdConfirm);
		
		try {
			helper.doSetSimpleEntry(passwordEntry);
			hc = null;
		} catch (ARException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage());
			}

			String msg = "An error has occurred on the server.";
			// The first status entry's appended text becomes the message shown to the user, passed
			// through SurveyUtilities.fixForHTML; with no status entries the generic message is
			// kept.
			List<StatusInfo> statusInfo = e.getLastStatus();
			if (statusInfo != null && !statusInfo.isEmpty()) {
				StatusInfo errorInfo = statusInfo.get(0);
				msg = errorInfo.getAppendedText();
			}
			
			throw new Exception(SurveyUtilities.fixForHTML(msg));
		}

		//Login with new password
		try {
			hc = new HelperContext(arLogin, nPwd, getDefaultHelperContext().getServerName(),
					getDefaultHelperContext().getTcpPort(), getDefaultHelperContext().getRpcPort());
			hc.setClientType(DEFAULT_CLIENT_TYPE);
			hc.login();
		} catch (ARException e) {
			throw new Exception("The password could not be updated, please contact your Administrator.");
		}
	}

	public static String findCatalogIdFromTemplate(String type, String templateId) throws Exception {
		// A type ending in srv means templateId is an instance ID; any other type means it is a
		// display name. The result is null when no template matches.
		String typeField = type.endsWith("srv") ? INSTANCEID_FIELDID : DISPLAY_NAME_FIELDID;
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getDefaultHelperContext());
		String[] fieldIds = { CATEGORY_INSTANCE_ID };
		StringBuilder qual = new StringBuilder("'");
		qual.append(typeField);
		qual.append("' = \"");
		qual.append(escapeQualificationValue(templateId));
		qual.append("\"");

		SimpleEntry template = helper.getFirstSimpleEntry(SURVEY_TEMPLATE_FORM, qual.toString(), fieldIds);
		
		String catalogId = null;
		
		if (template != null) {
			catalogId = template.getEntryFieldValue(CATEGORY_INSTANCE_ID);
		}
		
		return catalogId;		
	}

	//
	// Retrieve template ID by catalog ID and the "Name" field (not DisplayName)
	//
	public static String findCatalogTemplateByName(String catalogId, String name) throws Exception {
		// Returns null when the catalog has no template with that name.
		ArsPrecisionHelper helper = new ArsPrecisionHelper(getDefaultHelperContext());
		String[] fieldIds = { INSTANCEID_FIELDID };
		StringBuilder qual = new StringBuilder("'");
		qual.append(CATEGORY_INSTANCE_ID);
		qual.append("' = \"");
		qual.append(escapeQualificationValue(catalogId));
		qual.append("\" AND '");
		qual.append(SURVEYTEMPLATE_NAME_FIELDID);
		qual.append("' = \"");
		qual.append(escapeQualificationValue(name));
		qual.append("\"");

		SimpleEntry template = helper.getFirstSimpleEntry(SURVEY_TEMPLATE_FORM, qual.toString(), fieldIds);
		
		String templateId = null;
		
		if (template != null) {
			templateId = template.getEntryFieldValue(INSTANCEID_FIELDID);
		}
		
		return templateId;		
	}
	
	public int getFieldLimit(String formName, String fieldId) throws Exception {
		// Reads the limit from ArsHelper's global form cache; an unknown form or field throws. The
		// Integer is unboxed on return.
		Form form =  ArsHelper.getGlobalFormCache().getForm(formName);
		if (form == null) {
			throw new Exception("Form: " + formName +  " does not exist on server");
		}
		
		Integer limit = form.getFieldLimit(fieldId);
		if (limit == null) {
			throw new Exception("Field: " + fieldId +  " does not exist on form: " + formName);
		}
		
		return limit;
	}
	
	public static boolean isInitialStartup() {
		// Reads the INITIAL_STARTUP property value, ignoring case; before properties load it is
		// absent and the result is false. loadProperties, by contrast, sets the static
		// INITIAL_STARTUP from the key's presence alone.
		String initialStartupProperty = getProperties().getProperty("INITIAL_STARTUP");
		
		return "TRUE".equalsIgnoreCase(initialStartupProperty);
	}

	public static void setIsInitialStartup(boolean value) {
		// Sets the flag on the loaded properties object itself and stores it at the fixed path
		// config/ksrconfig.properties under the data directory, not at propertiesFilePath;
		// storeProperties encrypts the passwords on the way out, and a failed store is ignored.
		Properties updatedProperties = RemedyHandler.getProperties();
		updatedProperties.setProperty("INITIAL_STARTUP", String.valueOf(value));
		RemedyHandler.storeProperties(updatedProperties, SurveyUtilities.getDataDirectory() + File.separator + "config" + File.separator + "ksrconfig.properties");
	}
}

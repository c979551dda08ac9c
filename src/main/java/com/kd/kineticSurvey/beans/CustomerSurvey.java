package com.kd.kineticSurvey.beans;

import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.AnswerCreator;
import com.kd.kineticSurvey.impl.PostSubmitProcessor;
import com.kd.kineticSurvey.impl.QuestionDefaultHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.locking.LockException;
import com.kd.ksr.locking.SubmissionLock;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds the state of one customer's pass through a survey template: template settings, the current
 * page's HTML, and the identifiers that tie the base record, session, result and answers together.
 * Page loading, answer submission, validation and submission locking all read and write these
 * fields.
 */
public class CustomerSurvey {
	private String applicationName;
	private String customerSurveyStatus;
	private String category;
	private String categoryId;
	private String surveyHeaderText;
	private String questionsFileName;
	private String confirmationFileName;
	private String errorFileName;
	private String headerFileName;
	private String stylesheetFileName;
	private String javascriptFileName;
	private String questionsHtmlText;
	private String surveyDirectory;
	private String submitButtonText;
	private String headerTextStyle;
	private String displayRedirectPage;
	private boolean inlineHTML;
	private String submitConfirmationText;
	private boolean deployNow;
	private java.util.List resourcesEntries;
	private String firstName;
	private String lastName;
	private String companyName;
	private String companyID;
	private String contactInfoValue;
	private String surveyTemplateName;
	private String locale;
	private String attribute1;
	private String attribute2;
	private String attribute3;
	private String attribute4;
	private String attribute5;

	private String customerSurveyRequestID;
	private String surveyTemplateInstanceID;
	private String originatingForm;
	private String originatingID;
	private String originatingID_Display;
	private String integrationID;
	private boolean anonymous = true;

	private String surveyTemplateRequestID;

	private String customerSurveyInstanceID;
	private String surveyMethod;
	private boolean allowAnonymous;
	private String ipCallerId;
	private String customerSessionInstanceID;

	private String nextSurveyInstanceID;

	private String surveyTemplateStatus;
	private String surveyInstanceStatus;

	private Locale clientLocale;
	
	private String questions;	
	
	private RemedyHandler remedyHandler;
	private SimpleEntry customerSurveyBase = null;
	
	private String instanceID;
	private String advanceQuestionsHTML;
	private String headerImgTag;
	
	private String pageInstanceID;
	/**
	 * Slots 0-4 mirror attribute1-5 through their setters, and slots 5-63 are filled straight from
	 * the base entry in setCustomerSurveyBase, so the length must stay 64.
	 */
	private String[] attributes = new String[64];
	private java.util.Date createDate;
	private java.util.Date lastModifiedDate;
	private String submitter;
	private String lastModifiedBy;
	private String maxCharsOnSubmit;
	private String successMessage="";
	private String errorMessage="";
	private String customHeaderContent="";
	private boolean isExpired = false;
	private String styleInfo = "";
	private String submitType = "";
	
	/**
	 * Keys are request parameter names starting with "SRVQSTN_", kept case-sensitive; saveAnswers
	 * fills it and clearAnswers empties it.
	 */
	private Hashtable answers = new Hashtable();

	private boolean isNewPage = true;
	
	private String pageName;
	private String answersString;
	
	private Catalog catalog;
	private Template template;
 
private static final Logger logger = Logger.getLogger(CustomerSurvey.class);
	
	public CustomerSurvey() {}
	public CustomerSurvey(Locale clientLocale, Catalog catalog, Template template, RemedyHandler remedyHandler) throws Exception {
		this(clientLocale, catalog, template, remedyHandler, null);
	}
	
	
	/**
	 * A null base entry marks the survey as anonymous, and then none of the record fields are
	 * loaded.
	 */
	public CustomerSurvey(Locale clientLocale, Catalog catalog, Template template, RemedyHandler remedyHandler, SimpleEntry customerSurveyBase)
		throws Exception {
			
		this.anonymous = (customerSurveyBase == null);
		this.clientLocale = clientLocale;
		this.remedyHandler = remedyHandler;
		this.catalog = catalog;
		// The template has to be assigned before setCustomerSurveyBase runs, because that method
		// reads the template's display page.
		this.template = template;
		this.pageName = "";
		
		setCustomerSurveyBase(customerSurveyBase);

	}
	/**
	 * Copies template settings onto this object and sorts the template's resource attachments by
	 * type. The last attachment of a given type wins.
	 */
	public void loadSurveyInfo() throws Exception {
		
		Call call = Profiler.start("Load Template");
			
		setCategory(template.getCatalogName());
		setCategoryId(template.getCatalogId());
		setLocale(template.getLocale());
		setSurveyTemplateName(template.getName());
		setApplicationName(StringUtils.defaultString(template.getApplication()));
		setSurveyTemplateInstanceID(template.getInstanceId());
		setAuthenticationRequired(template.isAuthenticationRequired());
		// Page, session and expiry state only exist for a survey that already has a base record.
		if (customerSurveyBase != null) {
			setPageInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID));
			setCustomerSessionInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.CUSTOMERSESSION_FIELDID));
			// Set the expired flag from the customer survey status
			setStatus(customerSurveyBase.getEntryFieldValue(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID));
		}
		setSurveyTemplateRequestID(template.getId());
		setDisplayRedirectPage(template.getDisplayJsp());
		setSurveyDirectory(SurveyUtilities.getSurveysDirectory());
		setSurveyTemplateStatus(template.getStatus());
		setMaxCharsOnSubmit(RemedyHandler.MAX_CHARS_ON_SUBMIT);
		setCustomHeaderContent(template.getCustomHeaderContent());
		setInlineHTML(true);
		setAllowAnonymous(template.isAnonymousAllowed());
		
		// A null resource list leaves every file name unset. The stylesheet and javascript getters
		// then return "" and getHeaderImgTag returns "".
		List resourceList = remedyHandler.loadResources(getSurveyTemplateInstanceID());
		
		if (resourceList != null) {
			setResourcesEntries(resourceList);
			
			Iterator iterator = resourceList.iterator();
			SimpleEntry attachmentEntry;
			String attachmentType;
			String attachmentFileName;
			// The template instance id is URL-encoded, so resource paths resolve even when the id
			// holds reserved characters.
			String resourceDirectory = SurveyUtilities.CONTEXT_BASE_NAME +
			"surveys/" +
			URLEncoder.encode(getSurveyTemplateInstanceID(), "UTF-8") +
			"/";
			
			while(iterator.hasNext()) {
				attachmentEntry = (SimpleEntry) iterator.next();
				attachmentType = attachmentEntry.getEntryFieldValue(RemedyHandler.ATTACHMENTTYPE_FIELDID);
				attachmentFileName = attachmentEntry.getEntryFieldValue(RemedyHandler.ATTACHMENT_FILENAME_FIELDID);
				
				if (attachmentType.equals(RemedyHandler.HEADER_IMAGE_DESCRIPTOR)) {
					setHeaderFileName(resourceDirectory + attachmentFileName);
				} else if (attachmentType.equals(RemedyHandler.ERROR_PAGE_DESCRIPTOR)) {
					setErrorFileName(resourceDirectory + attachmentFileName);
				} else if (attachmentType.equals(RemedyHandler.STYLESHEET_DESCRIPTOR)) {
					setStylesheetFileName(resourceDirectory + attachmentFileName);
				} else if (attachmentType.equals(RemedyHandler.JAVASCRIPT_DESCRIPTOR)) {
					setJavascriptFileName(resourceDirectory + attachmentFileName);
				} else if (attachmentType.equals(RemedyHandler.QUESTIONSFILE_DESCRIPTOR)) {
					setQuestionsFileName(resourceDirectory + attachmentFileName);
					// A separate questions file means the page HTML is not inline.
					setInlineHTML(false);
				} else if (attachmentType.equals(RemedyHandler.CONFIRMATION_PAGE_DESCRIPTOR)) {
					setConfirmationFileName(resourceDirectory + attachmentFileName);
				}
			} // end of WHILE
		}

		call.stop();
	}
	/**
	 * This method will load the current page of the survey into the CustomerSurvey object.
	 */
	public void loadPageInfo() throws Exception {
		Call call = Profiler.start("Load Page");
		boolean answersFilledIn = false;

		// insertQuestionAnswerValues is given this object with its instance id briefly switched to
		// the looked-up result, so the original id is kept here to put back.
		String saveCustomerSurveyInstanceID = this.getCustomerSurveyInstanceID();
		
		String displayPage = "";
		String lookupId = "";
		// load last page user was on
		if (getPageInstanceID() != null && getPageInstanceID().trim().length() != 0){
			SurveyPage page = null;
			// A stored next-page id is read from the page cache. A blank one makes the handler
			// work out the next page.
			String nextPageId = customerSurveyBase.getEntryFieldValue(RemedyHandler.NEXTPAGEINSTANCEID_FIELDID);
			if (StringUtils.isBlank(nextPageId))
			{
				page = getRemedyHandler().getNextPage(getSurveyTemplateInstanceID(), getPageInstanceID(), getCustomerSessionInstanceID(), getCustomerSurveyRequestID(), true);
			}
			else
			{
				// Get the next page from the page cache
				Page nextPageBean = PageCache.getPageByInstanceId(this.getSurveyTemplateInstanceID(), nextPageId);

				// If the page was not found, try a second time
				if (nextPageBean == null)
				{
					if (logger.isTraceEnabled())
						logger.trace("Failed to read the next page from the provided page id " + nextPageId + ", retrying");
						
					// The cache lookup is tried a second time before giving up. If both tries
					// fail, page stays null and the current page fields are left as they were.
					nextPageBean = PageCache.getPageByInstanceId(this.getSurveyTemplateInstanceID(), nextPageId);
					if (nextPageBean == null && logger.isTraceEnabled())
						logger.trace("Failed a second time to read the next page from the provided page id " + nextPageId);
				}
				if (nextPageBean != null)
				{
					page = getRemedyHandler().buildSurveyPage(nextPageBean);
				}
			}
			if (page != null) {
				logger.info("Loading secondary page for template \"" + template.getSourceGroup() + "\" named \""
					+ page.getPageName() + "\" which is type \"" + page.getPageType() + "\".");
				setPageInstanceID(page.getPageInstanceID());
				if (logger.isDebugEnabled())
					logger.debug("Populating dynamic text elements for template \"" + template.getSourceGroup() + "\".");
				page.populateDynamicText(getClientLocale(), getRemedyHandler(), getCustomerSurveyBase(),
					getCustomerSurveyInstanceID());
				setQuestions(page.getPageHTML());

				setSuccessMessage(page.getSuccessMessage());
				setErrorMessage(page.getErrorMessage());
				
				setStyleInfo(page.getStyleInfo());
				
				displayPage = page.getDisplayRedirectPage();
				if (displayPage != null && displayPage.length() > 0){
					// use displayRedirectPage for this page, if specified
					setDisplayRedirectPage(displayPage);
				} else {
					// otherwise, use the template's default display
					setDisplayRedirectPage(template.getDisplayJsp());
				}
				
				// set if it is new or if it has been submitted
				setIsNewPage(page);
				
				setPageName(page.getPageName());
				
				lookupId = page.retrieveLookupId(getRemedyHandler(), getCustomerSurveyRequestID(), getSurveyTemplateInstanceID(), !getIsNewPage());

				if (lookupId.trim().length() > 0) {	
					
					if (logger.isDebugEnabled())
						logger.debug("Collecting existing answers for template \"" + template.getSourceGroup() + "\".");
					
					page.setLookupValueId(lookupId);
					SimpleEntry originatingEntry = getRemedyHandler().getSurveyResultEntry(page.getLookupValueId());
					// Answers are copied only when the looked-up result belongs to this page's
					// template. A result from another template gets default values instead.
					String originatingTemplateId = originatingEntry.getEntryFieldValue("700002203");
					String templateId = page.getSurveyInstanceID();
					if (templateId.equals(originatingTemplateId)){
						// Without a submit type on a new page, only insert the default values
						if (StringUtils.isBlank(this.getSubmitType()) && this.getIsNewPage()){
							String pageContent = QuestionDefaultHandler.insertQuestionDefaultValues(this, page.getPageHTML(), originatingEntry);
							setQuestions(pageContent);
						}
						else{
							//Load question answered by this user.					
							//Set instance id to the original result being editted
							this.setCustomerSurveyInstanceID(page.getLookupValueId());				
							String pageContent = QuestionDefaultHandler.insertQuestionAnswerValues(this, page.getPageHTML(), false, originatingEntry);
							setQuestions(pageContent);
							this.setCustomerSurveyInstanceID(saveCustomerSurveyInstanceID);
						}
					}
					else{
						String pageContent = QuestionDefaultHandler.insertQuestionDefaultValues(this, page.getPageHTML());					
						setQuestions(pageContent);
					}
					// Marks the page as filled so the default-value pass at the end does not
					// overwrite these answers.
					answersFilledIn = true;
				}
			}
		}
		else {
			// get the beginning page
			SimpleEntry pageEntry = remedyHandler.getInitalSurveyPageEntry(getSurveyTemplateInstanceID());
			if (pageEntry != null) {
				logger.info("Loading initial page for template \"" + template.getSourceGroup() + "\".");
				setQuestions(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_ELEMENT_HTML));
				setPageInstanceID(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_INSTANCE_ID));

				// Set the page style on the survey to be referenced in the styles published on the page for the survey form
				setStyleInfo(pageEntry.getEntryFieldValue(RemedyHandler.PAGE_STYLE_FIELD_ID));
				
				displayPage = pageEntry.getEntryFieldValue(RemedyHandler.DISPLAY_REDIRECTPAGE_FIELDID);
				if (displayPage != null && displayPage.length() > 0){
					// use displayRedirectPage for this page, if specified
					setDisplayRedirectPage(displayPage);
				} else {
					// otherwise, use the template's default display
					setDisplayRedirectPage(template.getDisplayJsp());
				}

				//Populate the default values with the original answers for matching questions / options.
				setPageName(pageEntry.getEntryFieldValue("700001203"));
				// The initial page comes as a raw entry, so a SurveyPage is built from it. That
				// lets dynamic text and lookup handling run the same way as on later pages.
				SurveyPage page = new SurveyPage(getRemedyHandler());
				page.setPageName(getPageName());
				page.setTemplateName(getSurveyTemplateName());
				page.setSurveyInstanceID(getSurveyTemplateInstanceID());
				page.setPageInstanceID(getPageInstanceID());
				page.setPageHTML(questions);
				page.setDisplayRedirectPage(getDisplayRedirectPage());
				
				if (logger.isDebugEnabled())
					logger.debug("Populating dynamic text elements for template \"" + template.getSourceGroup() + "\".");
				page.populateDynamicText(getClientLocale(), getRemedyHandler(), getCustomerSurveyBase(),
					getCustomerSurveyInstanceID());
				setQuestions(page.getPageHTML());
					
				setIsNewPage(page);
				lookupId = page.retrieveLookupId(getRemedyHandler(), getCustomerSurveyRequestID(), getSurveyTemplateInstanceID(), !getIsNewPage());
				if (lookupId.trim().length() > 0) {
					page.setLookupValueId(lookupId);
					SimpleEntry originatingEntry = getRemedyHandler().getSurveyResultEntry(page.getLookupValueId());
					String originatingTemplateId = originatingEntry.getEntryFieldValue("700002203");
					String templateId = page.getSurveyInstanceID();
					if (templateId.equals(originatingTemplateId)){
						//Load question answered by this user.					
						//Set instance id to the original result being editted
						this.setCustomerSurveyInstanceID(page.getLookupValueId());				
						String pageContent = QuestionDefaultHandler.insertQuestionAnswerValues(this, page.getPageHTML(), false, originatingEntry);
						setQuestions(pageContent);
						this.setCustomerSurveyInstanceID(saveCustomerSurveyInstanceID);
					}
					else{
						String pageContent = QuestionDefaultHandler.insertQuestionDefaultValues(this, page.getPageHTML());					
						setQuestions(pageContent);
					}
					answersFilledIn = true;
				}
				// Runs again after the lookup, because the instance id may have been switched and
				// restored in between.
				setIsNewPage(page);

			}
		}
		
		// check for questions with default text values that may need to be specified
		if (getIsNewPage() && (lookupId.trim().length() == 0 || lookupId.trim().equals(this.getCustomerSurveyInstanceID())) && !answersFilledIn) {
			String pageContent = QuestionDefaultHandler.insertQuestionDefaultValues(this, questions);
			setQuestions(pageContent);
		}
		
		call.stop();
	}
	
	/**
	 * A lock is keyed by this survey's instance id, the template and the session's user context. A
	 * customer session must be set before any lock method is called.
	 */
	public SubmissionLock getSubmissionLock() throws LockException{
		SubmissionLock submissionLock = SubmissionLock.getLock(this.getCustomerSurveyInstanceID(), template, this.getCustomerSession().getUserContext());
		return submissionLock;
	}
	
	public boolean isSubmissionLocked() throws LockException{
		return SubmissionLock.isSubmissionLocked(this.getSubmissionLock());
	}
	
	public boolean isSubmissionLockedByCurrentUser() throws LockException{
		return SubmissionLock.userOwnsSubmissionLock(this.getSubmissionLock(), this.getCustomerSession().getUserContext());
	}

	public void lockSubmission() throws LockException{
		SubmissionLock.createLock(this.getCustomerSurveyInstanceID(), template, this.getCustomerSession().getUserContext());
	}	
	
	public void unlockSubmission() throws LockException{
		SubmissionLock.unLock(this.getSubmissionLock());
	}
	
	public void updateSubmissionLock(SubmissionLock existingLock) throws LockException{
		SubmissionLock.updateLock(existingLock);
	}

	public void updateSubmissionLock() throws LockException{
		SubmissionLock.updateLock(this.getSubmissionLock());
	}
	/**
	 * A null or empty field id writes nothing, so questions without a mapping leave the entry
	 * untouched.
	 */
	private void setFieldMapValue(SimpleEntry surveyBaseEntry, String mapFieldID, String answerValue) {
			if (mapFieldID != null && mapFieldID.length() > 0)
		surveyBaseEntry.setEntryFieldValue(mapFieldID, answerValue);
	}
	
	private void setDatasetMapValue(SimpleEntry surveyBaseEntry, String mapFieldID, String answerValue) {
		if (mapFieldID != null && mapFieldID.length() > 0)
			surveyBaseEntry.setEntryFieldValue(mapFieldID, answerValue);
	}
	/**
	 * This method handles submitting all of the questions and their answers for a page.
	 * 
	 * The answers will be submitted to KS_SRV_SurveyAnswer.
	 * 
	 * @param answerSubmissionMap
	 * @param sessionID
	 * @param recordingId
	 * @throws Exception
	 */
	protected void submitAnswers(Map<String, String> answerSubmissionMap, String sessionID, String recordingId) throws Exception {
		submitAnswers(answerSubmissionMap, sessionID, recordingId, false);
	}
	/**
	 * This method handles submitting all of the questions and their answers for a page.
	 * 
	 * The answers will be submitted to KS_SRV_SurveyAnswer.
	 * If answers for the page already existed, they will be updated.
	 * 
	 * @param answerSubmissionMap
	 * @param sessionID
	 * @param recordingId
	 * @throws Exception
	 */
	protected Page submitAnswers(Map<String, String> answerSubmissionMap, String sessionID, String recordingId, boolean returnNextPage) throws Exception{

		Page nextPageBean = null;
		
		Call call = Profiler.start("Submit Answers");
		
		Call processingDataCall = Profiler.start("Processing Data");
		
		SimpleEntry surveyBaseEntry = new SimpleEntry();
		
		surveyBaseEntry.setFormName("KS_SRV_CustomerSurvey_base");
		surveyBaseEntry.setEntryItems(new Hashtable());
		
		// A request id holding the literal text "null" is treated as absent, so a new base entry
		// is created instead of an update.
		if (getCustomerSurveyRequestID() != null && !getCustomerSurveyRequestID().equals("null")){
			surveyBaseEntry.setEntryId(getCustomerSurveyRequestID());
		}
		
		//If not yet in progress, set to in progress.
		if (this.getCustomerSurveyStatus() == null || "New".equalsIgnoreCase(this.getCustomerSurveyStatus())){
			surveyBaseEntry.setEntryFieldValue(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID, "In Progress");
		}		
		surveyBaseEntry.setEntryFieldValue(RemedyHandler.IPCALLERID_FIELDID, getIpCallerId());
		surveyBaseEntry.setEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID, getPageInstanceID());	
		surveyBaseEntry.setEntryFieldValue(RemedyHandler.SURVEYTEMPLATE_INSTANCEID_FIELDID, getSurveyTemplateInstanceID());	
		surveyBaseEntry.setEntryFieldValue(RemedyHandler.SURVEYTEMPLATE_NAME_FIELDID, getSurveyTemplateName());			
		
		 // Anonymous indicator   
		if (this.isAnonymous())
			surveyBaseEntry.setEntryFieldValue(RemedyHandler.ISANONYMOUS_FIELDID, "0");
		
		Map<String, Answer> answerMap = new HashMap<String, Answer>();
		Map<String, SimpleEntry> answerEntryMap = new HashMap<String, SimpleEntry>();
		Map<String, List<SimpleEntry>> checkboxQuestions = new HashMap<String, List<SimpleEntry>>();
		Map<String, SimpleEntry> checkboxParents = new HashMap<String, SimpleEntry>();
		// Existing Answers keyed on top level question id
		Map<String, SimpleEntry> existingAnswersMap = new HashMap<String, SimpleEntry>();
		// Key is question id, array contains two elements, field id, value
		Map<String, String[]> datasetMappings = new HashMap<String, String[]>();
		Map<String, String[]> fieldMappings = new HashMap<String, String[]>();
		
		// Existing answers are keyed by their question id (field 179), so each question on the
		// page can be matched to its earlier answer.
		List<SimpleEntry> pageAnswers = remedyHandler.getPageAnswers(getSurveyTemplateInstanceID(), getCustomerSurveyInstanceID(), getPageInstanceID());
		
		if (pageAnswers != null) {
			for (SimpleEntry answerEntry : pageAnswers) {
				String questionId = answerEntry.getEntryFieldValue("179");
				existingAnswersMap.put(questionId, answerEntry);
			}
		}

		// Questions come from the page cache. The loop needs a non-null page for the current
		// instance ids.
		Page page = PageCache.getPageByInstanceId(getSurveyTemplateInstanceID(), getPageInstanceID());
		 
		for (SimpleEntry questionEntry : page.getPageQuestionsList()) {
			// question instance id
			String questionInstanceID = questionEntry.getEntryFieldValue("179");
			// Form parameters are named "SRVQSTN_" plus the question instance id. A missing
			// parameter gives null, which the truncation helpers also return as null.
			String unlimitedAnswer = answerSubmissionMap.get("SRVQSTN_" + questionInstanceID);
			
			// Truncate the answer to the maximum field lengths
			String fullAnswer = truncateFullAnswer(unlimitedAnswer);
			String shortAnswer = truncateShortAnswer(unlimitedAnswer);
			
			String fieldMapNumber = questionEntry.getEntryFieldValue("700001123");

			if (StringUtils.isNotBlank(fieldMapNumber)) {
				// Offset the field map number to the answer viewer field id
				Integer answerViewerNumber = Integer.valueOf(fieldMapNumber) + 700004000;
				fieldMappings.put(questionInstanceID, new String[]{answerViewerNumber.toString(), shortAnswer});
			}

			String datasetMappingFieldId = questionEntry.getEntryFieldValue("700060521");

			if (StringUtils.isNotBlank(datasetMappingFieldId)) {
				String datasetAnswer = fullAnswer;
				// A positive field limit truncates the answer by bytes. A limit of zero or below
				// keeps the full answer as it is.
				int fieldLimit = this.getRemedyHandler().getFieldLimit("KS_SRV_CustomerSurvey_base", datasetMappingFieldId);
					
				if (fieldLimit > 0)
					datasetAnswer = SurveyUtilities.truncateBytes(fullAnswer, fieldLimit);
				
				datasetMappings.put(questionInstanceID, new String[]{datasetMappingFieldId, datasetAnswer});
			}
			
			SimpleEntry answerEntry = new SimpleEntry();
			answerEntry.setFormName("KS_SRV_SurveyAnswer");
			
			answerEntry.setEntryFieldValue("700001890", questionInstanceID);
			
			answerEntry.setEntryFieldValue("700001398", getCustomerSessionInstanceID());	
	
			answerEntry.setEntryFieldValue("112", this.template.getSubmissionGroup());
			// Use the truncated answers				
			answerEntry.setEntryFieldValue("700002832", fullAnswer);
			answerEntry.setEntryFieldValue("700001832", shortAnswer);
			
			// When the full answer had to be truncated, the untruncated text goes into a third
			// field. Otherwise that field is cleared with an empty Value.
			if (!StringUtils.equals(fullAnswer, unlimitedAnswer)) {
				answerEntry.setEntryFieldValue("700003832", unlimitedAnswer);
			} else {
				answerEntry.setEntryFieldValue("700003832", new Value());
			}
				
			String selectionDisplayOption = questionEntry.getEntryFieldValue("700005010");
			
			// Is this a new answer, or an update to an existing answer
			SimpleEntry existingAnswerEntry = existingAnswersMap.get(questionInstanceID);
			String existingAnswerValue = null;
			boolean isExistingCheckboxParent = false;

			if (existingAnswerEntry != null) {
				// Reusing the existing entry's id turns the write into an update of the earlier
				// answer.
				answerEntry.setEntryFieldValue("1", existingAnswerEntry.getEntryFieldValue("70004108"));
				
				existingAnswerValue = existingAnswerEntry.getEntryFieldValue("700002832");
				String existingInstanceId = existingAnswerEntry.getEntryFieldValue("179");
				String existingElementId = existingAnswerEntry.getEntryFieldValue("700001080");
				String existingDataType = existingAnswerEntry.getEntryFieldValue("700000002");
				
				// A checkbox parent that already exists is never queued here. Its value is rebuilt
				// from its children below.
				if ("List".equals(existingDataType) && "Checkbox".equals(selectionDisplayOption)
							&& ("QLAYER_" + existingInstanceId).equals(existingElementId))
					isExistingCheckboxParent = true;
			}

			if (!isExistingCheckboxParent) {

				// Blank answers are queued for deletion only when an earlier answer exists. A
				// blank answer with no earlier one creates nothing.
				if (StringUtils.isBlank(fullAnswer)) {

					// Delete an existing answer if the new answer was empty
					String answerEntryId = answerEntry.getEntryFieldValue("1");

					if (answerEntryId != null && answerEntryId.length() > 0) {
						answerEntry.setEntryFieldValue("7", "Delete");
						answerEntryMap.put(questionInstanceID, answerEntry);
					}
				} else if (existingAnswerValue == null || !existingAnswerValue.equals(unlimitedAnswer)) {
					// Queue new or changed answers for creation
					answerEntryMap.put(questionInstanceID, answerEntry);			
				}
			}

			// Build the structures necessary for handling pulling the checkbox parent answers together
			if ("Checkbox".equals(selectionDisplayOption)) {
				String questChoiceID = questionEntry.getEntryFieldValue("700000856");
				String parentQuestID = questionEntry.getEntryFieldValue("700000855");

				List<SimpleEntry> checkboxChildren = checkboxQuestions.get(parentQuestID);

				if (checkboxChildren == null) {
					checkboxChildren = new ArrayList<SimpleEntry>();
					checkboxQuestions.put(parentQuestID, checkboxChildren);
				}

				// A checkbox entry with a choice id is a child option; one without is the parent
				// that collects the children.
				if (StringUtils.isNotBlank(questChoiceID))
					checkboxChildren.add(answerEntry);
				else
					checkboxParents.put(parentQuestID, answerEntry);
			}
		
			answerMap.put(questionInstanceID, new Answer(questionEntry, answerEntry));
		}
		
		// Collate checkbox answers here
		for (String parentQuestionId : checkboxParents.keySet()) {
			String parentValue = null;
			List<SimpleEntry> childAnswerEntryList = checkboxQuestions.get(parentQuestionId);

			// Non-blank child values are joined with ", ". For example, "Red", "" and "Blue" give
			// "Red, Blue". If every child is blank, the parent value stays null.
			for (SimpleEntry childAnswerEntry : childAnswerEntryList) {
				String childValue = childAnswerEntry.getEntryFieldValue("700002832");

				if (StringUtils.isNotBlank(childValue)) {
					if (StringUtils.isNotBlank(parentValue))
						parentValue = parentValue + ", " + childValue;
					else
						parentValue = childValue;
				}
			}
			// Update the entry and field maps
			Answer parentAnswer = answerMap.get(parentQuestionId);
			// The merged value also replaces the short value held for the field and dataset
			// mappings, so those see the whole selection.
			parentAnswer.setFullAnswer(parentValue);

			if (fieldMappings.containsKey(parentQuestionId)) {
				String[] fieldMap = fieldMappings.get(parentQuestionId);

				if (StringUtils.isNotBlank(fieldMap[0])) {
					fieldMap[1] = parentValue;

					fieldMappings.put(parentQuestionId, fieldMap);
				}
			}

			if (datasetMappings.containsKey(parentQuestionId)) {
				String[] datasetMap = datasetMappings.get(parentQuestionId);

				if (StringUtils.isNotBlank(datasetMap[0])) {
					datasetMap[1] = parentValue;

					datasetMappings.put(parentQuestionId, datasetMap);
				}
			}
		}

		// Dataset mappings are skipped for approvals originating from this template
		if (!"Approval".equalsIgnoreCase(this.submitType) || !surveyTemplateName.equals(this.originatingForm)){
			for (String questionInstanceID : datasetMappings.keySet()) {
				String[] datasetMap = datasetMappings.get(questionInstanceID);
	
				if (datasetMap != null && datasetMap.length == 2)
					setDatasetMapValue(surveyBaseEntry, datasetMap[0], datasetMap[1]);
			}
		}

		processingDataCall.stop();

		// An empty or "null" request id means this call creates the base entry. That choice also
		// controls the create-time flag and the post-submit task filters.
		boolean runCreateTaskFilters = (StringUtils.isBlank(getCustomerSurveyRequestID()) || getCustomerSurveyRequestID().equals("null"));

		// This flag is only set when the base entry is created
		if (runCreateTaskFilters)
			surveyBaseEntry.setEntryFieldValue("770000500", "False");
		
		String requestId = remedyHandler.submitSurveyBase(surveyBaseEntry);

		// Try again if the request id didnt return
		if (requestId == null || requestId.length() == 0)
		{
			if (logger.isTraceEnabled())
				logger.trace("Failed to submit the base submission, trying a second time");
			// A second submit is made if the first returns no request id.
			requestId = remedyHandler.submitSurveyBase(surveyBaseEntry);
		}
				
		setCustomerSurveyRequestID(requestId);
		logger.info("Submitted entry " + getCustomerSurveyRequestID() + " for template \"" + template.getSourceGroup()
		    + "\" to form " + "KS_SRV_CustomerSurvey_base");
		
		// Get CSRV and set them on the CustomerSurvey object
		String csrv = this.getCustomerSurveyInstanceID();
		if (StringUtils.isBlank(csrv))
		{
			try
			{
				// The instance id is fetched only the first time. On failure it is retried once
				// when a request id exists. The same value then becomes both the survey and the
				// session instance id.
				csrv = remedyHandler.getCustSurveyInstanceId(getCustomerSurveyRequestID());
			}
			catch (Exception e)
			{
				// If the ID can not be retrieved, try again if the customer survey request id is set, otherwise
				// pass it through
				if (getCustomerSurveyRequestID() != null)
				{
					if (logger.isTraceEnabled())
						logger.trace("Failed to retrieve the base submission for KSR " + getCustomerSurveyRequestID() + ", trying a second time");
					csrv = remedyHandler.getCustSurveyInstanceId(getCustomerSurveyRequestID());
				}
			}

			setCustomerSurveyInstanceID(csrv);
			setCustomerSessionInstanceID(csrv);
		}
		
		// Cache the answers of this page before the answer entries are created
		AnswerCache.addPageQuestions(getSurveyTemplateInstanceID(), getCustomerSurveyInstanceID(), getPageInstanceID(), new ArrayList<Answer>(answerMap.values()));
		
		// Handle the question mappings to the result entry
		SimpleEntry entry = remedyHandler.getResultEntry(getCustomerSurveyInstanceID());
		
		// With no result entry yet, a new active one is built that links survey, session and
		// template.
		if (entry == null)
		{
			entry = new SimpleEntry();
			
			entry.setFormName("KS_SRV_SurveyResult");
			entry.setEntryItems(new Hashtable());
			entry.setEntryFieldValue("7", "Active");
			entry.setEntryFieldValue("700001850", this.getCustomerSurveyInstanceID());
			entry.setEntryFieldValue("700001398", this.getCustomerSessionInstanceID());
			entry.setEntryFieldValue("700000800", this.getSurveyTemplateInstanceID());
			
		}
				
		for (String questionInstanceID : fieldMappings.keySet()) {
			String[] fieldMap = fieldMappings.get(questionInstanceID);

			String mapFieldID = fieldMap[0];
			String answerValue = fieldMap[1];
			// The question-id field sits 1000 below its answer field, for example 700004005
			// becomes 700003005.
			String questionFieldID = String.valueOf(Integer.valueOf(mapFieldID) - 1000);

			setFieldMapValue(entry, questionFieldID, questionInstanceID);
			setFieldMapValue(entry, mapFieldID, answerValue);
		}

		remedyHandler.setResultEntry(entry);
		
		SurveyPage nextPage = getRemedyHandler().getNextPage(getSurveyTemplateInstanceID(),
				getPageInstanceID(), getCustomerSessionInstanceID(), getCustomerSurveyRequestID(), true);
		
		// Get the next page bean from the cache
		nextPageBean = PageCache.getPageByInstanceId(this.getSurveyTemplateInstanceID(), nextPage.getPageInstanceID());
				
		// Write the next page id to the base entry in a separate update
		SimpleEntry baseCsrv = new SimpleEntry(surveyBaseEntry.getFormName(), getCustomerSurveyRequestID());
		baseCsrv.setEntryItems(new Hashtable());
		
		baseCsrv.setEntryFieldValue(RemedyHandler.NEXTPAGEINSTANCEID_FIELDID, nextPageBean.getInstanceId());
		remedyHandler.submitSurveyBase(baseCsrv);
		
		getRemedyHandler().createPageBranchingPath(getSurveyTemplateInstanceID(), getCustomerSessionInstanceID(), getPageInstanceID(), nextPageBean.getInstanceId());		
		
		Call delegateAnswerCall = Profiler.start("Delegate Answer Creation");
		
		// Create answers		
		PostSubmitProcessor submitProcessor = new PostSubmitProcessor(this, getPageInstanceID(), nextPageBean, runCreateTaskFilters);
		AnswerCreator answerCreator = new AnswerCreator(submitProcessor, answerEntryMap, sessionID, recordingId);

		// Answer creation and the post-submit processing run on their own thread. The caller gets
		// the next page without waiting for them.
		Thread answerCreatorThread = new Thread(answerCreator);
		answerCreatorThread.start();
		
		delegateAnswerCall.stop();
		
		call.stop();
		
		return nextPageBean;
	}
	
	/**
	 * Returns null for a blank answer. Otherwise it truncates to the form's field byte limit, or
	 * to 4000 bytes if that limit cannot be read. A limit of zero or below gives null.
	 */
	private String truncateFullAnswer(String answer) {
		String result = null;
		
		if (StringUtils.isNotBlank(answer)) {
			try {
				int fieldLimit = getRemedyHandler().getFieldLimit("KS_SRV_SurveyAnswer", "700002832");
				
				if (fieldLimit > 0)
					result = SurveyUtilities.truncateBytes(answer, fieldLimit);
			} catch (Exception e) {
				if (logger.isDebugEnabled())
					logger.debug("Failed to get the answer field length, using default of 4000", e);
				
				result = SurveyUtilities.truncateBytes(answer, 4000);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null for a blank answer, otherwise at most 255 bytes.
	 */
	private String truncateShortAnswer(String answer) {
		String result = null;
		
		if (StringUtils.isNotBlank(answer)) {
			// The max length for the short answer field is a coded value of 255
			result = SurveyUtilities.truncateBytes(answer, 255);
		}
		
		return result;
	}
	
	public Map cachedEntries = new HashMap();
	private String nextCustSurveyInstanceID;
	/**
	 * @return Returns the cachedEntries.
	 */
	public Map getCachedEntries() {
		return cachedEntries;
	}

	public void checkFileDeployment() throws Exception {
		getRemedyHandler().deploySurvey(getSurveyTemplateInstanceID(), getSurveyTemplateRequestID(), getResourcesEntries(), false);
	}
	
	
	//////////////////////////////////////////////////
	////////////////// Getters & Setters /////////////
	//////////////////////////////////////////////////

	 /**
	 * @return Returns the customerSurveyStatus.
	 */
	public String getCustomerSurveyStatus() {
		return customerSurveyStatus;
	}
	/**
	 * @param customerSurveyStatus The customerSurveyStatus to set.
	 */
	public void setCustomerSurveyStatus(String customerSurveyStatus) {
		this.customerSurveyStatus = customerSurveyStatus;
	}
	/**
	 * @return Returns the category.
	 */
	public String getCategory() {
		return category;
	}
	/**
	 * @param category The category to set.
	 */
	public void setCategory(String category) {
		this.category = category;
	}
	/**
	 * @return Returns the categoryId.
	 */
	public String getCategoryId() {
		return categoryId;
	}
	/**
	 * @param categoryId The categoryId to set.
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	/**
	 * @return Returns the surveyHeaderText.
	 */
	public String getSurveyHeaderText() {
		if (surveyHeaderText == null) {
			surveyHeaderText = "";	
		}
		return surveyHeaderText;
	}
	/**
	 * @param surveyHeaderText The surveyHeaderText to set.
	 */
	public void setSurveyHeaderText(String surveyHeaderText) {
		this.surveyHeaderText = surveyHeaderText;
	}
	/**
	 * @return Returns the questionsFileName.
	 */
	public String getQuestionsFileName() {
		return questionsFileName;
	}
	/**
	 * @param questionsFileName The questionsFileName to set.
	 */
	public void setQuestionsFileName(String questionsFileName) {
		this.questionsFileName = questionsFileName;
	}
	/**
	 * @return Returns the confirmationFileName.
	 */
	public String getConfirmationFileName() {
		return confirmationFileName;
	}
	/**
	 * @param confirmationFileName The confirmationFileName to set.
	 */
	public void setConfirmationFileName(String confirmationFileName) {
		this.confirmationFileName = confirmationFileName;
	}
	/**
	 * @return Returns the errorFileName.
	 */
	public String getErrorFileName() {
		return errorFileName;
	}
	/**
	 * @param errorFileName The errorFileName to set.
	 */
	public void setErrorFileName(String errorFileName) {
		this.errorFileName = errorFileName;
	}
	/**
	 * @return Returns the headerFileName.
	 */
	public String getHeaderFileName() {
		return headerFileName;
	}
	/**
	 * @param headerFileName The headerFileName to set.
	 */
	public void setHeaderFileName(String headerFileName) {
		this.headerFileName = headerFileName;
	}
	/**
	 * @return Returns the stylesheetFileName.
	 */
	public String getStylesheetFileName() {
		if (stylesheetFileName == null) {
			return "";
		}
		return stylesheetFileName;
	}
	/**
	 * @param stylesheetFileName The stylesheetFileName to set.
	 */
	public void setStylesheetFileName(String stylesheetFileName) {
		this.stylesheetFileName = stylesheetFileName;
	}
	/**
	 * @return Returns the javascriptFileName.
	 */
	public String getJavascriptFileName() {
		if (javascriptFileName == null) {
			return "";
		}
		return javascriptFileName;
	}
	/**
	 * @param javascriptFileName The javascriptFileName to set.
	 */
	public void setJavascriptFileName(String javascriptFileName) {
		this.javascriptFileName = javascriptFileName;
	}
	
	
	/**
	 * @return Returns the questionsHtmlText.
	 */
	public String getQuestionsHtmlText() {
		return questionsHtmlText;
	}
	/**
	 * @param questionsHtmlText The questionsHtmlText to set.
	 */
	public void setQuestionsHtmlText(String questionsHtmlText) {
		this.questionsHtmlText = questionsHtmlText;
	}
	/**
	 * @return Returns the surveyDirectory.
	 */
	public String getSurveyDirectory() {
		return surveyDirectory;
	}
	/**
	 * @param surveyDirectory The surveyDirectory to set.
	 */
	public void setSurveyDirectory(String surveyDirectory) {
		this.surveyDirectory = surveyDirectory;
	}
	/**
	 * @return Returns the submitButtonText.
	 */
	public String getSubmitButtonText() {
		return submitButtonText;
	}
	/**
	 * @param submitButtonText The submitButtonText to set.
	 */
	public void setSubmitButtonText(String submitButtonText) {
		this.submitButtonText = submitButtonText;
	}
	/**
	 * @return Returns the headerTextStyle.
	 */
	public String getHeaderTextStyle() {
		return headerTextStyle;
	}
	/**
	 * @param headerTextStyle The headerTextStyle to set.
	 */
	public void setHeaderTextStyle(String headerTextStyle) {
		this.headerTextStyle = headerTextStyle;
	}
	/**
	 * @return Returns the displayRedirectPage.
	 */
	public String getDisplayRedirectPage() {
		return displayRedirectPage;
	}
	/**
	 * @param displayRedirectPage The displayRedirectPage to set.
	 */
	public void setDisplayRedirectPage(String displayRedirectPage) {
		this.displayRedirectPage = displayRedirectPage;
	}
	/**
	 * @return Returns the inlineHTML.
	 */
	public boolean isInlineHTML() {
		return inlineHTML;
	}
	/**
	 * @param inlineHTML The inlineHTML to set.
	 */
	public void setInlineHTML(boolean inlineHTML) {
		this.inlineHTML = inlineHTML;
	}
	/**
	 * @return Returns the submitConfirmationText.
	 */
	public String getSubmitConfirmationText() {
		return submitConfirmationText;
	}
	/**
	 * @param submitConfirmationText The submitConfirmationText to set.
	 */
	public void setSubmitConfirmationText(String submitConfirmationText) {
		this.submitConfirmationText = submitConfirmationText;
	}
	/**
	 * @return Returns the deployNow.
	 */
	public boolean isDeployNow() {
		return deployNow;
	}
	/**
	 * @param deployNow The deployNow to set.
	 */
	public void setDeployNow(boolean deployNow) {
		this.deployNow = deployNow;
	}
	private boolean isTargetedChain = false;

	/**
	 * @return Returns the firstName.
	 */
	public String getFirstName() {
		return firstName;
	}
	/**
	 * @param firstName The firstName to set.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	/**
	 * @return Returns the lastName.
	 */
	public String getLastName() {
		return lastName;
	}
	/**
	 * @param lastName The lastName to set.
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	/**
	 * @return Returns the companyName.
	 */
	public String getCompanyName() {
		return companyName;
	}
	/**
	 * @param companyName The companyName to set.
	 */
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	/**
	 * @return Returns the companyID.
	 */
	public String getCompanyID() {
		return companyID;
	}
	/**
	 * @param companyID The companyID to set.
	 */
	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}
	/**
	 * @return Returns the contactInfoValue.
	 */
	public String getContactInfoValue() {
		return contactInfoValue;
	}
	/**
	 * @param contactInfoValue The contactInfoValue to set.
	 */
	public void setContactInfoValue(String contactInfoValue) {
		this.contactInfoValue = contactInfoValue;
	}
	/**
	 * @return Returns the surveyTemplateName.
	 */
	public String getSurveyTemplateName() {
		return surveyTemplateName;
	}
	/**
	 * @param surveyTemplateName The surveyTemplateName to set.
	 */
	public void setSurveyTemplateName(String surveyTemplateName) {
		this.surveyTemplateName = surveyTemplateName;
	}
	/**
	 * @return Returns the locale.
	 */
	public String getLocale() {
		return locale;
	}
	/**
	 * @param locale The locale to set.
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}
	/**
	 * @return Returns the attribute1.
	 */
	public String getAttribute1() {
		return attribute1;
	}
	/**
	 * @param attribute1 The attribute1 to set.
	 */
	public void setAttribute1(String attribute1) {
		this.attribute1 = attribute1;
		attributes[0] = attribute1;
	}
	/**
	 * @return Returns the attribute2.
	 */
	public String getAttribute2() {
		return attribute2;
	}
	/**
	 * @param attribute2 The attribute2 to set.
	 */
	public void setAttribute2(String attribute2) {
		this.attribute2 = attribute2;
		attributes[1] = attribute2;
	}
	/**
	 * @return Returns the attribute3.
	 */
	public String getAttribute3() {
		return attribute3;
	}
	/**
	 * @param attribute3 The attribute3 to set.
	 */
	public void setAttribute3(String attribute3) {
		this.attribute3 = attribute3;
		attributes[2] = attribute3;
	}
	/**
	 * @return Returns the attribute4.
	 */
	public String getAttribute4() {
		return attribute4;
	}
	/**
	 * @param attribute4 The attribute4 to set.
	 */
	public void setAttribute4(String attribute4) {
		this.attribute4 = attribute4;
		attributes[3] = attribute4;
	}
	/**
	 * @return Returns the attribute5.
	 */
	public String getAttribute5() {
		return attribute5;
	}
	/**
	 * @param attribute5 The attribute5 to set.
	 */
	public void setAttribute5(String attribute5) {
		this.attribute5 = attribute5;
		attributes[4] = attribute5;
	}
	
	/**
	 * @return Returns the surveyTemplateInstanceID.
	 */
	public String getSurveyTemplateInstanceID() {
		return surveyTemplateInstanceID;
	}
	/**
	 * @param surveyTemplateID The surveyTemplateInstanceID to set.
	 */
	public void setSurveyTemplateInstanceID(String surveyTemplateID) {
		this.surveyTemplateInstanceID = surveyTemplateID;
	}
	/**
	 * @return Returns the originatingForm.
	 */
	public String getOriginatingForm() {
		return originatingForm;
	}
	/**
	 * @param originatingForm The originatingForm to set.
	 */
	public void setOriginatingForm(String originatingForm) {
		this.originatingForm = originatingForm;
	}
	/**
	 * @return Returns the originatingID.
	 */
	public String getOriginatingID() {
		return originatingID;
	}
	/**
	 * @param originatingID The originatingID to set.
	 */
	public void setOriginatingID(String originatingID) {
		this.originatingID = originatingID;
	}
	/**
	 * @return Returns the originatingID_Display.
	 */
	public String getOriginatingID_Display() {
		return originatingID_Display;
	}
	/**
	 * @param originatingID_Display The originatingID_Display to set.
	 */
	public void setOriginatingID_Display(String originatingID_Display) {
		this.originatingID_Display = originatingID_Display;
	}
	/**
	 * @return Returns the integrationID.
	 */
	public String getIntegrationID() {
		return integrationID;
	}
	/**
	 * @param integrationID The integrationID to set.
	 */
	public void setIntegrationID(String integrationID) {
		this.integrationID = integrationID;
	}
	/**
	 * @return Returns the customerSurveyRequestID.
	 */
	public String getCustomerSurveyRequestID() {
		return customerSurveyRequestID;
	}
	/**
	 * @param customerSurveyRequestID The customerSurveyRequestID to set.
	 */
	public void setCustomerSurveyRequestID(String customerSurveyRequestID) {
		this.customerSurveyRequestID = customerSurveyRequestID;
	}
	/**
	 * @return Returns the anonymous.
	 */
	public boolean isAnonymous() {
		return anonymous;
	}
	/**
	 * @param anonymous The anonymous to set.
	 */
	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}
	/**
	 * @return Returns the surveyTemplateRequestID.
	 */
	public String getSurveyTemplateRequestID() {
		return surveyTemplateRequestID;
	}
	/**
	 * @param surveyTemplateRequestID The surveyTemplateRequestID to set.
	 */
	public void setSurveyTemplateRequestID(String surveyTemplateRequestID) {
		this.surveyTemplateRequestID = surveyTemplateRequestID;
	}
	/**
	 * @return Returns the customerSurveyInstanceID.
	 */
	public String getCustomerSurveyInstanceID() {
		return customerSurveyInstanceID;
	}
	/**
	 * @param customerSurveyInstanceID The customerSurveyInstanceID to set.
	 */
	public void setCustomerSurveyInstanceID(String customerSurveyInstanceID) {
		this.customerSurveyInstanceID = customerSurveyInstanceID;
	}
	/**
	 * @return Returns the surveyMethod.
	 */
	public String getSurveyMethod() {
		return surveyMethod;
	}
	/**
	 * @return Returns the resourcesEntries.
	 */
	public java.util.List getResourcesEntries() {
		return resourcesEntries;
	}
	/**
	 * @return Returns the allowAnonymous.
	 */
	public boolean isAllowAnonymous() {
		return allowAnonymous;
	}
	
	/**
	 * @return Returns the answersString.
	 */
	public String getAnswersString() {
		return answersString;
	}
	/**
	 * @param surveyMethod The surveyMethod to set.
	 */
	public void setSurveyMethod(String surveyMethod) {
		this.surveyMethod = surveyMethod;
	}
	/**
	 * @param resourcesEntries The resourcesEntries to set.
	 */
	public void setResourcesEntries(java.util.List resourcesEntries) {
		this.resourcesEntries = resourcesEntries;
	}
	/**
	 * @param allowAnonymous The allowAnonymous to set.
	 */
	public void setAllowAnonymous(boolean allowAnonymous) {
		this.allowAnonymous = allowAnonymous;
	}	
	/**
	 * @param answersString The answersString to set.
	 */
	public void setAnswersString(String answersString) {
		this.answersString = answersString;
	}

	
	
	/**
	 * @return Returns the ipCallerId.
	 */
	public String getIpCallerId() {
		return ipCallerId;
	}
	/**
	 * @param ipCallerId The ipCallerId to set.
	 */
	public void setIpCallerId(String ipCallerId) {
		this.ipCallerId = ipCallerId;
	}
	/**
	 * @return Returns the customerSessionInstanceID.
	 */
	public String getCustomerSessionInstanceID() {
		return customerSessionInstanceID;
	}
	/**
	 * @return Returns the nextSurveyInstanceID.
	 */
	public String getNextSurveyInstanceID() {
		return nextSurveyInstanceID;
	}
	/**
	 * @return Returns the surveyTemplateStatus.
	 */
	public String getSurveyTemplateStatus() {
		return surveyTemplateStatus;
	}
	/**
	 * @return Returns the surveyInstanceStatus.
	 */
	public String getSurveyInstanceStatus() {
		return surveyInstanceStatus;
	}
	/**
	 * @param customerSessionInstanceID The customerSessionInstanceID to set.
	 */
	public void setCustomerSessionInstanceID(String customerSessionInstanceID) {
		this.customerSessionInstanceID = customerSessionInstanceID;
	}
	/**
	 * @param nextSurveyInstanceID The nextSurveyInstanceID to set.
	 */
	public void setNextSurveyInstanceID(String nextSurveyInstanceID) {
		this.nextSurveyInstanceID = nextSurveyInstanceID;
	}
	
	/**
	 * @return Returns the questions.
	 */
	 public String getQuestions() {
		// The hidden token field is added for every class except CustomerSurveyReview. It needs a
		// customer session with a request, and is added only when an HTTP session already exists,
		// since getSession(false) does not create one.
		StringBuilder questionHtml = new StringBuilder(questions);
		if (!this.getClass().equals(CustomerSurveyReview.class)) {
			HttpSession httpSession = getCustomerSession().getRequest().getSession(false);
			if (httpSession != null) {
				questionHtml.append("<input type=\"hidden\"")
						.append(" name=\"").append("CsrfToken")
						.append("\"")
						.append(" id=\"").append("CsrfToken")
						.append("\"")
						.append(" value=\"")
						.append(httpSession.getAttribute("CsrfToken"))
						.append("\"")
						.append("/>\n");
			}
		}
		return questionHtml.toString();
	}
	/**
	 * @param questions The questions to set.
	 */
	public void setQuestions(String questions) {
		this.questions = questions;
	}
	/**
	 * @param surveyTemplateStatus The surveyTemplateStatus to set.
	 */
	public void setSurveyTemplateStatus(String surveyTemplateStatus) {
		this.surveyTemplateStatus = surveyTemplateStatus;
	}
	/**
	 * @param surveyInstanceStatus The surveyInstanceStatus to set.
	 */
	public void setSurveyInstanceStatus(String surveyInstanceStatus) {
		this.surveyInstanceStatus = surveyInstanceStatus;
	}
	/**
	 * @return Returns the clientLocale.
	 */
	public Locale getClientLocale() {
		return clientLocale;
	}
	
	/**
	 * @param clientLocale The clientLocale to set.
	 */
	public void setClientLocale(Locale clientLocale) {
		this.clientLocale = clientLocale;
	}
	/**
	 * @return Returns the nextCustSurveyInstanceID.
	 */
	public String getNextCustSurveyInstanceID() {
		return nextCustSurveyInstanceID;
	}

	
	/**
	 * @param nextCustSurveyInstanceID The nextCustSurveyInstanceID to set.
	 */
	public void setNextCustSurveyInstanceID(String nextCustSurveyInstanceID) {
		// Any non-empty next id marks the survey as a targeted chain. Setting it to empty
		// afterwards does not clear that flag.
		if (nextCustSurveyInstanceID!=null && !nextCustSurveyInstanceID.equals("")) {
			setIsTargetedChain(true);
		}
		this.nextCustSurveyInstanceID = nextCustSurveyInstanceID;
	}
	/**
	 * @return Returns the isTargetedChain.
	 */
	public boolean isTargetedChain() {
		return isTargetedChain;
	}
	/**
	 * @param isTargetedChain The isTargetedChain to set.
	 */
	public void setIsTargetedChain(boolean isTargetedChain) {
		this.isTargetedChain = isTargetedChain;
	}
	
	
	/**
	 * @return Returns the remedyHandler.
	 */
	public RemedyHandler getRemedyHandler() {
		return remedyHandler;
	}
	/**
	 * @return Returns the customerSurveyBase.
	 */
	public SimpleEntry getCustomerSurveyBase() {
		return customerSurveyBase;
	}
	/**
	 * @return Returns the instanceID.
	 */
	public String getInstanceID() {
		return instanceID;
	}
	
	/**
	 * @return Returns the advanceQuestionsHTML.
	 */
	public String getAdvanceQuestionsHTML() {
		return advanceQuestionsHTML;
	}
	
    public String getHeaderImgTag() {
        // Built once and then cached. The tag is left open so the page can add its own attributes
        // and closing bracket.
        if (headerImgTag==null) {
			if (getHeaderFileName()!=null) {
	            headerImgTag = "<img src='"+getHeaderFileName()+"'";
	        }
	    	else {
	    		headerImgTag = "";
	    	}
        }
		return headerImgTag;
	}
    /**
	 * @return Returns the pageInstanceID.
	 */
	public String getPageInstanceID() {
		return pageInstanceID;
	}
	/**
	 * @return Returns the attributes.
	 */
	public String[] getAttributes() {
		return attributes;
	}
	/**
	 * @return Returns the createDate.
	 */
	public java.util.Date getCreateDate() {
		return createDate;
	}
	/**
	 * @return Returns the lastModifiedDate.
	 */
	public java.util.Date getLastModifiedDate() {
		return lastModifiedDate;
	}
	/**
	 * @return Returns the submitter.
	 */
	public String getSubmitter() {
		return submitter;
	}
	
	/**
	 * @return Returns the submitType.
	 */
	public String getSubmitType() {
		return submitType;
	}
	/**
	 * @return Returns the lastModifiedBy.
	 */
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}
	/**
	 * @return Returns the maxCharsOnSubmit.
	 */
	public String getMaxCharsOnSubmit() {
		return maxCharsOnSubmit;
	}
	/**
	 * @return Returns the successMessage.
	 */
	public String getSuccessMessage() {
		return successMessage;
	}
	/**
	 * @return Returns the errorMessage.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * @return Returns the customHeaderContent.
	 */
	public String getCustomHeaderContent() {
		if (customHeaderContent == null) {
			return "";	
		}
		return customHeaderContent;
	}

	public String getStyleInfo() {
		if (styleInfo == null) {
			return "";	
		}
		return styleInfo;
	}

	/**
	 * @return Returns the applicationName.
	 */
	public String getApplicationName() {
		return applicationName;
	}
	/**
	 * @return Returns the isExpired.
	 */
	public boolean isExpired() {
		return isExpired;
	}
	
	/**
	 * @param remedyHandler The remedyHandler to set.
	 */
	public void setRemedyHandler(RemedyHandler remedyHandler) {
		this.remedyHandler = remedyHandler;
	}
	/**
	 * @param customerSurveyBase The customerSurveyBase to set.
	 */
	public void setCustomerSurveyBase(SimpleEntry customerSurveyBase) 
		throws Exception {
		this.customerSurveyBase = customerSurveyBase;
		
		if (customerSurveyBase != null) {
			// The create and modified dates must match this pattern. A value that cannot be parsed
			// throws, and the exception passes up to the constructor.
			DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

			setInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID));

			
			setAttribute1(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE1_FIELDID));
			setAttribute2(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE2_FIELDID));
			setAttribute3(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE3_FIELDID));
			setAttribute4(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE4_FIELDID));
			setAttribute5(customerSurveyBase.getEntryFieldValue(RemedyHandler.ATTRIBUTE5_FIELDID));

			// Generically loop through the attributes after attribute 5
			String[] attributes = getAttributes();
			String id = "";
			// Attributes 6-64 use field ids built from "7000018" and a two-digit index. For
			// example, i=6 gives 700001806 into slot 5, and i=64 gives 700001864 into slot 63.
			for (int i = 6; i <= 64; i++) {
				id = "7000018";
				if (i < 10)
					id = id + "0";
				id = id + i;
				attributes[i-1] = customerSurveyBase.getEntryFieldValue(id);			
			}
			
			setCompanyID(customerSurveyBase.getEntryFieldValue(RemedyHandler.COMPANYID_FIELDID));
			setCompanyName(customerSurveyBase.getEntryFieldValue(RemedyHandler.COMPANYNAME_FIELDID));
				
			setContactInfoValue(customerSurveyBase.getEntryFieldValue(RemedyHandler.CONTACTINFOVALUE_FIELDID));

			setCustomerSurveyRequestID(customerSurveyBase.getEntryFieldValue(RemedyHandler.REQUESTID_FIELDID));
			setCustomerSurveyStatus(customerSurveyBase.getEntryFieldValue(RemedyHandler.STATUS_FIELDID));

 			setFirstName(customerSurveyBase.getEntryFieldValue(RemedyHandler.FIRSTNAME_FIELDID));
 			setLastName(customerSurveyBase.getEntryFieldValue(RemedyHandler.LASTNAME_FIELDID));

			setOriginatingForm(customerSurveyBase.getEntryFieldValue(RemedyHandler.ORIGINATINGFORM_FIELDID));	
			setOriginatingID(customerSurveyBase.getEntryFieldValue(RemedyHandler.ORIGINATIONID_FIELDID));	
			setOriginatingID_Display(customerSurveyBase.getEntryFieldValue(RemedyHandler.ORIGINATIONID_DISPLAY_FIELDID));	
			
			setIntegrationID(customerSurveyBase.getEntryFieldValue(RemedyHandler.INTEGRATIONID_FIELDID));		

			setCustomerSurveyInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID));
			setSurveyInstanceStatus(customerSurveyBase.getEntryFieldValue(RemedyHandler.STATUS_FIELDID));
			setDisplayRedirectPage(template.getDisplayJsp());	
		
			setNextCustSurveyInstanceID(customerSurveyBase.getEntryFieldValue(RemedyHandler.NEXT_CUSTSURVEY_FIELDID));
			
			setCreateDate(serverDateFormat.parse(customerSurveyBase.getEntryFieldValue(RemedyHandler.CREATEDATE_FIELDID)));
			setSubmitter(customerSurveyBase.getEntryFieldValue(RemedyHandler.SUBMITTER_FIELDID));
			setLastModifiedDate(serverDateFormat.parse(customerSurveyBase.getEntryFieldValue(RemedyHandler.LASTMODIFIED_DATE_FIELDID)));
			setLastModifiedBy(customerSurveyBase.getEntryFieldValue(RemedyHandler.LASTMODIFIEDBY_FIELDID));
			setSubmitType(customerSurveyBase.getEntryFieldValue(RemedyHandler.CUSTOMER_SUBMIT_TYPE));

		}
	}
	/**
	 * @param instanceID The instanceID to set.
	 */
	public void setInstanceID(String instanceID) {
		this.instanceID = instanceID;
	}
	/**
	 * @param advanceQuestionsHTML The advanceQuestionsHTML to set.
	 */
	public void setAdvanceQuestionsHTML(String advanceQuestionsHTML) {
		this.advanceQuestionsHTML = advanceQuestionsHTML;
	}
	/**
	 * @param pageInstanceID The pageInstanceID to set.
	 */
	public void setPageInstanceID(String pageInstanceID) {
		this.pageInstanceID = pageInstanceID;
	}
	/**
	 * @param attributes The attributes to set.
	 */
	public void setAttributes(String[] attributes) {
		this.attributes = attributes;
	}
	/**
	 * @param createDate The createDate to set.
	 */
	public void setCreateDate(java.util.Date createDate) {
		this.createDate = createDate;
	}
	/**
	 * @param lastModifiedDate The lastModifiedDate to set.
	 */
	public void setLastModifiedDate(java.util.Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	
	/**
	 * @param submitType The submitType to set.
	 */
	public void setSubmitType(String submitType) {
		this.submitType = submitType;
	}
	/**
	 * @param submitter The submitter to set.
	 */
	public void setSubmitter(String submitter) {
		this.submitter = submitter;
	}
	/**
	 * @param lastModifiedBy The lastModifiedBy to set.
	 */
	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}
	/**
	 * @param maxCharsOnSubmit The maxCharsOnSubmit to set.
	 */
	public void setMaxCharsOnSubmit(String maxCharsOnSubmit) {
		this.maxCharsOnSubmit = maxCharsOnSubmit;
	}
	/**
	 * @param successMessage The successMessage to set.
	 */
	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}
	/**
	 * @param errorMessage The errorMessage to set.
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	/**
	 * @param customHeaderContent The customHeaderContent to set.
	 */
	public void setCustomHeaderContent(String customHeaderContent) {
		this.customHeaderContent = customHeaderContent;
	}
	
	public void setStatus(String status) {
		//		 Set Expired flag, if the status is 'Expired'
		this.isExpired = (status.equalsIgnoreCase("expired"));
	}

	public void setStyleInfo(String styleInfo) {
		this.styleInfo = styleInfo;
	}
	
	/**
	 * @param applicationName The applicationName to set.
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	/**
	 * @param customerSession the customerSession to set
	 */
	public void setCustomerSession(CustomerSession customerSession) {
		this.customerSession = customerSession;
	}
	/**
	 * @param authenticationRequired the authenticationRequired to set
	 */
	public void setAuthenticationRequired(boolean authenticationRequired) {
		this.authenticationRequired = authenticationRequired;
	}
	
	/**
	 * True when the entry whose instance id equals parentId has its required field set to "true",
	 * ignoring case.
	 */
	private boolean isRadioCheckboxRequired(String parentId, String pageInstanceID) throws Exception {
		Iterator it = remedyHandler.getQuestionEntries(this.getSurveyTemplateInstanceID(), pageInstanceID).iterator();
		while (it.hasNext()) {
			SimpleEntry se = (SimpleEntry) it.next();
			if (se.getEntryFieldValue("179").equals(parentId)) {
				String sRequired = se.getEntryFieldValue("700001177");
				if (sRequired.equalsIgnoreCase("true")) return true;
			}
		}
		return false;
	}
	
	/**
	 * Answers are a string of "SRVQSTN_<id>=value" items ending with "<#NEXT#>". A value that is
	 * only whitespace counts as unanswered.
	 */
	private boolean isRadioCheckboxAnswered(String questionID, String answers) {
		boolean bValue = false;
		if (answers.contains("SRVQSTN_" + questionID)) {
			int answerStart = answers.indexOf("=", answers.indexOf("SRVQSTN_" + questionID)) + 1;
			int answerEnd = answers.indexOf("<#NEXT#>", answerStart);
			String theAnswer = answers.substring(answerStart, answerEnd);
			if (theAnswer.trim().length() > 0) {
				bValue = true;
			}
		}
		return bValue;
	}
	
	/**
	 * Maps each required checkbox or radio parent id to "true" once any of its options is
	 * answered, and to "false" otherwise. A "true" is never turned back to "false".
	 */
	private Hashtable getRequiredRadioCheckboxAnswers(String answers, String pageInstanceID) throws Exception {
		Hashtable reqQuestions = new Hashtable();
		String surveyTemplateInstanceId = this.getSurveyTemplateInstanceID();
		List questionEntries = remedyHandler.getQuestionEntries(surveyTemplateInstanceId, pageInstanceID);
		Iterator it = null;
		
		if (questionEntries != null && questionEntries.size() > 0) {
			it = questionEntries.iterator();
			while (it.hasNext()) {
				SimpleEntry se = (SimpleEntry) it.next();
				String questionType = se.getEntryFieldValue("700000002");
				String listType = se.getEntryFieldValue("700005010");
				
				if (questionType.equalsIgnoreCase("List") && (listType.equalsIgnoreCase("Checkbox") || listType.equalsIgnoreCase("Radio Button"))) {
					String instanceId = se.getEntryFieldValue("179");
					String parentId = se.getEntryFieldValue("700000855");
					String required = se.getEntryFieldValue("700001177");
					boolean bReq = false;
					// A parent entry carries its own required flag, while a child entry takes it
					// from its parent.
					if (instanceId.equals(parentId)) {
						bReq = required.equalsIgnoreCase("true");
					} else {
						bReq = isRadioCheckboxRequired(parentId, pageInstanceID);
					}
					
					if (bReq) {					
						if (reqQuestions.containsKey(parentId)) {
							// If we already know that the considered parent does not have any required answer,
							// check with the current question id. If current id has an answer check with
							// that id otherwise just continue with the next entry;
							// if current id does not have an answer chack with parent id into the hashtable
							String hasAnswer = (String) reqQuestions.get(parentId);
							if (hasAnswer.equalsIgnoreCase("false")) {
								hasAnswer = (isRadioCheckboxAnswered(instanceId, answers) ? "true" : "false");
								if (hasAnswer.equalsIgnoreCase("true"))
									reqQuestions.put(parentId, hasAnswer);
							}
						} else {
							// this parent id does not exist into the hashtable, create it
							String hasAnswer = (isRadioCheckboxAnswered(instanceId, answers) ? "true" : "false");
							reqQuestions.put(parentId, hasAnswer);
						}
					}
				}
			}
		}			
		
		return reqQuestions;
	}
	
	/*
	 * Parse incoming parameters looking for questions with constraints. 
	 * If any is found, perform the constraint check. If it fails, assign error message and return false.
	 * If no constraint is found or all constraints evaluate without any problem, return true
	 */
	public boolean validateAnswers(String answers, String pageInstanceID) throws Exception {
		boolean retVal = true;
		
		clearAnswers();
		
		Hashtable questionInfos = new Hashtable();
		String surveyTemplateInstanceId = this.getSurveyTemplateInstanceID();
		List questionEntries = remedyHandler.getQuestionEntries(surveyTemplateInstanceId, pageInstanceID);
		Iterator it = null;
		
		if (questionEntries != null && questionEntries.size() > 0) {
			it = questionEntries.iterator();
			String aValue = "";
			
			while (it.hasNext()) {
				boolean mustValidate = false;
				SimpleEntry se = (SimpleEntry) it.next();
				
				aValue = se.getEntryFieldValue("700001177");
				// A question is checked if it is required or has a non-blank pattern.
				if (aValue != null && aValue.equalsIgnoreCase("true")) mustValidate = true;
				
				aValue = se.getEntryFieldValue("700008001");
				if (aValue != null && aValue.trim().length() > 0) mustValidate = true;
				
				if (mustValidate) {
					QuestionValidationInfo qvi = new QuestionValidationInfo();
					qvi.setQuestionID(se.getEntryFieldValue("179"));
					qvi.setRegExMessage(se.getEntryFieldValue("700001190"));
					qvi.setRegExPattern(se.getEntryFieldValue("700008001"));
					qvi.setRequiredQuestion(se.getEntryFieldValue("700001177"));
					qvi.setRequiredQuestionMessage(se.getEntryFieldValue("700001179"));
					questionInfos.put(qvi.getQuestionID(), qvi);
				}
			}
		}
			
		Hashtable requiredRadioCheckboxes = getRequiredRadioCheckboxAnswers(answers, pageInstanceID);
		StringBuilder errorMessageAddon = new StringBuilder();
		
		// Checks run when the page has checked questions; required list groups are looked up
		// per question below.
		if (questionInfos.size() > 0 && requiredRadioCheckboxes != null) {
			QuestionValidationInfo qvi = null;
			String questionID = "";
			String listAnswered = null;
		
			Enumeration keys = questionInfos.keys();
			while (keys.hasMoreElements()) {
				// get the question
				questionID = (String)keys.nextElement();
				// get information about required parent retrieved before
				listAnswered = (String) requiredRadioCheckboxes.get(questionID);
				// get information about the question, its parent, if is required, etc
				qvi = (QuestionValidationInfo) questionInfos.get(questionID);
				
				// Required list groups are judged by their parent entry alone and skip the
				// per-answer checks below.
				if (listAnswered != null) {
					if (listAnswered.equalsIgnoreCase("false")) {
						retVal = false;
						errorMessageAddon.append(qvi.getRequiredQuestionMessage());
						errorMessageAddon.append("\\n");
					}
					continue;
				}
				
				if (answers.contains("SRVQSTN_" + questionID)) {
					int answerStart = answers.indexOf("=", answers.indexOf("SRVQSTN_" + questionID)) + 1;
					int answerEnd = answers.indexOf("<#NEXT#>", answerStart);
					String theAnswer = answers.substring(answerStart, answerEnd);
				
					if (qvi.isRequiredQuestion() && theAnswer.trim().length() == 0) {
						// check only for empty value, no matter what the question type is
						retVal = false;
						errorMessageAddon.append(qvi.getRequiredQuestionMessage());
						errorMessageAddon.append("\\n");
					}
					
					// The pattern has to match the whole untrimmed answer, and empty answers are
					// never matched against it.
					if (qvi.regExExists() && theAnswer.trim().length() > 0 && !theAnswer.matches(qvi.getRegExPattern())) {
						// when data entered don't match the pattern, no matter what the question type is
						retVal = false;
						errorMessageAddon.append(qvi.getRegExMessage());
						errorMessageAddon.append("\\n");
					}
				}
				
			}
		}
		if (!retVal) {
			if (errorMessage.trim().length() > 0) {
				errorMessage += "\\n";
			}
			errorMessage += errorMessageAddon.toString();
		}
		return retVal;
	}
	//Memorize the user current answers into a hashtable. The values are stored on name-value based.
	//The name refers directly to the response parameter name.  WARNING: CASE SENSITIVE.  Example: SRVQSTN_<INSTANCE ID>
	public Hashtable getAnswers(){	
		return answers;
	}
	
	public CustomerSession getCustomerSession() {
		return this.customerSession;
	}
	
	public boolean isAuthenticationRequired() {
		return authenticationRequired;
	}
	//Save the answers for the current question group.
	//The answers are stored as key in the Hashtable being built in the memory.  
	//The name refers directly to the response question parameter name.  WARNING: CASE SENSITIVE.  Example: SRVQSTN_<INSTANCE ID>
	public void saveAnswers(HttpServletRequest request){	
		
		// Only parameters starting with "SRVQSTN_" are kept. A parameter seen again replaces the
		// earlier value.
		Enumeration iterator = request.getParameterNames();
		String parameterName;
		while (iterator.hasMoreElements()){
			parameterName = (String)iterator.nextElement();
			if (parameterName.startsWith("SRVQSTN_")) { 
				String value = request.getParameter(parameterName);
				answers.put(parameterName, value);
			}
		}
	}	
	
	//Clear the answers cache.
	public void clearAnswers(){
		this.answers.clear();
	}	
	public boolean getIsNewPage() {
		return isNewPage;
	}
	public void setIsNewPage(String isNewPage) {
		this.isNewPage = Boolean.valueOf(isNewPage);
	}	
	
	private void setIsNewPage(SurveyPage page){
		String isPageNew = "false";
		// A completed survey always counts its pages as not new, without asking the handler.
		if (!"Completed".equalsIgnoreCase(this.getCustomerSurveyStatus()))
			isPageNew = page.retrieveIsPageNew(this.getRemedyHandler(), this.getCustomerSurveyInstanceID(), this.getSurveyTemplateInstanceID());
		
		this.setIsNewPage(isPageNew);		
	}	
	/**
	 * @param pageName the pageName to set
	 */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}	
	
	/**
	 * @return the pageName
	 */
	public String getPageName() {
		return this.pageName;
	}	
	public Catalog getCatalog(){
		return this.catalog;
	}
	public Template getTemplate() {
		return this.template;
	}
	private CustomerSession customerSession = null;

	private boolean authenticationRequired;
	
	/**
	 * Validation settings for one question. Null inputs keep the defaults, and regExExists is true
	 * only for a non-blank pattern.
	 */
	private class QuestionValidationInfo {
		private String  questionID = "";	// KS_SRV_Question : Instance ID
		private boolean regExExists = false;
		private String  regExPattern = ""	;	// KS_SRV_Question : Regular Expression
		private String	regExMessage = "";	// KS_SRV_Question : Regular Expression Error Message
		private boolean requiredQuestion = false;	// KS_SRV_Question : Required
		private String  requiredQuestionMessage = "";	// KS_SRV_Question : Question Required Error Message
		
		public String getQuestionID() {
			return questionID;
		}
		public void setQuestionID(String questionID) {
			if (questionID != null) this.questionID = questionID;
		}
		public String getRegExMessage() {
			return regExMessage;
		}
		public void setRegExMessage(String regExMessage) {
			if (regExMessage != null) this.regExMessage = regExMessage;
		}
		public String getRegExPattern() {
			return regExPattern;
		}
		public void setRegExPattern(String regExPattern) {
			if (regExPattern != null) {
				this.regExPattern = regExPattern;
				this.regExExists = regExPattern.trim().length() > 0;
			} else this.regExExists = false;
		}
		public boolean isRequiredQuestion() {
			return requiredQuestion;
		}
		public void setRequiredQuestion(boolean requiredQuestion) {
			this.requiredQuestion = requiredQuestion;
		}
		public void setRequiredQuestion(String requiredQuestion) {
			if (requiredQuestion != null) {
				// Only "true", ignoring case, sets the flag; other values leave it unchanged
				// rather than clearing it.
				if (requiredQuestion.equalsIgnoreCase("true")) this.requiredQuestion = true;
			}
		}
		public String getRequiredQuestionMessage() {
			return requiredQuestionMessage;
		}
		public void setRequiredQuestionMessage(String requiredQuestionMessage) {
			if (requiredQuestionMessage != null) this.requiredQuestionMessage = requiredQuestionMessage;
		}
		public boolean regExExists() {
			return regExExists;
		}
	}
}

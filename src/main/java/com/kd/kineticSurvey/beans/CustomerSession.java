package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.ParameterHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Holds the per request state for one customer: the request, the Remedy handler, the current
 * survey and the user context, and builds the current survey from the request parameters.
 */
public class CustomerSession {
	private boolean anonymous;
	private String lastName;
	private String surveyMethod;
	private String locale;
	private String firstName;
	private String customerSessionInstanceID;
	private String ipCallerId;
	private Hashtable customerSurveys;
	private CustomerSurvey currentSurvey;
	private RemedyHandler remedyHandler;
	private HttpServletRequest request;
	private UserContext userContext;
	
	private static final Logger logger = Logger.getLogger(CustomerSession.class);
	


	/**
	 * @param request
	 * @param remedyHandler
	 * @throws Exception
	 */
	public CustomerSession(HttpServletRequest request, RemedyHandler remedyHandler) throws Exception {
		setRequest(request);
		setRemedyHandler(remedyHandler);
	}

	/**
	 * @param request
	 * @param remedyHandler
	 * @param ipCallerId
	 * @throws Exception
	 */
	public CustomerSession(HttpServletRequest request, RemedyHandler remedyHandler, String ipCallerId) throws Exception {		
		this(request, remedyHandler);
		setIpCallerId(ipCallerId);
	}


	
	/**
	 * Returns only the first value of a multi-valued parameter, XML-encoded, or null when the name
	 * is absent, so callers can tell a missing parameter from one that is present.
	 */
	private String getParameter(Map map, String name) {
		return map.containsKey(name) ? SurveyUtilities.encodeXMLContent(
				((String[]) map.get(name))[0]) : null;
	}

	/**
	 * This method initializes a customer session within 
	 * the context of a customer survey by first loading 
	 * information about a customer survey and populating 
	 * it. The survey is then associated with the session. 
	 * In essence, this method populates the data in a 
	 * CustomerSurvey and CustomerSession based on some 
	 * identification about a request and allowing a controller 
	 * to retrieve data from these objects to build/populate 
	 * any other contexts about the request. 
	 * 
	 * @param parameterMap The parameterMap is the key value 
	 * pairs that describe a special identifier to a customer 
	 * survey. 
	 * @return CustomerSurvey The method uses various methods 
	 * to lookup and retrieve the customer survey and place 
	 * it accessible within the current context.
	 * @throws Exception An exception is thrown if a problem 
	 * occurs during initialization of any of the elements 
	 * of a customer session or customer survey.
	 */
	public CustomerSurvey initializeSurvey(Map parameterMap) throws Exception {
		// The call is stopped only on the normal return path; when a NotFoundException or any
		// other exception is thrown, the profiling call is never stopped.
		Call call = Profiler.start("Initialize Submission");
		//	get references to this and other managers
		SimpleEntry customerSurveyBaseEntry = null;
		CustomerSurvey customerSurvey = null;
		
		Template template = null;
		
		//	extract necessary data from the parameterMap
		String paramCsrv = getParameter(parameterMap, ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM);
		// A csrv or ksr parameter marks a base submission; their absence selects the new
		// submission path below, which looks the template up by instance ID or display name.
		String paramKsr = getParameter(parameterMap, ParameterHandler.CUSTOMERSURVEY_REQUESTID_PARAM);
		String paramTemplateId = getParameter(parameterMap, ParameterHandler.SURVEYINSTANCEID_PARAM);
		String paramTemplateName = getParameter(parameterMap, ParameterHandler.SURVEYNAME_PARAM);
		// Note that "templateID" is a different parameter from SURVEYINSTANCEID_PARAM; it is tried
		// only as a fallback once both other lookups have found no template.
		String paramTemplateID = getParameter(parameterMap, "templateID");
		String paramPageID = getParameter(parameterMap, "pageID");
		String paramSurveyRequestID = getParameter(parameterMap, "surveyRequestID");
		
		String applicationName = null;
		
		Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
		
		//	Determine if we have the template information to retrieve for
		//	this submission.
		if (paramCsrv == null && paramKsr == null) {
			//	determine if the identifed the template to display as a new submission
			if (paramTemplateId != null)
				template = systemAdapter.getTemplateByInstanceId(paramTemplateId);
			else if (paramTemplateName != null)
				template = systemAdapter.getTemplateByDisplayName(paramTemplateName);
		} else {
			//	This is a base submission, so retrieve the Template information
			//	via the information that is associated with the base submission.
			String surveyQualification = generateTargetedSurveyQualification(parameterMap, paramSurveyRequestID);
			// The base entry is assumed to be non-null here; field 700000800 of that entry
			// supplies the template instance ID.
			customerSurveyBaseEntry = remedyHandler.getTargetedSurvey(surveyQualification);
			String templateId = customerSurveyBaseEntry.getEntryFieldValue("700000800");
			template = systemAdapter.getTemplateByInstanceId(templateId);
		}
		
		//	If we still don't have a Template and a templateID has been specified we
		//	will attempt to use the preferred method, which is to retrieve the Template
		//	via the templateID
		if(template == null && paramTemplateID != null) {
			template = systemAdapter.getTemplateByInstanceId(paramTemplateID);
		}
		
		//	If no template could be retrieved it will not be able to proceed
		//	and the request will be shown a Survey not found message.
		if (template == null) {
			// Warnings are checked in the same order of precedence as the lookups, so only the
			// most specific identifier that was supplied gets logged.
			if (paramTemplateId != null)
				logger.warn("The template Instance ID \"" + paramTemplateId
						+ "\" could not be found.");
			else if (paramTemplateName != null)
				logger.warn("The template with Display Name \"" + paramTemplateName
						+ "\" could not be found.");
			else if (paramCsrv != null)
				logger.warn("The template for base submission csrv \"" + paramCsrv
						+ "\" could not be found.");
			else if (paramKsr != null)
				logger.warn("The template for base submission ksr \"" + paramKsr
						+ "\" could not be found.");
			
			// This message is the same one that callers show as "survey not found", which keeps
			// unknown templates and unknown submissions indistinguishable to the user.
			throw new NotFoundException(RemedyHandler.SURVEY_NOT_FOUND_MESSAGE);
		} else {
			//	Determine if the request is for a survey or an incident by checking
			//	to see which application is specified for the Template.
			applicationName = template.getApplication();
			
			// Every template must belong to a catalog; the two messages below differ only in
			// wording ("catalog" against "category") depending on the application.
			Catalog catalog = systemAdapter.getCatalogByInstanceId(template.getCatalogId());
		
			//	Determine if there is a Catalog associated to this Template. If not
			//	we will not be able to continue, so we will throw a NotFoundException
			//	and the request will be shown a Survey not found message.
			if (catalog == null) {
				// The application name is the only thing that separates a request from a survey in
				// this method, and it is compared by exact, case-sensitive string.
				if ("Kinetic Request".equals(applicationName)) {
					//	Incident
					throw new NotFoundException("The catalog \""
							+ template.getCatalogId()
							+ "\" does not exist for the template \""
							+ template.getSourceGroup() + "\".");
				} else {
					//	Survey
					throw new NotFoundException("The category \""
							+ template.getCatalogId()
							+ "\" does not exist for the template \""
							+ template.getSourceGroup() + "\".");
				}
			}
	
			//	If we are working with a targeted survey then proceed to load it
			//	from the base submission
			if (customerSurveyBaseEntry != null) {
				if (logger.isDebugEnabled()) {
					if ("Kinetic Request".equals(applicationName))
						logger.debug("Initializing previously submitted request for the \""
								+ template.getSourceGroup() + "\" template.");
					else
						logger.debug("Initializing targeted survey for the \""
								+ template.getSourceGroup() + "\" template.");
				}
	
				// A base entry means the submission belongs to a known record, so the session is
				// marked as not anonymous. The anonymous path never sets this flag, so it keeps
				// its earlier value.
				setAnonymous(false);
				customerSurvey = new CustomerSurvey(getRequest().getLocale(), catalog, template, remedyHandler, customerSurveyBaseEntry);
				
				// Survey information has to load before the parameter overrides below, or
				// loadSurveyInfo would overwrite them.
				customerSurvey.loadSurveyInfo();
	
				//	Pass these values to the CustomerSurvey since values
				//	passed to the submission controller through URL or
				//	form value pairs will be lost
				if(paramTemplateID != null)
					customerSurvey.setSurveyTemplateInstanceID(paramTemplateID);
				
				// On the targeted path, URL values always replace the loaded ones; on the
				// anonymous path they only fill values that are still null.
				if(paramPageID != null)
					customerSurvey.setPageInstanceID(paramPageID);
				
				if(paramSurveyRequestID != null)
					customerSurvey.setCustomerSurveyRequestID(paramSurveyRequestID);
				
				
			} else {
				if (logger.isDebugEnabled()) {
					if ("Kinetic Request".equals(applicationName))
						logger.debug("Initializing unsubmitted request for the \""
								+ template.getSourceGroup() + "\" template.");
					else
						logger.debug("Initializing anonymous survey for the \""
								+ template.getSourceGroup() + "\" template.");
				}
				
				//	lets check on the sanity of the params
				if(paramSurveyRequestID != null && !paramSurveyRequestID.equals("null")){
					// The literal string "null" is tolerated, because a form can echo an unset
					// value back as that text.
					throw new Exception("Illegal state, the surveyRequestID parameter is present but the csrv parameter is missing.");
				}
	
				customerSurvey = new CustomerSurvey(getRequest().getLocale(), catalog, template, remedyHandler);
				
				customerSurvey.loadSurveyInfo();
	
				
				if(paramTemplateID != null && customerSurvey.getSurveyTemplateInstanceID() == null)
					customerSurvey.setSurveyTemplateInstanceID(paramTemplateID);
				
				if(paramPageID != null && customerSurvey.getPageInstanceID() == null)
					customerSurvey.setPageInstanceID(paramPageID);
				
				if(paramSurveyRequestID != null && customerSurvey.getCustomerSurveyRequestID() == null)
					customerSurvey.setCustomerSurveyRequestID(paramSurveyRequestID);
				
				
			}
			
			// Has to run before buildUserContext, which reads currentSurvey and the session
			// instance ID that this call sets.
			addTemplateSessionInformation(customerSurvey);
			
			//	This sets up a UserContext object if it isn't already
			//	present, the UserContext is used to handle the storage
			//	of session data in a generic form.
			buildUserContext(template, remedyHandler);
			
			//	associate the submission with this CustomerSession
			customerSurvey.setCustomerSession(this);
			
			if (logger.isDebugEnabled()) {
				if ("Kinetic Request".equals(applicationName))
					logger.debug("Request \""
							+ customerSurvey.getTemplate().getSourceGroup()
							+ "\" initialized.");
				else
					logger.debug("Survey \""
							+ customerSurvey.getTemplate().getSourceGroup()
							+ "\" initialized.");
			}
	
			//	Replace any dynamic text
			replaceCustomHeaderDynamicText(customerSurvey);
		}

		// Stopped only on this normal return path.
		call.stop();
		return customerSurvey;
	}
	

	/**
	 * This method sets up the current session 
	 * with information about a template and the 
	 * session instance ID. There are numerous 
	 * locations and dependancies referencing the 
	 * customer session instance as it has been 
	 * used to reference individual transactions 
	 * within a particular survey context. These 
	 * are used to correlate sessions and provide 
	 * specific context information about each 
	 * distinct transaction within the installation 
	 * of the Kinetic Survey Request application.
	 * 
	 * @param customerSurvey A CustomerSurvey to retrieve information from.
	 * @return A reference to the data retrieved in the CustomerSurvey object.
	 * @throws Exception Thrown if any information retrieved is invalid for
	 * the current context.
	 */
	public CustomerSurvey addTemplateSessionInformation(CustomerSurvey customerSurvey) throws Exception {
		
		//	Set the session instance ID; 	this is the ID given to
		//	the current transaction.  Ths will be the same for
		//	retakes.
		if (customerSurvey.getCustomerSessionInstanceID() == null) {
			//	null indicates an original submission
			//	create a new transaction id
			setCustomerSessionInstanceID(remedyHandler.retrieveNewGUID());
			//	set the value on this customerSurvey
			customerSurvey.setCustomerSessionInstanceID(getCustomerSessionInstanceID());
				
		} else {
			//	not null indicates a retake
			//	set the value on this customerSession
			setCustomerSessionInstanceID(customerSurvey.getCustomerSessionInstanceID());	
		}
		
		// Runs after the session ID is fixed and before the survey becomes current, so a failure
		// here leaves the previous current survey in place.
		customerSurvey.checkFileDeployment();

		//	set the current survey
		setCurrentSurvey(customerSurvey);
		
		//	provide the current survey the caller id value
		customerSurvey.setIpCallerId(getIpCallerId());

		
		return customerSurvey;
	}
	

	/**
	 * This method is used to generate a temporary 
	 * qualification string.
	 *
	 * Accept a reference to the parameters from the query string 
	 * as passed to the servlet and return a temporary qualification.
	 * 
	 * @param parameterMap The parameterMap is a map or group 
	 * of key value pairs describing various pieces of information.
	 * @param surveyRequestID  The surveyRequestID is a 
	 * String identifieing a request.
	 * @return String A qualification String identifying
	 * various records is returned.
	 * @throws Exception An exception is thrown if a qualification
	 * cannot be constructed based on the supplied parameters. The
	 * request is also not identifiable.
	 */
	private String generateTargetedSurveyQualification(Map parameterMap, String surveyRequestID) throws Exception {
		// Builds a Remedy qualification. The csrv parameter takes precedence over ksr, and ksr
		// over the surveyRequestID argument; values are escaped so that embedded quotes cannot end
		// the literal.
		String surveyQualification = null;
		
		if (parameterMap.containsKey(ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM)) {
			String[] id = new String[1];
			id = (String[]) parameterMap.get(ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM);
		
			// Field 179 is matched against the instance ID exactly as supplied.
			surveyQualification = "'179'=\"" + escapeQualificationValue(id[0]) + "\"";
		} else if (parameterMap.containsKey(ParameterHandler.CUSTOMERSURVEY_REQUESTID_PARAM)) {
			String[] id = new String[1];
			id = (String[]) parameterMap.get(ParameterHandler.CUSTOMERSURVEY_REQUESTID_PARAM);
		
			//	Pad with zeros up to 15 positions to get the
			//	expected number of digits Remedy requires in a
			//	survey request ID.
			surveyQualification = "'1'=\"" + escapeQualificationValue(padItem(id[0], "0", 15)) + "\"";
		} else if(surveyRequestID != null && surveyRequestID.length() > 0){
			// Unlike ksr, an explicit surveyRequestID is used without zero padding, so it has to
			// be given at full width already.
			surveyQualification = "'1'=\"" + escapeQualificationValue(surveyRequestID) + "\"";
		} else {
			// Thrown when no identifier is available, including when surveyRequestID is empty.
			throw new Exception(RemedyHandler.SURVEY_NOT_FOUND_MESSAGE);
		}
		
		return surveyQualification;
	}
	
	
	/**
	 * This method returns a qualification string for 
	 * a survey based on the supplied instanceID.
	 * 
	 * @param surveyTemplateInstanceID The surveyTemplateInstanceID 
	 * is a template InstanceID.
	 * @return String The method returns a qualification string
	 * describing a qualification based on the supplied template
	 * InstanceID.
	 */
	private String generateSurveyTemplateQualification(String surveyTemplateInstanceID) {
		// Matches field 179 against the template instance ID.
		String qualification = "'179'=\"" + escapeQualificationValue(surveyTemplateInstanceID) + "\"";
		
		return qualification;
	}

	/**
	 * Escapes a value for use inside a double quoted string
	 * literal of a Remedy qualification by doubling any
	 * double quote characters.
	 */
	private static String escapeQualificationValue(String value) {
		// Doubling a quote keeps it inside the literal, so a"b becomes a""b; null passes through
		// unchanged.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * This method returns a padded String based on the 
	 * supplied String called item.
	 * 
	 * @param item The item is the base string which needs
	 * to be padded.
	 * @param padCharacter The padCharacter is the single 
	 * character to pad the supplied item String with.
	 * @param finalWidth The final width is a number 
	 * indicating when the pad process should stop padding
	 * the supplied item.
	 * @return String A padded string matching the supplied 
	 * length.
	 */
	private String padItem(String item, String padCharacter, int finalWidth) {
		// Left-pads up to finalWidth and never truncates. For example, padItem("42","0",15) gives
		// "000000000000042", while input longer than 15 comes back as it is.
		StringBuffer padBuffer = new StringBuffer(item);
		
		if(padBuffer.length() < finalWidth) {
			for(int i=finalWidth-padBuffer.length(); i > 0; i--) {
				padBuffer.insert(0, padCharacter);
			}
		}
		
		return padBuffer.toString();
	}
	
	
	/**
	 * This method is called to determine if a survey 
	 * is valid based on the current checkForClosed 
	 * setting. Various criteria determines when a survey 
	 * might be valid or not within the installation 
	 * of the software. 
	 * 
	 * @param checkForClosed If this is set to true the 
	 * template status and the survey instance status 
	 * are also checked.
	 * @return boolean The method returns true when the 
	 * survey is valid.
	 * @throws Exception An exception is thrown if 
	 * the survey is closed, expired or not allowed 
	 * to be taken anonymously.
	 */
	public boolean validateCurrentSurvey(boolean checkForClosed) throws Exception {
		boolean isValid = true;
		// Assumes a current survey was already set by initializeSurvey; otherwise this
		// dereferences null.
		CustomerSurvey checkSurvey = getCurrentSurvey();
		
		//	check to make sure that the base template is still open
		//	for submission if we require the closed date check
		if(checkForClosed) {
			//	check whether the template is open
			if(!RemedyHandler.isOpenTemplate(checkSurvey.getSurveyTemplateStatus())) {
				// A survey with no instance or request ID is a new submission, and new submissions
				// are refused outright once the template is not open.
				if(checkSurvey.getCustomerSurveyInstanceID() == null && checkSurvey.getCustomerSurveyRequestID() == null) {
					//	This is a brand new submission so fail
					throw new Exception(RemedyHandler.SURVEY_CLOSED_MESSAGE);
				} else if(RemedyHandler.isInactiveTemplate(checkSurvey.getSurveyTemplateStatus())) {
					//	Template if not open is at least inactive meaning that previous
					//	submissions can be view all others having been failed. 
				} else {
					throw new Exception(RemedyHandler.SURVEY_CLOSED_MESSAGE);
				}
			}
		}
		
		//	check on anonymous status
		if(!checkSurvey.isAnonymous()) {
			//		Verify that the CustomerSurvey is not expired
			if(checkSurvey.isExpired()) {
				// Expiry is checked only for non-anonymous surveys, and it applies even when
				// checkForClosed is false.
				throw new Exception(RemedyHandler.SURVEY_EXPIRED_MESSAGE);
			}
			
			//	Verify that the customer survey instance is open for submission
			//	(can only run this check to prevent retakes on targeted surveys)
			if (checkForClosed) {
				// Closing an instance prevents a targeted survey from being retaken; only this
				// check depends on the instance status.
				if(!RemedyHandler.isOpenSurveyInstance(checkSurvey.getSurveyInstanceStatus()))
					throw new Exception(RemedyHandler.SURVEY_INSTANCE_CLOSED_MESSAGE);
			}
		} else {
			// An anonymous survey is rejected only when its template forbids anonymous use.
			if(!checkSurvey.isAllowAnonymous()) {
				// cannot do anonymous
				throw new Exception(RemedyHandler.ANONYMOUS_SURVEYS_NOT_ALLOWED_MESSAGE);
			}
		}

		// The method always returns true; every invalid case is reported by throwing instead.
		return isValid;
	}
	
	
	/**
	 * This method is called to finish the processing of 
	 * a series of submitted answers.
	 *
	 * Receives a map of questionID and values that is then processed by 
	 * the CustomerSurvey loaded into the CustomerSession.
	 * 
	 * @param customerSurvey The CustomerSurvey to submit 
	 * answers against.
	 * @param answersList The answersList is a map 
	 * of questionIDs and answers generated from 
	 * a submission of a jsp.
	 * @param sessionID The sessionID is the ID of 
	 * the current session the customer survey is 
	 * associated to.
	 * @param recordingId A String identifying the 
	 * user's recording.
	 * @throws Exception An exception is thrown if 
	 * any problems occur in finishing up the submission.
	 */
	public void submitAnswers(CustomerSurvey customerSurvey, Map answersList, String sessionID, String recordingId) throws Exception {
		// Kept for callers that do not need the next page; it discards the returned Page.
		submitAnswers(customerSurvey, answersList, sessionID, recordingId, false);
	}
	
	/**
	 * This method is called to finish the processing of 
	 * a series of submitted answers.
	 *
	 * Receives a map of questionID and values that is then processed by 
	 * the CustomerSurvey loaded into the CustomerSession.
	 * 
	 * @param customerSurvey The CustomerSurvey to submit 
	 * answers against.
	 * @param answersList The answersList is a map 
	 * of questionIDs and answers generated from 
	 * a submission of a jsp.
	 * @param sessionID The sessionID is the ID of 
	 * the current session the customer survey is 
	 * associated to.
	 * @param recordingId A String identifying the 
	 * user's recording.
	 * @param returnNextPage a flag that tells if the next
	 * page should be returned.
	 * @throws Exception An exception is thrown if 
	 * any problems occur in finishing up the submission.
	 */
	public Page submitAnswers(CustomerSurvey customerSurvey, Map answersList, String sessionID, String recordingId, boolean returnNextPage) throws Exception {
		// Delegates the whole submission to the survey. The session adds nothing here.
		return customerSurvey.submitAnswers(answersList, sessionID, recordingId, returnNextPage);
	}
	
	
	private void buildUserContext(Template template, RemedyHandler remedyHandler) throws Exception {
		Call call = Profiler.start("Prepare User Context");
		/*
		 *		Used when auth is not triggered but the parameter survey session ID
		 *		is passed.
		 */
		
		if (userContext == null) {
			// A fresh context has no AR context yet, so the timezone and helper binding below are
			// skipped the first time.
			userContext = new UserContext();
		} else {
			if (userContext.getArContext() != null) {
				// The stored AR context is updated with the handler's timezone and then reused as
				// the handler's helper context, so later Remedy calls run as that user.
				userContext.getArContext().setTimezoneOffset(remedyHandler.getTimezoneOffset());
				remedyHandler.setHelperContext(userContext.getArContext());
			}
		}
		
		/*	If the request is in redirect we should not reset these
			values since we may be returning from an SSO page
			sending surveyInstanceID which will cause loss
			of dateCreated from SSO
		 */
		if (!userContext.isInRedirect()) {
			//	Authentication Type(s).  Immutable by
			//	change through remedyHandler no point
			//	in refreshing this with every request.
			//	The way the context paths are a requests
			//	are stored will have to revist as
			//	we should need an implimentation that is
			//	associated to a servlet.
			userContext.setAuthenticationType(template.getAuthenticationType());
			userContext.setAuthenticationURL(template.getAuthenticationUrl());
			// The originating page is captured in two forms here, full and short.
			userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
			userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));	
			
			//	build a reference to the logout page
			String templateInstanceId = currentSurvey.getSurveyTemplateInstanceID();
			String contextPath = request.getContextPath();
			// Reads currentSurvey, so addTemplateSessionInformation has to run before this method.
			String redirectDestination = remedyHandler.getRedirectDestination(templateInstanceId,contextPath);
			userContext.setLogoutPage(redirectDestination);
		}
		
		//	Survey Session Store. (replacement for
		//	customerSessionInstanceID)
		userContext.setCustomerSessionInstanceID(getCustomerSessionInstanceID());
		call.stop();
	}

		
	/*
	 * This method currently relies on replacing text within
	 * the a custom header or footer.  If the premise for doing
	 * this were to change it may be preferable to use the same
	 * mechanism to change dynamic text anywhere on a page
	 */
	private void replaceCustomHeaderDynamicText(CustomerSurvey customerSurvey) throws Exception {
		// Replaces each <FLD>name;fieldId;BASE|ANSWER</FLD> in the custom header with that field's
		// value; for example, <FLD>Name;536870913;BASE</FLD> becomes the value of field 536870913
		// in the base record.
		Call call = Profiler.start("Replace Customer Header Dynamic Text");
		//	get a reference to where we are in the Custom Header Content
		int currSpot = customerSurvey.getCustomHeaderContent().indexOf("<FLD>");
		//	get a reference holder that is if we are dealing with a targeted survey
		SimpleEntry baseEntry = null;
		
		// retrieve the answers, only instantiated here to pull in any cached answers
		SubmissionAnswers submissionAnswers = AnswerCache.getSubmissionAnswers(customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getCustomerSurveyInstanceID());
		
		//	we have found at least one dynamic text flag
		while (currSpot > -1) {
			//	initialize we are dealing with base fields
			boolean formIsBase = true;
			//	get a reference to the location of the content associated
			String textChunk = customerSurvey.getCustomHeaderContent().substring(customerSurvey.getCustomHeaderContent().indexOf("<FLD>", currSpot) + 5,
																			customerSurvey.getCustomHeaderContent().indexOf("</FLD>",currSpot));
			
			//	the text chunk is supposed to be a semi-colon delimeted text line
			//	with the first token being the field name, the second token being
			//	the field ID and the third value indicating if the field is
			// 	a BASE or an ANSWER field
			StringTokenizer st = new StringTokenizer(textChunk, ";");

			
			//	verify that there are at least 2 tokens
			if (st.countTokens() < 2)
				throw new Exception("Malformed dynamic text format");
			
			// countTokens only guarantees two tokens, so a chunk with just two of them makes the
			// third nextToken throw NoSuchElementException.
			String fieldName = st.nextToken();
			String fieldId = st.nextToken();
			
			String form = st.nextToken();
			
			//	references for working with Remedy AR System
			HelperContext helper = remedyHandler.getHelperContext();
			// The base record is looked up at most once per call and then reused for every BASE
			// tag.
			ArsHelper ars = null;
			SimpleEntry textStuff = null;
			StringBuffer qual = null;
			
			//	Determine sources of where to get information
			if(form.equalsIgnoreCase("BASE")) {
				//	is this a new and not a targeted survey submission
				//	the elseif below is a failsafe
				if (baseEntry == null && customerSurvey.getCustomerSurveyInstanceID() == null) {
					//	need to do a query
					form = "KS_SRV_SurveyTemplate";
					//	create a temporary query for the source survey template
					qual = new StringBuffer();
					qual.append("'instanceId'=\"");
					qual.append(escapeQualificationValue(customerSurvey.getSurveyTemplateInstanceID()));
					qual.append("\"");
					
					//	get a reference to the conenction for this user
					ars = new ArsHelper(helper, form);
					//	make the query and return a list of the matching surveys
					List allTemplates = ars.doGetSimpleEntryList(qual.toString());
					//	make sure we have at least one return
					if (allTemplates == null || allTemplates.isEmpty()) {
						throw new Exception("During Dynamic Text replacement of template \"" + customerSurvey.getTemplate().getSourceGroup() + "\" , BASE requested but no base record found.");
					}
					
					//	set the baseEntry to the first object in the list
					baseEntry = (SimpleEntry)allTemplates.get(0);
				} else if (baseEntry == null && customerSurvey.getCustomerSurveyInstanceID() != null) {
					//	create a temporary query for the targeted customer survey
					form = "KS_SRV_CustomerSurvey";
					qual = new StringBuffer();
					qual.append("'CustomerSurveyInstanceId'=\"");
					qual.append(escapeQualificationValue(customerSurvey.getCustomerSurveyInstanceID()));
					qual.append("\"");
					
					//	get a reference to the conenction for this user
					ars = new ArsHelper(helper, form);
					//	make the query and return a list of the matching surveys
					List allCusts = ars.doGetSimpleEntryList(qual.toString());
					//	make sure we have at least one return
					if (allCusts == null || allCusts.isEmpty()) {
						throw new Exception("During Dynamic Text replacement of template \"" + customerSurvey.getTemplate().getSourceGroup() + "\" BASE requested but no base record found");
					}

					baseEntry = (SimpleEntry)allCusts.get(0);
				}
				
				//	use the base record as the value source
				textStuff = baseEntry;
			} else if(form.equalsIgnoreCase("ANSWER")) {
				//	this is a dynamic question
				// 	TODO: Handle dynamic questions appropriately.
				formIsBase = false;
				
				//	try to load the answer
				if(customerSurvey.getCustomerSurveyInstanceID() != null && customerSurvey.getCustomerSurveyInstanceID().trim().length() > 0) {
					//	the answer is always going to be in a field of this simple
					//	entry when given by the string client
					Answer answer = submissionAnswers.getAnswer(fieldId);
					if (answer != null) {
						textStuff = answer.toSimpleEntry();
						// An answer converted to an entry holds its value in this field, whatever
						// the question ID was.
						fieldId = "700002832";
					}
				}
			} else {
				throw new Exception("Formatted dynamic text on template \"" + customerSurvey.getTemplate().getSourceGroup() + "\" had neither 'BASE' nor 'ANSWER' specified");
			}
			
			//	get this piece of information from the question entry
			String value = "";
			try {
				// When no answer was found, textStuff is still null here; the NullPointerException
				// that results is caught and the tag is replaced with an empty string.
				value = textStuff.getEntryFieldValue(fieldId);
				if ((textStuff.getEntryFieldType(fieldId)).equals("TIME")){
                    // Remedy time values arrive as "MM/dd/yyyy HH:mm:ss" and are shown as a short
                    // date in the JVM's default locale, so the time of day is dropped.
                    DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    DateFormat clientDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
                    Date dt = serverDateFormat.parse(value);
                    value = clientDateFormat.format(dt);
				}
			} catch(NullPointerException ne) {
				value = "";
			}
			//	make sure we have at least a blank answer
			if (value == null)
				value = "";
			
			// HTML-escaping happens here, since field values are inserted directly into the header
			// markup.
			String valuePart = (value == null ? "" : value);
			//	fix for HTML
			valuePart = SurveyUtilities.fixForHTML(valuePart);
			
			//	get our position where the end tab is located
			int endSpot = customerSurvey.getCustomHeaderContent().indexOf("</FLD>", currSpot);
			//	-1 indicates that we did not detect an end tag
			if (endSpot == -1) {
				// A tag with no end tag is left in place; the search then resumes one character
				// further on, so the loop still terminates.
				logger.error("Custom Header Dynamic Text for template " + "\"" +customerSurvey.getTemplate().getSourceGroup() + "\" Field ID \"" + fieldName + "\" did not have an end tag.");
			} else {
				//	rebuild the header as a combination of old header
				//	up to the start of the dynamic text then the new
				//	text replacement value then the old value from
				//	the end of the dynamic text ID

				//	get reference to the current string
				String workingText = customerSurvey.getCustomHeaderContent();

				//	create a new StringBuffer to hold our resulting string
				StringBuffer sb = new StringBuffer(workingText.substring(0, currSpot));
				sb.append(valuePart);
				// 6 is the length of "</FLD>", so the text resumes right after the closing tag.
				sb.append(workingText.substring(endSpot + 6));

				//	set the replacement
				customerSurvey.setCustomHeaderContent(sb.toString());
			}
			
			//	now seek for another flag
			currSpot = customerSurvey.getCustomHeaderContent().indexOf("<FLD>", currSpot + 1);	
		}
		// Stopped only when no exception was thrown.
		call.stop();
	}


	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSurveyMethod() {
		return surveyMethod;
	}

	public void setSurveyMethod(String surveyMethod) {
		this.surveyMethod = surveyMethod;
	}


	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getCustomerSessionInstanceID() {
		return customerSessionInstanceID;
	}

	public void setCustomerSessionInstanceID(String instanceID) {
		customerSessionInstanceID = instanceID;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public String getIpCallerId() {
		return ipCallerId;
	}

	/**
	 * Nothing in this class fills this table; it holds only what setCustomerSurveys was given.
	 */
	public Hashtable getCustomerSurveys() {
		return customerSurveys;
	}

	public CustomerSurvey getCurrentSurvey() {
		return currentSurvey;
	}

	public RemedyHandler getRemedyHandler() {
		return remedyHandler;
	}

	public void setIpCallerId(String ipCallerId) {
		this.ipCallerId = ipCallerId;
	}

	public void setCustomerSurveys(Hashtable customerSurveys) {
		this.customerSurveys = customerSurveys;
	}

	public void setCurrentSurvey(CustomerSurvey currentSurvey) {
		this.currentSurvey = currentSurvey;
	}

	public void setRemedyHandler(RemedyHandler remedyHandler) {
		this.remedyHandler = remedyHandler;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	
	public void setUserContext(UserContext userContext) {
		// Null is ignored, so an existing context cannot be cleared this way.
		if (userContext != null) {
			this.userContext = userContext;
		}
	}

	public UserContext getUserContext() {
		return userContext;
	}


}

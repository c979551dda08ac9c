package com.kd.ksr.locking;

import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.Message;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.Session;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Servlet for handling all submission lock requests.  Supports: lock, unlock, isLocked, isLockedByMe
 */
public class SubmissionLockServlet extends KineticSurvlet {

	private String encType = "UTF-8";
	private static final String PARAM_ACTION = "action";
	
	//response messages
    private static final String RM_OK_LOCKED = "Submission locked";
    private static final String RM_OK_UNLOCKED = "Submission unlocked";
    private static final String RM_OK_IS_LOCKED = "Submission is locked";
    private static final String RM_OK_IS_NOT_LOCKED = "Submission is not locked";
    private static final String RM_OK_IS_LOCKED_BY_ME = "Submission is locked by the current user";
    private static final String RM_OK_IS_NOT_LOCKED_BY_ME = "Submission is NOT locked by the current user";
	private static final String RM_E_ACTION_NOT_SUPPORTED = "Action is not supported";
	private static final String RM_E_TEMPLATE_AUTH_REQUIRED = "Submission locking is not supported unless the template requires authentication";
	private static final String RM_E_AUTH_REQUIRED = "Submission locking requires authentication";
	

	//actions/operations
	private static final String ACTION_LOCK = "lock";
	private static final String ACTION_UNLOCK = "unlock";
	private static final String ACTION_IS_LOCKED = "isLocked";
	private static final String ACTION_IS_LOCKED_BY_ME = "isLockedByMe";
	
	//logging
	private static final Logger logger = Logger.getLogger(SubmissionLockServlet.class);
	
	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {

		// Starts a root profiling call; every exit path must reach call.stop(), either before
		// sendError on the 401 branch or at the end after the catches.
		Call call = Profiler.startRoot("Submission Locking");
		CustomerSession customerSession = null;
		Map parameterMap =null;
		RemedyHandler remedyHandler = null;
		
		try 
		{//begin
			HttpSession httpSession = Session.validateSession(request, response);
			parameterMap = (Map)request.getParameterMap();
					
			if(logger.isDebugEnabled()) {
				logger.debug("Submission Lock received from Browser: " + request.getHeader("User-Agent"));
			}
			
			CustomerSurvey submission = null;
			
			//create a remedy handler 
			remedyHandler = new RemedyHandler();
			
			// initialize RemedyHandler object w/ passed arguments
			remedyHandler.initialize(parameterMap);
	
			//retrieve any exisitng session information & associate with this submission
			customerSession = attachCustomerSession(request, remedyHandler);
			
			// Read before initializeSurvey so a logged-in user's session context is handed to the
			// customer session first; null means no prior login on this HTTP session.
			UserContext userContext = (UserContext)httpSession.getAttribute("UserContext");
			
			//check if user is already logged in so we can just use their session.
			if( (userContext != null) )
			{	
				//a user context without an AR Context is treated as not authenticated
				if(userContext.getArContext() == null)
					userContext.setAuthenticated(false);
				
				if(logger.isDebugEnabled()) {
					if( (userContext.getUserName() != null) && (userContext.getUserName().trim().length() != 0) )					
						logger.debug("Existing User Session retrieved, logged in user is [" + userContext.getUserName() + "].");
					else
						logger.debug("Existing User Session retrieved, user is not logged in.");
				}
				
				//set the last use session user context
				customerSession.setUserContext(userContext);
			}
			
			//run the initialize method, validate request authentication information, also verify access
			submission = customerSession.initializeSurvey(parameterMap);

			//use the current user context if no "new" context was passed back
			if(userContext == null) {
				// Only taken when the HTTP session held no context; the customer session's context
				// after initializeSurvey is then used for the authentication check below.
				userContext = customerSession.getUserContext();
			}

			//we only lock submissions on authenticated templates
			if(!submission.isAuthenticationRequired()) {
				// Caught by the LockException handler below, which answers with HTTP status 200
				// and responseCode 500 rather than an error status.
				throw new LockException(RM_E_TEMPLATE_AUTH_REQUIRED);
			}
			
			//if the submission was loaded w/o authentication return a 401
			if (!userContext.isAuthenticated()) {
				// The header carries the message even if the container replaces the sendError body
				// with its own error page.
				response.setHeader("X-Error-Message", RM_E_AUTH_REQUIRED);
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				// Stopped here because the early return skips the call.stop() at the end of the
				// method.
				call.stop();
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, RM_E_AUTH_REQUIRED);
				return;
			}		
			
			//profiling			
			call.setAttribute("Template Name", submission.getSurveyTemplateName());
			call.setAttribute("Template Id", submission.getSurveyTemplateInstanceID());
			
			//check template access unless the session already holds an entry for this template
			if ( (userContext != null) && (httpSession.getAttribute(submission.getSurveyTemplateInstanceID()) == null) ) {
				remedyHandler.checkAccessToTemplate(userContext, submission.getSurveyTemplateInstanceID());
			}
			
			// The action runs only when this returns true; otherwise the closed-request message is
			// returned instead of a lock result.
			boolean validSurvey = customerSession.validateCurrentSurvey(true);
			
			if (validSurvey)
			{
				//Validated Template
				if (logger.isTraceEnabled()) {
					logger.trace("The \"" + submission.getSurveyTemplateName() + "\" template is valid.");
				}
				performAction(request,response,submission);						
			}
			else
			{
				//Template validation failed
				if (logger.isTraceEnabled()) {
					logger.trace("The \"" + submission.getSurveyTemplateName() + "\" template is not valid.");
				}
				
				//if userContext exists, and user is authenticated then save userContext in httpSession
				if ( (userContext != null) && userContext.isAuthenticated()){					
					httpSession.setAttribute("UserContext", userContext);
				}				
				
				Message message = null;
				//Use Request.Closed to display the error message  
				if ( (customerSession != null) && (customerSession.getCurrentSurvey() != null) ) {					
					// Looks up the closed-request message for the current survey's locale and
					// template; the else branch passes no locale, an empty template id and no
					// handler.
					message = MessageHandler.retrieveMessage(RemedyHandler.REQUEST_CLOSED_MESSAGE, customerSession.getLocale(), customerSession.getCurrentSurvey().getSurveyTemplateInstanceID(), customerSession.getRemedyHandler());
				}
				else {
					message = MessageHandler.retrieveMessage(RemedyHandler.REQUEST_CLOSED_MESSAGE, null, "", null);
				}
				
				// Like LockException, validation failure is reported with HTTP status 200 and
				// responseCode 500 in the body.
				buildResponse(request, response, 500, 200, message.getMessageText() );
			}
		}
		catch(LockException e) {
			logger.error("Submission Lock process request failed: ", e);
			try 
			{
				buildResponse(request, response, 500, 200, e.getMessage());
			} catch (Exception ex) {
				logger.error("Submission Lock process request failed to build a response: ", ex);
			}
		}
		catch(Throwable t) {
			logger.error("Submission Lock process request failed: ", t);
			try 
			{
				// Unexpected failures set HTTP status 500 as well as responseCode 500, unlike
				// LockException, which keeps status 200.
				buildResponse(request, response, 500, 500, t.getMessage());
			} catch (Exception ex) {
				logger.error("Submission Lock process request failed to build a response: ", ex);
			}
		}
		// Reached after both success and handled failures; only the unauthenticated branch stops
		// the call earlier and returns.
		call.stop();	
	}	
	
	
	/**
	 * Perform the requested operation on the submission.
	 * 
	 * @param request
	 * @param response
	 * @param submission
	 * @throws LockException
	 * @throws Exception
	 */
	private void performAction(HttpServletRequest request, HttpServletResponse response, CustomerSurvey submission) throws LockException, Exception 
	{
		// Action names are matched case-insensitively, so "LOCK" and "isLockedBy Me"-style
		// variants differ only by exact spelling, not by case.
		String action = request.getParameter(PARAM_ACTION);
		
		//if no action is passed in default to lock
		if(action == null || action.length() == 0) {
			// A missing or empty action parameter locks the submission.
			action = ACTION_LOCK;
		}
		
		//do the work on the submission
		if(action.equalsIgnoreCase(ACTION_LOCK)) {
			submission.lockSubmission();
			buildResponse(request, response, HttpServletResponse.SC_OK, HttpServletResponse.SC_OK, RM_OK_LOCKED);
		}
		else if(action.equalsIgnoreCase(ACTION_UNLOCK)) {
			submission.unlockSubmission();
			buildResponse(request, response, HttpServletResponse.SC_OK, HttpServletResponse.SC_OK, RM_OK_UNLOCKED);
		}
		else if(action.equalsIgnoreCase(ACTION_IS_LOCKED)) {
			boolean isLocked = submission.isSubmissionLocked();
			String msg = isLocked ? RM_OK_IS_LOCKED : RM_OK_IS_NOT_LOCKED;
			buildResponse(request, response, HttpServletResponse.SC_OK, HttpServletResponse.SC_OK, msg);
		}
		else if(action.equalsIgnoreCase(ACTION_IS_LOCKED_BY_ME)) {
			boolean isLockedByMe = submission.isSubmissionLockedByCurrentUser();
			String msg = isLockedByMe ? RM_OK_IS_LOCKED_BY_ME : RM_OK_IS_NOT_LOCKED_BY_ME;
			buildResponse(request, response, HttpServletResponse.SC_OK, HttpServletResponse.SC_OK, msg);
		}
		else {
			// Unknown actions get status 500 and responseCode 500 but throw nothing, so the
			// caller's error handlers do not run.
			buildResponse(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, RM_E_ACTION_NOT_SUPPORTED);
		}	
	}	

	/**
	 * Put the results into the appropriate response
	 * 
	 * @param request
	 * @param response
	 * @param responseCode
	 * @param statusCode
	 * @param message
	 * @throws Exception
	 */	
	private void buildResponse(HttpServletRequest request, HttpServletResponse response,
			int responseCode, int statusCode, String message) throws Exception {
		// Becomes the two response fields, responseCode and responseMessage; HashMap does not fix
		// their output order.
		HashMap<String, Object> responseParameters = new HashMap<String, Object>();
		responseParameters.put("responseCode", new Integer(responseCode));
		responseParameters.put("responseMessage", message);
		
		//determine what type of content to return
		String contentType = "application/xml";
		String acceptHeader = request.getHeader("Accept");
		// Any Accept header containing "json" in any case selects JSON; everything else, including
		// a missing header, gets XML.
		if((acceptHeader != null) && acceptHeader.toLowerCase().contains("json")) {
			contentType = "application/json";
		}
		
		//send headers and content type to client
		response.setCharacterEncoding(encType);
		response.setContentType(contentType);
		response.setStatus(statusCode);
		
		String responseString = "";
		if(contentType.toLowerCase().contains("json")) {
			responseString = buildResponseJSON(responseParameters);
		}
		else {
			responseString = buildResponseXML(responseParameters);
		}
		
		//set the str.length response header
		response.setContentLength(responseString.getBytes(encType).length);
		
		//respond to the client
		PrintWriter output = response.getWriter();
		output.print(responseString);
	}
	
	private String buildResponseJSON(HashMap<String, Object> responseParameters) {
		JSONObject json = new JSONObject();
		
		Iterator<String> parameters = responseParameters.keySet().iterator();
		while(parameters.hasNext()) {
			String parameterName = parameters.next();
			// Every value is stringified, so responseCode is written as a JSON string such as
			// "200", not a number.
			json.put(parameterName, responseParameters.get(parameterName).toString());
		}	
		
		return json.toString();
	}	

	/**
	 * Builds <submissionLock> with one child element per map key; key names are written unescaped,
	 * values are escaped.
	 */
	private String buildResponseXML(HashMap<String, Object> responseParameters) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"");
		buffer.append(encType);
		buffer.append("\"?>");
		buffer.append("<submissionLock>");
		
		Iterator<String> parameters = responseParameters.keySet().iterator();
		while(parameters.hasNext()) {
			String parameterName = parameters.next();
			
			buffer.append("<");
			buffer.append(parameterName);
			buffer.append(">");
			buffer.append(escapeXml(responseParameters.get(parameterName).toString()));
			buffer.append("</");
			buffer.append(parameterName);
			buffer.append(">");
		}
		buffer.append("</submissionLock>");
		
		return buffer.toString();
	}

	/**
	 * Replaces the five XML special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c; all
	 * other characters are copied as they are.
	 */
	private static String escapeXml(String value) {
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}

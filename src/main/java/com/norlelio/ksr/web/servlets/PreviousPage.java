/*
 * Moves a survey respondent back one page after a POST. It reads the template, page, session and
 * survey request IDs from the form, checks the HTTP session, and builds a RemedyHandler and a
 * CustomerSession from the request. When the template needs authentication, it authorizes the user
 * and checks access to the template. If a survey request ID is present, it finds the previous page
 * by stepping back twice from the current page, writes the new page pointers onto the customer
 * survey record, removes the current page's branching path and maybe its answers, and then
 * redirects to the display page.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.ParameterHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.Session;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class PreviousPage extends KineticSurvlet {
    private static final Logger logger = Logger.getLogger(PreviousPage.class);
 
    /**
     * Processes the request, which besides generating a response, updates
     *    the databases, and redirects the user to a new page.
     * @param request The HTTP request.
     * @param response The HTTP response.
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Root profiling call for the request; every early return stops it first, and the normal
        // and exception paths stop it at the end.
        Call call = Profiler.startRoot("Previous Page");
        Map parameterMap = null;
        CustomerSession customerSession = null;
        try {
            // A non-POST request gets no redirect and no error page; the method returns without
            // writing anything.
            if (!request.getMethod().equalsIgnoreCase("POST")) {
                call.stop();
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Request received for previous page from " +
                        SurveyUtilities.getRemoteAddr(request) +
                        " using " + request.getHeader("User-Agent"));
            }
            HttpSession httpSession = Session.validateSession(request,response);
            parameterMap = request.getParameterMap();
            // Parameter map values are String arrays, so each ID keeps only its first value when
            // repeated, and is null when absent.
            String paramTemplateID = parameterMap.containsKey("templateID") ? ((String[])parameterMap.get("templateID"))[0] : null;
            String paramPageID = parameterMap.containsKey("pageID") ? ((String[])parameterMap.get("pageID"))[0] : null;
            String paramSessionID = parameterMap.containsKey("sessionID") ? ((String[])parameterMap.get("sessionID"))[0] : null;
            String paramSurveyRequestID = parameterMap.containsKey("surveyRequestID") ? ((String[])parameterMap.get("surveyRequestID"))[0] : null;
            
            // -- Collect the custom parameters passed in the request.
            // This retrieves custom parameters carried in the queryString parameter.
            String queryString = request.getParameter("queryString");
            // The form-post map is merged into this one afterwards, so for a duplicate parameter
            // name the posted list replaces the one from queryString.
            Map<String, List<String>> customQueryParameters = ParameterHandler.getCustomQueryParameters( queryString );
            // This retrieves custom parameters from the form post.
            Map<String, List<String>> customParameters =
                    ParameterHandler.getCustomParameters( request.getParameterMap() );
            
            // Merge the two maps of custom parameters (from the queryString and request post).
            customQueryParameters.putAll( customParameters );
            
            // Without a session ID the request is sent to the error page.
            if (paramSessionID == null) {
                // customerSession is still null at this point, so the error page receives no
                // customer session.
                sendToErrorPage(new Exception("This request has been made with an invalid session ID. Your session may have timed out."),
                        request, response, customerSession, parameterMap);
                call.stop();
                return;
            }
            customerSession = null;
            CustomerSurvey survey = null;
            UserContext userContext = null;
            RemedyHandler remedyHandler = new RemedyHandler();
            
            // An offset stored in the HTTP session takes precedence over one set as a request
            // attribute.
            String timezoneOffset = (String) httpSession.getAttribute("tzOffset");
            if (timezoneOffset == null) {
                    timezoneOffset = (String) request.getAttribute("tzOffset");
            }
            // Only digits with an optional leading minus sign are accepted, so a negative offset
            // such as -300 reaches parseInt.
            if (timezoneOffset != null && timezoneOffset.matches("-?\\d+")) {
                // A digit string beyond int range passes the pattern but makes parseInt throw,
                // which the catch below turns into the error page.
                remedyHandler.setTimezoneOffset(Integer.parseInt(timezoneOffset));
            }
            remedyHandler.initialize(parameterMap);
            String ipCallerID = SurveyUtilities.getRemoteAddr(request);
            userContext = (UserContext)httpSession.getAttribute("UserContext");
            customerSession = new CustomerSession(request,remedyHandler,ipCallerID);

            if (userContext != null) {
                // A user context with no AR context is marked unauthenticated, so the
                // authentication branch below authorizes it again.
                if (userContext.getArContext() == null) {
                    userContext.setAuthenticated(false);
                }
                if (logger.isDebugEnabled()) {
                    if (userContext.getUserName() != null && userContext.getUserName().trim().length() != 0) {
                        logger.debug("Existing User Session retrieved, logged in user is " + userContext.getUserName() + ".");
                    } else {
                        logger.debug("Existing User Session retrieved, user is not logged in.");
                    }
                }
                customerSession.setUserContext(userContext);
            }
            survey = customerSession.initializeSurvey(parameterMap);
            call.setAttribute("Template Name", survey.getSurveyTemplateName());
            call.setAttribute("Template Id", survey.getSurveyTemplateInstanceID());
            call.setAttribute("Page Id", paramPageID);
            if (survey.isAuthenticationRequired()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Template \"" + survey.getTemplate().getSourceGroup() + "\" requires authentication.");
                }
                // Falls back to the customer session's context when the HTTP session held none.
                if (userContext == null) {
                    userContext = customerSession.getUserContext();
                }
                if (userContext != null && !userContext.isAuthenticated()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Authorizing session for the \"" + survey.getTemplate().getSourceGroup() + "\" template.");
                    }
                    Authenticator authenticator = Authenticator.getAuthenticatorInstance(
                            request,response,userContext);
                    // When authorization fails, processing stops here with no redirect or error
                    // page from this method.
                    boolean authorized = authenticator.authorizeSession();
                    if (!authorized) {
                        call.stop();
                        return;
                    }
                    authenticator.validate(survey.getSurveyTemplateName());
                    // After validation, the handler's helper context must be the same as the
                    // user's AR context; otherwise the request fails and goes to the error page.
                    if (!customerSession.getRemedyHandler().getHelperContext().equals(
                            customerSession.getUserContext().getArContext())) {
                        throw new RuntimeException("HelperContext in UserContext and CustomerSession are not the same");
                    }
                }
                // The template access check is skipped when the HTTP session already holds an
                // attribute keyed by this template ID.
                if (userContext != null && httpSession.getAttribute(paramTemplateID) == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Checking access to the \"" + survey.getTemplate().getSourceGroup() + "\" template for " + userContext.getUserName());
                    }
                    remedyHandler.checkAccessToTemplate(userContext, paramTemplateID);
                }
            }
            // Without a surveyRequestID nothing is updated and no redirect is sent.
            if (paramSurveyRequestID != null) {
                String prevPageID = "";
                String customerSurveyInstanceID = "";
                // Stores the possibly re-authorized context back into the HTTP session so later
                // requests reuse it.
                httpSession.setAttribute("UserContext",userContext);
                customerSession.setUserContext(userContext);
                customerSurveyInstanceID = remedyHandler.getSurveyInstanceID(paramSurveyRequestID);
                // Stepping back twice: with pages A, B, C and current page C, the first call
                // returns B and the second returns A. The record then gets A as its page instance
                // and B as its next page instance.
                String nextPageID = remedyHandler.getPreviousPageID(paramTemplateID, customerSurveyInstanceID, paramPageID );
                prevPageID = remedyHandler.getPreviousPageID(paramTemplateID, customerSurveyInstanceID, nextPageID );
 
                // -- Update Customer Survey
                SimpleEntry csrv = survey.getCustomerSurveyBase();
                // A fresh entry with the same form name and entry ID and an empty item table, so
                // it carries only the four fields set below.
                SimpleEntry smallCsrv = new SimpleEntry(csrv.getFormName(), csrv.getEntryId());
                smallCsrv.setEntryItems(new Hashtable<>());
                smallCsrv.setEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID, prevPageID);
                smallCsrv.setEntryFieldValue(RemedyHandler.NEXTPAGEINSTANCEID_FIELDID, nextPageID);
                smallCsrv.setEntryFieldValue(RemedyHandler.LOOKUP_VALUE_ID_FIELDID, customerSurveyInstanceID);
                smallCsrv.setEntryFieldValue(RemedyHandler.IS_PAGE_NEW_FIELDID, "false");
                remedyHandler.submitSurveyBase(smallCsrv);
                // The branching path is removed for the page being left, not for the page being
                // returned to.
                remedyHandler.deletePageBranchingPath(paramTemplateID, customerSurveyInstanceID, paramPageID);
                Page page = PageCache.getPageByInstanceId(paramTemplateID, paramPageID);
                // Answers are deleted only when the page is found in the cache and is flagged to
                // clear answers; a page missing from the cache keeps its answers.
                if (page != null && page.isClearAnswers()) {
                    remedyHandler.deletePageAnswers(paramTemplateID, paramPageID, customerSurveyInstanceID);
                }
                sendToNextPage(response, survey, customQueryParameters);
            }
        } catch (Exception e) {
            logger.error("An unexpected exception was encountered while returning to " +
                    "a previous page.", e);
            // parameterMap is null if the failure happened before it was read, and customerSession
            // is null if it happened before the session was built.
            sendToErrorPage(e, request, response, customerSession, parameterMap);
        }
        call.stop();
    }

    
    // -- Private Methods

    /**
     * Redirects the user to the next page.
     * @param response Client response object.
     * @param customerSurvey The user's CustomerSurvey User Object.
     * @param customQueryParameters The custom parameters to pass on the URL.
     * @throws Exception If any errors occur.
     */
    private void sendToNextPage(HttpServletResponse response, CustomerSurvey customerSurvey, Map<String, List<String>> customQueryParameters)
        throws Exception {
        // The URL is built from the customer survey instance ID plus the merged custom parameters;
        // encodeRedirectURL lets the container add session tracking when it needs to.
        String pageUrl = ParameterHandler.buildDisplayPageRedirectionUrl(
                customerSurvey.getCustomerSurveyInstanceID(), customQueryParameters);
        response.sendRedirect(response.encodeRedirectURL(pageUrl));
    }

}

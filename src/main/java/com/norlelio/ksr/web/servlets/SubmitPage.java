/*
 * Handles a survey page submission: it checks the session, rebuilds the customer session and
 * survey from the request, and authenticates and authorizes the user when the template needs it.
 * It then enforces any submission lock and gathers the `SRVQSTN_` answers. Valid answers are
 * submitted and the browser is redirected to the next display page. Invalid answers are saved with
 * a cache-check cookie and sent to the error page. A profiler root call spans the request and is
 * stopped before each normal return, and any exception that escapes goes to the error page through
 * the catch block.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.ParameterHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Page;
import com.kd.ksr.locking.SubmissionLock;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.Session;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SubmitPage extends KineticSurvlet {
    private static final Logger logger = Logger.getLogger(SubmitPage.class);

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Root profiling call for this request; the template and page ids are attached to it once
        // the survey is known.
        Call call = Profiler.startRoot("Submit Page");
        CustomerSession customerSession = null;
        // Declared outside the try so the catch block can pass the same map to the error page.
        Map parameterMap = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Request received to submit page from "
                        + SurveyUtilities.getRemoteAddr(request) + " using "
                        + request.getHeader("User-Agent"));
            }

            HttpSession httpSession = Session.validateSession(request, response);
            parameterMap = request.getParameterMap();

            String paramTemplateID = null;
            if (parameterMap.containsKey("templateID")) {
                // Only the first value of a repeated parameter is used; an absent parameter leaves
                // the variable null.
                paramTemplateID = ((String[]) parameterMap.get("templateID"))[0];
            }

            String paramPageID = null;
            if (parameterMap.containsKey("pageID")) {
                paramPageID = ((String[]) parameterMap.get("pageID"))[0];
            }

            String paramSessionID = null;
            if (parameterMap.containsKey("sessionID")) {
                paramSessionID = ((String[]) parameterMap.get("sessionID"))[0];
            }

            String paramSurveyRequestID = null;
            if (parameterMap.containsKey("surveyRequestID")) {
                paramSurveyRequestID = ((String[]) parameterMap.get("surveyRequestID"))[0];
            }


            String queryString = request.getParameter("queryString");
            Map<String, List<String>> customQueryParameters = ParameterHandler.getCustomQueryParameters(queryString);
            Map<String, List<String>> customParameters = ParameterHandler.getCustomParameters(request.getParameterMap());
            // putAll lets a form parameter replace a query-string parameter with the same key in
            // the map later used to build the redirect URL.
            customQueryParameters.putAll(customParameters);

            // Only the presence of `sessionID` is checked here; the value itself is passed on to
            // `submitAnswers` later.
            if (paramSessionID == null) {
                sendToErrorPage(
                        new Exception(
                        "This request has been made with an invalid session ID. Your session may have timed out."),
                        request, response, customerSession, parameterMap);
                call.stop();
                return;
            }

            CustomerSurvey survey = null;


            // A user context held in the HTTP session from earlier requests; it may be null when
            // none was stored.
            UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");

            RemedyHandler remedyHandler = new RemedyHandler();

            String timezoneOffset = (String) httpSession.getAttribute("tzOffset");
            // Only digits with an optional leading minus sign are applied. Integer.parseInt can
            // still throw on a digit string too long for an int, and the catch block below
            // handles that.
            if ((timezoneOffset != null) && timezoneOffset.matches("-?\\d+")) {
                remedyHandler.setTimezoneOffset(Integer.parseInt(timezoneOffset));
            }
            remedyHandler.initialize(parameterMap);

            String ipCallerID = SurveyUtilities.getRemoteAddr(request);

            customerSession = new CustomerSession(request, remedyHandler, ipCallerID);
            if (userContext != null) {
                // A stored context without an AR context is marked unauthenticated, so the
                // authentication branch below runs again for it.
                if (userContext.getArContext() == null) {
                    userContext.setAuthenticated(false);
                }
                if (logger.isDebugEnabled()) {
                    if ((userContext.getUserName() == null) || (userContext.getUserName().trim().length() == 0)) {
                        logger.debug("Existing User Session retrieved, user is not logged in.");
                    } else {
                        logger.debug("Existing User Session retrieved, logged in user is "
                                + userContext.getUserName()
                                + ".");
                    }

                }
                customerSession.setUserContext(userContext);
            }
            survey = customerSession.initializeSurvey(parameterMap);

            // The authentication and access checks run only for a survey that `initializeSurvey`
            // returned and that demands authentication.
            if ((survey != null) && (survey.isAuthenticationRequired())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Template \"" + survey.getTemplate().getSourceGroup() + "\" requires authentication.");
                }

                if (userContext == null) {
                    userContext = customerSession.getUserContext();
                }
                if ((userContext != null) && (!userContext.isAuthenticated())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Authorizing session for the \"" + survey.getTemplate().getSourceGroup() + "\" template.");
                    }

                    Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
                    // When authorization fails the method returns without writing anything further
                    // itself.
                    boolean authorized = authenticator.authorizeSession();
                    if (!authorized) {
                        call.stop();
                        return;
                    }

                    authenticator.validate(survey.getSurveyTemplateName());

                    // A mismatch between the handler's helper context and the user's AR context is
                    // thrown as an exception, which the catch block turns into an error page.
                    if (!customerSession.getRemedyHandler().getHelperContext().equals(customerSession.getUserContext().getArContext())) {
                        throw new RuntimeException("HelperContext in UserContext and CustomerSession are not the same");
                    }
                }
                if ((userContext != null)
                        && (httpSession.getAttribute(paramTemplateID) == null)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Checking access to the \"" + survey.getTemplate().getSourceGroup() + "\" template for " + userContext.getUserName());
                    }
                    remedyHandler.checkAccessToTemplate(userContext, paramTemplateID);
                }
            }

            CustomerSurvey customerSurvey = survey;
            if (customerSurvey == null) {
                // Falls back to the survey already held by the customer session when
                // `initializeSurvey` returned null.
                customerSurvey = customerSession.getCurrentSurvey();
            }
            if ((httpSession.getAttribute(paramTemplateID) == null)
                    && (paramTemplateID != null)) {
                // The template id is stored under its own value as the key and acts as a marker
                // that access was already granted.
                httpSession.setAttribute(paramTemplateID, paramTemplateID);
            }

            call.setAttribute("Template Name", customerSurvey.getSurveyTemplateName());
            call.setAttribute("Template Id", customerSurvey.getSurveyTemplateInstanceID());
            call.setAttribute("Page Id", customerSurvey.getPageInstanceID());

            // Check to see if the template is lockable and if a lock exists on this submission
            SubmissionLock submissionLock = null;
            Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
            Template template = systemAdapter.getTemplateByInstanceId(customerSurvey.getSurveyTemplateInstanceID());
            // For a lockable template there are three outcomes: locked by someone else gives an
            // error page, locked by this user keeps the lock, and no lock sets `submissionLock` to
            // null so no lock maintenance happens after the submit.
            if (template.isLockable()) {
                submissionLock = customerSurvey.getSubmissionLock();
                if (SubmissionLock.isSubmissionLocked(submissionLock)) {
                    if (!SubmissionLock.userOwnsSubmissionLock(submissionLock, userContext)) {
                        String msg = "Submission " + customerSurvey.getCustomerSurveyRequestID() + " is locked by another user.";
                        logger.debug(msg);
                        // Update the user context with the error message to display to the user
                        if (userContext != null) {
                            userContext.setErrorMessage(msg);
                            // The context is stored again so the error message is still in the
                            // session when the error page is rendered.
                            httpSession.setAttribute("UserContext", userContext);
                        }
                        // Send the user to the error page
                        sendToErrorPage(new Exception(msg), request, response, customerSession, parameterMap);
                        call.stop();
                        return;
                    } else {
                        String name = "";
                        if (userContext != null) {
                            name = userContext.getUserName();
                        }
                    }
                } else {
                    // There is no lock on the submission, so set the submission lock to null
                    submissionLock = null;
                }
            }


            customerSession.setCurrentSurvey(customerSurvey);

            Map answersList = new Hashtable();
            // Fills `answersList` with the non-blank answers and returns every answer, blank ones
            // included, joined as `name=value<#NEXT#>`.
            String answersString = buildAnswersString(customerSurvey, remedyHandler, request, answersList);
            // Oversized answers make `validateAnswers` throw, and the catch block handles that;
            // the method returns true in every other case.
            if (!validateAnswers(answersString)) {
                call.stop();
                return;
            }

            // validate the information submitted by the user
            if (customerSurvey.validateAnswers(answersString, paramPageID)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("{" + customerSurvey.getSurveyTemplateName() + "}: answers found to be valid");
                }

                String recordingId = (String) httpSession.getAttribute("com.kd.ksr.profiling.RecordingId");
                // The final true argument and the profiling recording id stored in the session are
                // passed straight to `submitAnswers`.
                Page nextPage = customerSession.submitAnswers(customerSurvey, answersList, paramSessionID, recordingId, true);

                if (submissionLock != null) {
                    // Reaching a confirmation page ends the submission, so the lock is released;
                    // any other next page refreshes the lock this user already holds.
                    if ("confirmation".equalsIgnoreCase(nextPage.getPageType())) {
                        logger.trace("Clearing the lock for submission " + customerSurvey.getInstanceID());
                        customerSurvey.unlockSubmission();
                    } else {
                        logger.trace("Updating the lock for submission " + customerSurvey.getInstanceID());
                        customerSurvey.updateSubmissionLock(submissionLock);
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("Sending user to the next page of the \"" + customerSurvey.getTemplate().getSourceGroup() + "\" template.");
                }
                sendToNextPage(response, customerSurvey, customQueryParameters);
                call.stop();
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Answers are invalid for submission " + customerSurvey.getCustomerSurveyInstanceID() + " on the \"" + customerSurvey.getTemplate().getSourceGroup() + "\" template.  Reason: " + customerSurvey.getErrorMessage());
            }

            // On invalid answers the entered values are saved and template information is added to
            // the customer session, so the page can be shown again with them.
            customerSurvey.saveAnswers(request);
            customerSession.addTemplateSessionInformation(customerSurvey);

            // save required attributes to help with
            // parsing output to display
            request.setAttribute("customerSurvey", customerSurvey);
            Cookie cookie;
            
            // The cookie lives as long as the HTTP session (the page id URL-encoded: a cookie name can't hold '[' and the like)
            cookie = new Cookie("KDCACHE-CHECK"+java.net.URLEncoder.encode(customerSurvey.getPageInstanceID(), java.nio.charset.StandardCharsets.UTF_8), customerSurvey.getSurveyTemplateInstanceID());
            // Both values are in seconds; a negative session interval gives a negative max age,
            // which makes the cookie last only for the browser session.
            cookie.setMaxAge(httpSession.getMaxInactiveInterval());
            // The Secure flag follows the current request, so the cookie is marked secure only
            // when the submission came over HTTPS.
            cookie.setSecure(request.isSecure());
            response.addCookie(cookie);
            
            if (logger.isDebugEnabled()) {
                logger.debug("One or more submitted answers are invalid for the \"" + customerSurvey.getTemplate().getSourceGroup() + "\" template.  Going back to the \"" + customerSurvey.getDisplayRedirectPage() + "\" page.");
            }

            sendToErrorPage(new Exception("One or more answers are invalid. "), request, response, customerSession, parameterMap);
            call.stop();
            return;
        } catch (Exception e) {
            logger.error("An unexpected exception was encountered while submitting a request page.", e);
            sendToErrorPage(e, request, response, customerSession, parameterMap);
        }
    }

    private void sendToNextPage(HttpServletResponse response, CustomerSurvey customerSurvey, Map<String, List<String>> customQueryParameters) throws Exception {
        // The redirect target is built from the customer survey instance id plus the merged custom
        // parameters.
        String pageUrl = ParameterHandler.buildDisplayPageRedirectionUrl(customerSurvey.getCustomerSurveyInstanceID(), customQueryParameters);
        // `encodeRedirectURL` may add the session id to the URL when the client does not use
        // cookies.
        response.sendRedirect(response.encodeRedirectURL(pageUrl));
    }

    private String buildAnswersString(CustomerSurvey customerSurvey, RemedyHandler remedyHandler, HttpServletRequest request, Map answersList) {
        String answers = "";
        String nextTag = "<#NEXT#>";

        // Question ids whose answers are left out of both the answer string and the answer map.
        List transientQuestions = remedyHandler.getSurveyTransientQuestions(customerSurvey.getSurveyTemplateInstanceID());

        Enumeration iterator = request.getParameterNames();
        while (iterator.hasMoreElements()) {
            String parameterName = (String) iterator.nextElement();
            // Only parameters carrying the `SRVQSTN_` prefix are answers; the prefix is stripped
            // before the transient lookup, so `SRVQSTN_q1` is skipped when `q1` is transient.
            if (parameterName.startsWith("SRVQSTN_")) {
                // check for transient question and if so skip it
                if (transientQuestions.contains(parameterName.substring("SRVQSTN_".length()))) {
                    continue;
                }
                String value = request.getParameter(parameterName);
                // Blank answers are kept out of the map but still go into the string, so the size
                // check counts every submitted value.
                if (value.trim().length() > 0) {
                    answersList.put(parameterName, value);
                }

                answers = answers + parameterName + "=" + value + nextTag;
            }
        }

        return answers;
    }

    /**
     * Sums the length of every value between `=` and `<#NEXT#>`; for `SRVQSTN_a=xy<#NEXT#>` the
     * `=` is at 9 and the marker at 12, giving 12−9−1 = 2, the length of `xy`.
     */
    public boolean validateAnswers(String answers) throws Exception {
        if ((answers != null) && (answers.trim().length() > 0)) {
            int answerSize = 0;
            int startPoint = 0;
            int endPoint = 0;
            boolean keepGoing = true;
            while (keepGoing) {
                if (answers.indexOf("SRVQSTN_", startPoint) > -1) {
                    startPoint = answers.indexOf("=", startPoint);
                    endPoint = answers.indexOf("<#NEXT#>", startPoint);

                    // With no closing marker, the value runs to the end of the string.
                    if (endPoint == -1) {
                        endPoint = answers.length();
                    }
                    answerSize = answerSize + endPoint - startPoint - 1;
                    if (endPoint == answers.length()) {
                        keepGoing = false;
                    } else {
                        startPoint = endPoint + "<#NEXT#>".length();
                        // A string ending in a marker (as `buildAnswersString` always produces)
                        // stops the loop here, once the start moves past its last character.
                        if (startPoint == answers.length()) {
                            keepGoing = false;
                        }
                    }
                } else {
                    keepGoing = false;
                }
            }

            // The limit is held as a string constant and parsed on each call; going over it throws
            // with the handler's message instead of returning false.
            if (answerSize > Integer.parseInt(RemedyHandler.MAX_CHARS_ON_SUBMIT)) {
                throw new Exception(RemedyHandler.ALLOWABLE_LENGTH_MESSAGE);
            }
        }

        return true;
    }
}

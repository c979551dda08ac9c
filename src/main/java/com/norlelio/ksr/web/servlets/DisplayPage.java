/*
 * Shows one page of a survey template. It builds a RemedyHandler from the request parameters and
 * the session's time zone offset, binds it to a CustomerSession, and asks that session which
 * survey and page the parameters name. The request then passes a series of gates: license
 * validation, then authentication and a template access check when the template requires them,
 * then KSL policy evaluation. A failed gate ends the request early. A valid survey goes through
 * submission locking, loads its page info and is handed to gotoPage with the JSP chosen by
 * determineDisplayPage; an invalid one gets the survey-closed message. The HTTP session carries
 * the UserContext, the offset and a per-template flag that later requests read to skip repeated
 * checks.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.LicenseValidation;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.ksl.TemplateAccessEvaluator;
import com.kd.ksr.locking.SubmissionLock;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksl.Evaluator;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.Session;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DisplayPage
    extends KineticSurvlet
{
    private static final Logger logger = Logger.getLogger(DisplayPage.class);

    /**
     * The root profiler call is stopped before each early return and once after the try/catch, so
     * any new exit path must also stop it.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        Call call = Profiler.startRoot("Display Page");
        // Declared before the try so the catch block can pass them to sendToErrorPage; either may
        // still be null if session validation or handler setup throws first.
        CustomerSession customerSession = null;
        Map parameterMap = null;

        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Request received to display page from "+SurveyUtilities.getRemoteAddr(request)
                                +" using "+request.getHeader("User-Agent"));
            }

            HttpSession httpSession = Session.validateSession(request,response);
            parameterMap = request.getParameterMap();
            CustomerSurvey nextCustomerSurvey = null;

            RemedyHandler remedyHandler = new RemedyHandler();

            // The offset comes from the session first, with a request attribute as fallback.
            String timezoneOffset = (String)httpSession.getAttribute("tzOffset");

            if (timezoneOffset == null)
            {
                timezoneOffset = (String)request.getAttribute("tzOffset");
            }
            
            // Only an optional minus sign followed by digits is applied, so "-300" sets -300 while
            // "5.5" or "" leave the handler untouched; an all-digit value too large for an int
            // makes parseInt throw, and the outer catch handles it.
            if (timezoneOffset!=null && timezoneOffset.matches("-?\\d+"))
            {
                remedyHandler.setTimezoneOffset(Integer.parseInt(timezoneOffset));
            }

            remedyHandler.initialize(parameterMap);

            // attachCustomerSession gets the handler only after its offset and parameters are set.
            customerSession = attachCustomerSession(request, remedyHandler);

            UserContext userContext = (UserContext)httpSession.getAttribute("UserContext");

            if (userContext != null)
            {
                // A session user with no AR context counts as logged out, so for templates that
                // need it the authentication branch below runs again.
                if (userContext.getArContext() == null)
                {
                    /** The user is not authenticated without an arContext. */
                    userContext.setAuthenticated(false);
                }
                if (logger.isDebugEnabled())
                {
                    if (userContext.getUserName() != null && userContext.getUserName().trim().length() != 0)
                    {
                        logger.debug("Existing User Session retrieved, logged in user is ["+userContext.getUserName()+"].");
                    }
                    else
                    {
                        logger.debug("Existing User Session retrieved, user is not logged in.");
                    }
                }

                // Only a user found in the HTTP session is attached here; otherwise the customer
                // session's own user context is read back below.
                customerSession.setUserContext(userContext);
            }

            // The survey resolved from the request parameters drives every later check, and its
            // template name and id are recorded on the profiler call.
            nextCustomerSurvey = customerSession.initializeSurvey(parameterMap);
            call.setAttribute("Template Name", nextCustomerSurvey.getSurveyTemplateName());
            call.setAttribute("Template Id", nextCustomerSurvey.getSurveyTemplateInstanceID());

            if (userContext == null)
            {
                userContext = customerSession.getUserContext();
            }

            try
            {
                // A false result ends the request here without this method writing a response; any
                // Throwable from validation, Errors included, goes to the error page instead.
                if (!LicenseValidation.getInstance().validateLicenses(remedyHandler, request, response, nextCustomerSurvey.getApplicationName()))
                {
                    logger.warn("License for "+nextCustomerSurvey.getApplicationName()+" is not valid.");
                    call.stop();
                    return;
                }
            }
            catch (Throwable ie)
            {
                logger.error("Failure trying to validate license: ",ie);
                sendToErrorPage(ie,request,response,"",null);
                call.stop();
                return;
            }


            if (nextCustomerSurvey.isAuthenticationRequired())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Template \""+nextCustomerSurvey.getSurveyTemplateName()+"\" requires authentication.");
                }
                
                // Authenticate user if not already authenticated
                if (userContext != null && !userContext.isAuthenticated())
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Authenticating user to access template \""+nextCustomerSurvey.getSurveyTemplateName()+"\".");
                    }

                    Authenticator authenticator = Authenticator.getAuthenticatorInstance(request,response,userContext);
                    boolean authorized = authenticator.authorizeSession();

                    if (!authorized)
                    {
                        call.stop();
                        return;
                    }

                    authenticator.validate(nextCustomerSurvey.getSurveyTemplateName());

                    // After validation the customer session's handler context must equal the
                    // user's AR context; a mismatch is thrown and ends on the error page through
                    // the outer catch.
                    if (!customerSession.getRemedyHandler().getHelperContext().equals(customerSession.getUserContext().getArContext()))
                    {
                        throw new RuntimeException("HelperContext in UserContext and CustomerSession are not the same");
                    }

                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Template \""+nextCustomerSurvey.getSurveyTemplateName()+"\" is allowing access to authenticated user "+userContext.getUserName()+".");
                    }
                }

                // The per-template session attribute is written only after a successful render, so
                // the access check runs only on the first display of this template in a session,
                // whether the user just logged in or was already authenticated.
                if (userContext != null && httpSession.getAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID()) == null )
                {
                    // User is already authenticated, but lets see if the user has access
                    remedyHandler.checkAccessToTemplate(userContext,nextCustomerSurvey.getSurveyTemplateInstanceID());
                }
            }

            // Template and catalog are loaded through the system adapter by instance id; both are
            // needed below for policies and evaluator variables.
            Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
            Template template = systemAdapter.getTemplateByInstanceId(nextCustomerSurvey.getSurveyTemplateInstanceID());
            Catalog catalog = systemAdapter.getCatalogByInstanceId(nextCustomerSurvey.getCategoryId());

            // The template's own policies are used first. The catalog's policies are a default
            // only when the template has none and belongs to the "Kinetic Request" application. A
            // template of any other application with no policies skips the KSL check entirely.
            List<String> kslPolicies = template.getAttributeValues("KSL Template Policy");
            //Catalog attribute can be use as a default for template when template does not
            //define a policy.
            if (kslPolicies.isEmpty() && "Kinetic Request".equals(template.getApplication())) {
                kslPolicies = catalog.getAttributeValues("KSL Template Policy");
            }
            if (kslPolicies.size() > 0) {
                Evaluator evaluator = TemplateAccessEvaluator.get();
                // Policies see the catalog, the template and the user's AR context under fixed
                // names; an anonymous request passes null as "user".
                Map<String, Object> variables = new LinkedHashMap<String, Object>();
                variables.put("catalog", catalog);
                variables.put("template", template);
                variables.put("user", (userContext == null) ? null : userContext.getArContext());

                // On denial the reasons are logged, stored in the session under "Reasons For
                // Denial", and a 403 is sent.
                if (!evaluator.checkAccess(kslPolicies,variables)) {
                    logger.info("Request received from "+SurveyUtilities.getRemoteAddr(request)
                        +" using "+request.getHeader("User-Agent")+" does not have access to template "+template.getName()+": "
                        +StringUtils.join(evaluator.getReasonsForDenial(), ", "));
                    httpSession.setAttribute("Reasons For Denial",evaluator.getReasonsForDenial());
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    call.stop();
                    return;
                }
            }

            /** Check to see if we have already checked if the template was closed during this session. */
            boolean checkForClosed = true;

            // Once this template's flag is in the session, validateCurrentSurvey is told not to
            // check whether the template is closed, so that check runs once per template per
            // session.
            if (httpSession.getAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID()) != null)
            {
                checkForClosed = false;
            }

            boolean validSurvey = customerSession.validateCurrentSurvey(checkForClosed);
            if (validSurvey)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Template \""+nextCustomerSurvey.getTemplate().getSourceGroup()+"\" is valid");
                }

                /* Lock submission if lockable */
                SubmissionLock submissionLock = null;
                // Locking applies only to lockable templates.
                if (template.isLockable())
                {
                    submissionLock = nextCustomerSurvey.getSubmissionLock();
                    // An existing lock never stops the page from showing; it only sets the user's
                    // error message: a warning for a user who does not own the lock, an empty
                    // message for the owner.
                    if (SubmissionLock.isSubmissionLocked(submissionLock))
                    {
                        if (!SubmissionLock.userOwnsSubmissionLock(submissionLock, userContext))
                        {
                            String msg = "Submission is locked by another user.  " +
                                    "You cannot make any changes to this submission.";
                            logger.debug(msg);
                            userContext.setErrorMessage(msg);
                        }
                        else
                        {
                            userContext.setErrorMessage("");
                        }
                    }
                    else
                    {
                        submissionLock = null;
                        // An auto-lock is created only when there is a page id, the page cache
                        // returns a page for it, and that page's type is not "confirmation"
                        // (case-insensitive), so showing a confirmation page never takes a lock.
                        if (template.isAutoLockable())
                        {
                            Page pageBean = null;
                            if (nextCustomerSurvey.getPageInstanceID() != null && nextCustomerSurvey.getPageInstanceID().length() > 0)
                            {
                                pageBean = PageCache.getNextPage(PageCache.getTemplatePageMap(template.getInstanceId()), nextCustomerSurvey.getPageInstanceID());
                            }
                            if (pageBean != null && !"confirmation".equalsIgnoreCase(pageBean.getPageType()))
                            {
                                SubmissionLock.createLock(nextCustomerSurvey.getCustomerSurveyInstanceID(), template, userContext);
                            }
                        }
                    }
                }

                // Page info must be loaded before determineDisplayPage runs and before the page
                // name and id are read for profiling.
                nextCustomerSurvey.loadPageInfo();
                String displayPage = determineDisplayPage(nextCustomerSurvey);
                call.setAttribute("Page Name", nextCustomerSurvey.getPageName());
                call.setAttribute("Page Id", nextCustomerSurvey.getPageInstanceID());
                call.setAttribute("JSP Page", displayPage);

                // The JSP reads the survey from this request attribute.
                request.setAttribute("customerSurvey",nextCustomerSurvey);

                if (logger.isDebugEnabled())
                {
                    if (nextCustomerSurvey.getCustomerSurveyStatus() == null)
                    {
                        logger.debug("Customer submission status for template \"" +
                                nextCustomerSurvey.getTemplate().getSourceGroup() + "\" is \"INITIAL\".");
                    }
                    else
                    {
                        logger.debug("Customer submission status for template \"" +
                                nextCustomerSurvey.getTemplate().getSourceGroup() + "\" is \"" +
                                nextCustomerSurvey.getCustomerSurveyStatus() + "\".");
                    }
                }

                /** Set the session attribute to indicate that the template has been checked so as to prevent a subsequent check from taking place. */
                httpSession.setAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID(),nextCustomerSurvey.isAuthenticationRequired());

                // Clearing the redirect flag and saving the user context back keeps the session in
                // step with changes made here, such as the lock message.
                userContext.setInRedirect(false);
                httpSession.setAttribute("UserContext",userContext);

                /** Add cookie to communicate which page is being viewed (the page id URL-encoded: a cookie name can't hold '[' and the like) */
                Cookie cookie = new Cookie("KDCACHE-CHECK"+java.net.URLEncoder.encode(nextCustomerSurvey.getPageInstanceID(), java.nio.charset.StandardCharsets.UTF_8), nextCustomerSurvey.getSurveyTemplateInstanceID());
                // The cookie lives as long as the session's idle timeout: 1800 seconds gives a
                // 30-minute cookie, while a negative interval gives a cookie that ends with the
                // browser session. It is marked secure only when the request came over a secure
                // channel.
                cookie.setMaxAge(httpSession.getMaxInactiveInterval());
                cookie.setSecure(request.isSecure());
                response.addCookie(cookie);

                // A child profiler call times the rendering alone, tagged with the page id and JSP
                // path.
                Call renderJspCall = Profiler.start("Render JSP");

                renderJspCall.setAttribute("Page Id", nextCustomerSurvey.getPageInstanceID());
                renderJspCall.setAttribute("JSP Page", displayPage);

                if (logger.isDebugEnabled())
                {
                    String ksr = nextCustomerSurvey.getCustomerSurveyRequestID();
                    if (StringUtils.isBlank(ksr)) {
                        logger.debug("Rendering \"" + displayPage + "\" for \"" +
                                template.getSourceGroup() + "\".");
                    } else {
                        logger.debug("Rendering \"" + displayPage + "\" for \"" +
                                template.getSourceGroup() + "\" submission \"" + ksr + "\".");
                    }
                }

                gotoPage(displayPage, request, response);

                renderJspCall.stop();
            }
            else  // not a valid survey
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Template \""+nextCustomerSurvey.getTemplate().getSourceGroup()+"\" is not valid.");
                }

                // Only an authenticated user is written back to the session on this path.
                if (userContext != null && userContext.isAuthenticated())
                {
                    httpSession.setAttribute("UserContext", userContext);
                }

                // With a current survey, the closed message is looked up for its locale and
                // template id; without one, it is looked up with null locale, an empty id and no
                // handler.
                if (customerSession.getCurrentSurvey() != null)
                {
                    MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage), request, response,
                                               MessageHandler.retrieveMessage(RemedyHandler.SURVEY_CLOSED_MESSAGE, customerSession.getLocale(),
                                                                              customerSession.getCurrentSurvey().getSurveyTemplateInstanceID(),
                                                                              customerSession.getRemedyHandler()));
                }
                else
                {
                    MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage), request, response,
                                               MessageHandler.retrieveMessage(RemedyHandler.SURVEY_CLOSED_MESSAGE,null,"",null));
                }
            }
        }
        catch (Exception e)
        {
            // Any exception not handled above is logged and sent to the error page with the
            // customer session and parameters, either of which may be null.
            logger.error("An unexpected exception was encountered while displaying a request page.",e);
            sendToErrorPage(e,request,response,customerSession,parameterMap);
        }

        // The success and invalid-survey paths, and the catch, all stop the root call here.
        call.stop();
    }
}

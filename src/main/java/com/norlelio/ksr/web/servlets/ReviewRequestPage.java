/*
 * Serves a read-only review of one submitted page. It validates the HTTP session, reads the
 * required pageInstanceID and builds a customer session and survey from the request parameters. It
 * then checks licensing, authentication when the template requires it, and KSL access policies
 * from the template or its catalog. It picks a JSP for the review tab, loads the page content from
 * the contents form, and merges dynamic text and saved answers into it. Finally it forwards to
 * that JSP with the page as the "ReviewPage" request attribute; failures are logged and sent to
 * the error page.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.CustomerSurveyReview;
import com.kd.kineticSurvey.beans.SurveyPage;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.LicenseValidation;
import com.kd.kineticSurvey.impl.QuestionDefaultHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.ksl.TemplateAccessEvaluator;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksl.Evaluator;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.KineticSurvlet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ReviewRequestPage extends KineticSurvlet
{
    /**
     * Request parameter that lets the caller choose the review JSP, subject to the
     * isPublicResourcePath check.
     */
    private final String paramReviewPage = "reviewPage";
    /**
     * Fallback review tab path, kept without extension because ".jsp" is appended just before
     * forwarding.
     */
    private final String defaultReviewPageTab = "/resources/partials/reviewPageTab";
    private static final Logger logger = Logger.getLogger(ReviewRequestPage.class);

    /**
     * Steps run in a fixed order: session, survey setup, license, authentication, access policies,
     * page choice, load, forward. Each early return stops the profiler call first.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        Call call = Profiler.startRoot("Review Request Page");
        
        CustomerSession customerSession = null;
        Map parameterMap = null;
        try
        {
            if(logger.isDebugEnabled()) logger.debug("Request received to review a submission page from " + SurveyUtilities.getRemoteAddr(request) + " using " + request.getHeader("User-Agent"));

            HttpSession httpSession = com.norlelio.ksr.web.Session.validateSession(request, response);

            parameterMap = request.getParameterMap();
            // Parameter map values are String arrays and only the first value is read; a missing
            // parameter and an empty one both end in the error page.
            String pageInstanceID = parameterMap.containsKey("pageInstanceID") ? ((String[]) parameterMap.get("pageInstanceID"))[0] : "";
            if(pageInstanceID.length() == 0)
            {
                logger.debug("No pageInstanceID was provided");
                
                throw new Exception("No pageInstanceID was provided");
            }

            //start "retrieveSessionAndLicensing"
            CustomerSurvey customerSurvey = null;
            RemedyHandler remedyHandler = new RemedyHandler();
            // The session's tzOffset wins over the request attribute; only optionally negative
            // integers are applied, so "-300" sets -300 while "+60" or "5.5" are ignored.
            String timezoneOffset = (String) httpSession.getAttribute("tzOffset");
            if(timezoneOffset == null) timezoneOffset = (String) request.getAttribute("tzOffset");
            if(timezoneOffset != null && timezoneOffset.matches("-?\\d+")) 
            {
                remedyHandler.setTimezoneOffset(Integer.parseInt(timezoneOffset));
            }
            // The handler is initialized from the parameters before it is handed to
            // attachCustomerSession.
            remedyHandler.initialize(parameterMap);
            customerSession = attachCustomerSession(request, remedyHandler);
            UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
            if(userContext != null) 
            {
                // A stored context without an AR context is marked unauthenticated so the
                // authentication check below treats it as needing login.
                if(userContext.getArContext() == null)
                {
                    //Set the user context to not authenticated
                    userContext.setAuthenticated(false);
                }
                customerSession.setUserContext(userContext);
                if(logger.isDebugEnabled()) logger.debug("Existing User Session retrieved, user is [" + userContext.getUserName() + "].");
            }
            customerSurvey = customerSession.initializeSurvey(parameterMap);
            
            // When the session held no context, the customer session's context is used; later
            // steps call methods on userContext directly.
            if(userContext == null) userContext = customerSession.getUserContext();
            //end "retrieveSessionAndLicensing"

            try
            {
                 //check for validation
                 if(!LicenseValidation.getInstance().validateLicenses(remedyHandler, request, response, customerSurvey.getApplicationName()))
                 {  
                    if(logger.isDebugEnabled()) logger.debug("License for [" + customerSurvey.getApplicationName() + "] is not valid.");

                    // On an invalid license nothing is forwarded from here.
                    call.stop();
                    return;
                 }
            }
            catch(Throwable ie) 
            {
                // Any Throwable, including Errors, is routed to the error page with no customer
                // session or parameter map.
                logger.error("Failure trying to validate license: ", ie);

                sendToErrorPage(ie, request, response, "", null);
                call.stop();
                return;
            }

            //validate that user is authenticated
            if(customerSurvey.isAuthenticationRequired())
            {
                if(logger.isDebugEnabled()) logger.debug("Template \"" + customerSurvey.getTemplate().getSourceGroup() + "\" requires authentication.");
                
                // Authentication runs only for an existing context that is neither authenticated
                // nor already in a redirect.
                if((userContext != null)&&(!userContext.isAuthenticated())&&(!userContext.isInRedirect()))
                {
                    if(logger.isDebugEnabled()) logger.debug("Authenticating user for the \"" + customerSurvey.getTemplate().getSourceGroup() + "\" template.");

                    Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
                    boolean authorized = authenticator.authorizeSession();
                    // A false result ends the request without forwarding to the review page.
                    if(!authorized) {
                        call.stop();
                        return;
                    }
                    
                    authenticator.validate(customerSurvey.getSurveyTemplateName());
                    // After validation the customer session's handler and the user context must
                    // share the same helper context; a mismatch throws into the outer catch.
                    if(!customerSession.getRemedyHandler().getHelperContext().equals(customerSession.getUserContext().getArContext()))
                        throw new RuntimeException("HelperContext in UserContext and CustomerSession are not the same");
                    
                    if(logger.isDebugEnabled())
                        logger.debug("Authenticated user " + userContext.getUserName() + " for the \"" + customerSurvey.getTemplate().getSourceGroup() + "\" template.");
                }
            }

            Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
            // Template and catalog are looked up by the instance IDs held on the initialized
            // survey.
            Template template = systemAdapter.getTemplateByInstanceId(customerSurvey.getSurveyTemplateInstanceID());
            Catalog catalog = systemAdapter.getCatalogByInstanceId(customerSurvey.getCategoryId());

            // Attempt to retrieve template access policies from the template.
            List<String> kslPolicies = template.getAttributeValues("KSL Template Policy");
            // If no policies exist and we have a Kinetic Request template, then
            // retrieve policies from the catalog.
            if (kslPolicies.isEmpty() && "Kinetic Request".equals(template.getApplication())) {
                // The catalog's policies are consulted only for "Kinetic Request" templates that
                // define none of their own.
                kslPolicies = catalog.getAttributeValues("KSL Template Policy");
            }
            // If policies exist, then evaluate them.
            if (kslPolicies.size() > 0) {
                Evaluator evaluator = TemplateAccessEvaluator.get();
                Map<String, Object> variables = new LinkedHashMap<String, Object>();
                variables.put("catalog", catalog);
                variables.put("template", template);
                // Policies see the variables "catalog", "template" and "user", with user null when
                // there is no context.
                variables.put("user", userContext == null ? null : userContext.getArContext());
                if (!evaluator.checkAccess(kslPolicies, variables)) {
                    // Denial reasons are kept in the session, and the request ends with HTTP 403.
                    httpSession.setAttribute("Reasons For Denial", evaluator.getReasonsForDenial());
                    response.sendError(403);
                    call.stop();
                    return;
                }
            }

            String reviewPage = request.getParameter(paramReviewPage);
            // A caller-supplied path must pass isPublicResourcePath, so "../x" or "WEB-INF/x"
            // leads to the error page; paths from attributes are not checked.
            if(reviewPage != null && reviewPage.length() > 0 && !isPublicResourcePath(reviewPage)) {
                throw new Exception("Invalid review page requested");
            }
            if(reviewPage == null || reviewPage.length() == 0) {

                // The catalog is consulted only when the template attribute is null; an empty
                // template value skips the catalog and falls through to the default tab.
                reviewPage = template.getAttributeValue("Review Tab JSP");
                if(reviewPage == null) reviewPage = catalog.getAttributeValue("Review Tab JSP");
                if(reviewPage == null || reviewPage.length() == 0) {
                    reviewPage = defaultReviewPageTab;
                } else {
                    // create full path using theme base if path is relative and not default tab
                    String themeBase = template.getAttributeValue("Theme Base");
                    if(themeBase == null) themeBase = catalog.getAttributeValue("Theme Base");
                    // A relative path is joined to the theme base with one slash, e.g.
                    // "/themes/blue/" and "/review.jsp"? no, "review.jsp" become
                    // "/themes/blue/review.jsp"; absolute paths are used unchanged.
                    if(StringUtils.isNotBlank(themeBase) && !reviewPage.startsWith("/")) {
                        reviewPage =
                            themeBase.replaceAll("/+$","") + "/" + reviewPage.replaceAll("^/+","");
                    }
                }
            }
            // Everything from the first ".jsp" on is dropped, e.g. "/themes/blue/review.jsp"
            // becomes "/themes/blue/review", so the forward below does not double the extension.
            int idx = reviewPage.indexOf(".jsp");
            if(idx != -1) {
                reviewPage = reviewPage.substring(0,idx);
            }

            CustomerSurveyReview page = loadPage(request, customerSurvey, pageInstanceID);

            request.setAttribute("ReviewPage", page);
            // The redirect flag is cleared and the context written back to the session before
            // forwarding.
            userContext.setInRedirect(false);
            httpSession.setAttribute("UserContext", userContext);

            gotoPage("/"+reviewPage+".jsp", request, response);
        }
        catch(Exception e)
        {
            logger.error("An unexpected exception was encountered while reviewing a request page.", e);

            sendToErrorPage(e, request, response, customerSession, parameterMap);
        }

        call.stop();
    }
    /**
     * Splits on forward or back slashes, strips any ";" path parameter and skips empty and "."
     * segments. It rejects any ".." and a first real segment of WEB-INF or META-INF in any case.
     * E.g. "/./web-inf;x/a" is false, while "themes/WEB-INF/a" is true because only the first
     * segment is tested.
     */
    private static boolean isPublicResourcePath(String path)
    {
        boolean first = true;
        for(String segment : path.split("[/\\\\]"))
        {
            int semicolon = segment.indexOf(';');
            if(semicolon != -1) segment = segment.substring(0, semicolon);
            if(segment.length() == 0 || segment.equals(".")) continue;
            if(segment.equals("..")) return false;
            if(first && (segment.equalsIgnoreCase("WEB-INF") || segment.equalsIgnoreCase("META-INF"))) return false;
            first = false;
        }
        return true;
    }
    /**
     * Builds a review for each matching content entry, but only the last one built is returned;
     * with no entries the result is null. Each review copies the entry's page instance ID into the
     * survey base before loadSurveyInfo runs.
     */
    private CustomerSurveyReview loadPage(HttpServletRequest request, CustomerSurvey customerSurvey, String pageInstanceID) throws Exception
    {
        Call call = Profiler.start("Load Page");

        CustomerSurveyReview cs = null;
        RemedyHandler remedyHandler = customerSurvey.getRemedyHandler();

        List surveyPagesEntries = getContentPage(remedyHandler, customerSurvey.getSurveyTemplateInstanceID(), pageInstanceID);
        Iterator pagesItr = surveyPagesEntries.iterator();
        while(pagesItr.hasNext())
        {
            SimpleEntry se = (SimpleEntry) pagesItr.next();
            cs = new CustomerSurveyReview(request.getLocale(), customerSurvey.getCatalog(), customerSurvey.getTemplate(), customerSurvey.getRemedyHandler(), customerSurvey.getCustomerSurveyBase());
            cs.getCustomerSurveyBase().setEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID, se.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID));
            cs.loadSurveyInfo();
            loadPageInfo(cs, se, true);
        }

        call.stop();

        return cs;
    }
    /**
     * Queries the contents form for entries whose survey instance ID field matches the template
     * and whose field 179 matches the page ID. Double quotes in both values are doubled, e.g. ab"c
     * becomes ab""c.
     */
    public List getContentPage(RemedyHandler remedyHandler, String templateInstanceID, String pageInstanceID) throws Exception
    {
        ArsHelper helper = new ArsHelper(remedyHandler.getHelperContext(), RemedyHandler.CONTENTS_HTML_FORM);

        String [] sortVal = new String[1];
        // Double any quotes so the values cannot break out of the qualification string.
        String qual = "'" + RemedyHandler.CONTENTS_HTML_SURVEYINSTANCE_ID + "'=\"" + templateInstanceID.replace("\"", "\"\"")
            + "\" AND '179'=\"" + pageInstanceID.replace("\"", "\"\"") + "\"";
        List list = helper.doGetSimpleEntryList(qual);
        return list;
    }
    /**
     * Copies HTML, instance ID, style, events and name from the entry; a null entry changes
     * nothing, and completePage false stops after these fields.
     */
    public void loadPageInfo(CustomerSurveyReview cs, SimpleEntry pageEntry, boolean completePage) throws Exception
    {
        String saveCustomerSurveyInstanceID = cs.getCustomerSurveyInstanceID();

        if(pageEntry != null)
        {
            // Set the page title, question elements.
            cs.setQuestions(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_ELEMENT_HTML));
            cs.setPageInstanceID(pageEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_INSTANCE_ID));
            cs.setStyleInfo(pageEntry.getEntryFieldValue(RemedyHandler.PAGE_STYLE_FIELD_ID));
            cs.setJavascriptEvents(pageEntry.getEntryFieldValue("700001056"));
            cs.setPageName(pageEntry.getEntryFieldValue("700001203"));

            if(!completePage) return;

            SurveyPage page = null;
            try {
                page = new SurveyPage(cs.getRemedyHandler());
            } catch(java.lang.NoSuchMethodError pe) {
                page = new SurveyPage(cs.getRemedyHandler());
            }
            page.setTemplateName(cs.getSurveyTemplateName());
            page.setSurveyInstanceID(cs.getSurveyTemplateInstanceID());
            page.setPageInstanceID(cs.getPageInstanceID());
            page.setPageHTML(cs.getQuestions());
            if(logger.isDebugEnabled())
                logger.debug("Populating Dynamic Text elements for the \"" + cs.getTemplate().getSourceGroup() + "\" template.");
            // Dynamic text is filled in first, and its output replaces the questions before the
            // answer values are inserted.
            page.populateDynamicText(cs.getClientLocale(), cs.getRemedyHandler(), cs.getCustomerSurveyBase(), cs.getCustomerSurveyInstanceID());
            cs.setQuestions(page.getPageHTML());
            // The page's lookup value ID is used as the survey instance ID while answers are
            // inserted.
            page.setLookupValueId(cs.getCustomerSurveyInstanceID());
            cs.setCustomerSurveyInstanceID(page.getLookupValueId());
            String pageContent = QuestionDefaultHandler.insertQuestionAnswerValues(cs, page.getPageHTML(), true);
            cs.setQuestions(pageContent);

            // Restores the instance ID saved on entry, so the lookup ID swap above does not
            // outlive this call.
            cs.setCustomerSurveyInstanceID(saveCustomerSurveyInstanceID);
        }
    }
}

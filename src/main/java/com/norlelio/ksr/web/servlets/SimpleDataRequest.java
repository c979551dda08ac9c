/*
 * Serves one simple data request, timing it under a root profiling call. processRequest reads the
 * dataRequestId parameter and builds a user context, taken from the session or a default
 * authenticated one, unless the id is one of the two attachment flags. validateRequest checks the
 * required parameters and cookies, and for data requests it also checks session authorization and
 * the template before copying the session's remote context into the response helper. Only after
 * validation passes are the format and getList options applied and the work handed to
 * SimpleDataResponse.processRequest. Failures are logged and sent as a 500 error, and an error XML
 * document is the fallback if sending fails.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.SimpleDataResponse;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.SimpleDataDefinition;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.ServletHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SimpleDataRequest extends KineticSurvlet
{
    private static final Logger logger = Logger.getLogger(SimpleDataRequest.class);
    /**
     * Both flag values are compared case-insensitively against dataRequestId, so "Attachment" also
     * marks a file download.
     */
    public static final String ATTACHMENT_FLAG = "attachment";
    public static final String ATTACHMENT_FLAG_EXTERNAL = "existingAttachment";

    public SimpleDataRequest()
    {
        super();
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // Every path stops this call: the early return after failed validation stops it itself,
        // and the catch block falls through to the stop at the end.
        Call call = Profiler.startRoot("Simple Data Request");

        // Instantiate an instance of our helper class.
        Adapter systemAdapter =
            AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
        SimpleDataResponse sdrResponse = new SimpleDataResponse(request, response, systemAdapter);
        try
        {
            HttpSession httpSession = com.norlelio.ksr.web.Session.validateSession(request, response);

            String dataRequestId = com.norlelio.ksr.web.Session.getEncodedRequestParameter(request, "dataRequestId");
            request.setAttribute("dataRequestId", dataRequestId);
            //Log a standard log entry
            if(logger.isTraceEnabled()) logger.trace("Request received for simple data request " + dataRequestId + " from " + SurveyUtilities.getRemoteAddr(request) + " using " + request.getHeader("User-Agent"));
            UserContext userContext = null;
            // A null id, or any id other than the two flags, is treated as a data request. For an
            // attachment flag, userContext stays null here.
            if(dataRequestId == null ||
               ((!dataRequestId.equalsIgnoreCase(
                        ATTACHMENT_FLAG) &&
                 !dataRequestId.equalsIgnoreCase(
                        ATTACHMENT_FLAG_EXTERNAL))))
            {
                SimpleDataDefinition simpleDataDefinition = sdrResponse.getDataRequestRecord();
                call.setAttribute("Template Id", simpleDataDefinition.getTemplateId());
                call.setAttribute("Name", simpleDataDefinition.getName());
                call.setAttribute("Id", dataRequestId);
                // When authorization is required, the context comes from the session attribute and
                // may be null; validateSession then builds an unauthenticated one of its own.
                // Otherwise a default remote context marked authenticated is created.
                if(sdrResponse.templateRequiresAuthorization())
                {
                    userContext = (UserContext) httpSession.getAttribute("UserContext");
                }
                else
                {
                    userContext = new UserContext();
                    userContext.setArContext(RemedyHandler.getDefaultHelperContext(getTimezoneOffset()));
                    userContext.setAuthenticated(true);
                }
            }

            // A false result ends the request without processing. That happens when no definition
            // was found, or when the authenticator did not authorize the session.
            boolean validRequest = validateRequest(request, response, sdrResponse, userContext);
            if (!validRequest) {
                call.stop();
                return;
            }
            //Get the display page
            sdrResponse.setDisplayPage(com.norlelio.ksr.web.Session.getEncodedRequestParameter(request, "format"));
            String useGetList = com.norlelio.ksr.web.Session.getEncodedRequestParameter(request, "useGetList");
            // Only the value "true", in any case, turns the getList mode on; any other value
            // leaves the helper's setting unchanged.
            if((useGetList != null)&&(useGetList.equalsIgnoreCase("true"))) sdrResponse.setUseGetList(true);
            sdrResponse.processRequest(userContext);
        }
        catch (Exception e)
        {
            try
            {
                logger.error("An unexpected exception was encountered in a simple data request.", e);
                sendErrorResponse(response, 500, e.getMessage());
            }
            catch (Exception e2)
            {
                // Reached when logging or sending the error throws, for example because the
                // response was already committed. The second exception is then reported through
                // the response helper's XML error document.
                sdrResponse.createErrorXMLDocument(e2);
            }
        }

        call.stop();
    }

    /**
     * Copies the remote context into the response only if the user context exists, is
     * authenticated and has a context. Otherwise the helper keeps whatever context it already had.
     */
    private void checkARContext(SimpleDataResponse myResponse, UserContext userContext)
    {
        if((userContext != null)&& (userContext.isAuthenticated()) && (userContext.getArContext() != null))
        {
            myResponse.setMyContext(userContext.getArContext());
        }

    }

    /**
     * This method throws an exception if there are no cookies available
     * on the request.  All data requests must have cookies enabled
     * in order to operate properly.
     *
     * @param request The HTTPServletRequest object to check.
     * @throws Exception Thrown if any cookies are not available for this session.
     */
    private void checkForCookiesEnabled(HttpServletRequest request)
        throws Exception
    {
        if(request.getCookies() == null)
        {
            throw new Exception("Cookies must be enabled to lookup data");
        }
    }

    /**
     * Returns true unless the template requires authentication, the user is not authenticated, and
     * the authenticator refuses the session.
     */
    private boolean validateSession(HttpServletRequest request, HttpServletResponse response, UserContext userContext, String templateId) throws Exception
    {
        Call call = Profiler.start("Validate Session");

        boolean result = true;
        HttpSession httpSession = com.norlelio.ksr.web.Session.validateSession(request, response);
        // The session caches each template's auth-required flag under the template id itself, so
        // the template lookup below runs only on a cache miss or when no user context was
        // supplied.
        Boolean authRequired = (Boolean)httpSession.getAttribute(templateId);
        if(authRequired == null || userContext == null)
        {
            Adapter systemAdapter =
                AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
            Template template = systemAdapter.getTemplateByInstanceId(templateId);
            authRequired = template.isAuthenticationRequired();
            httpSession.setAttribute(templateId, authRequired);
            if(userContext == null)
            {
                // This context exists only inside this method and is used just for the
                // authenticator call below; the caller's variable and the session are not updated.
                userContext = new UserContext();
                userContext.setAuthenticationType(template.getAuthenticationType());
                userContext.setAuthenticationURL(template.getAuthenticationUrl());
                userContext.setAuthenticated(false);
            }
        }
        if(authRequired  && !userContext.isAuthenticated())
        {
            Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
            result = authenticator.authorizeSession();
        }

        call.stop();

        return result;
    }
    /**
     * This method validates the parameters of the request and also verifies that the
     * simple data definition is correct.
     *
     * @param request The HTTP request to validate.
     * @param response The HTTP response to could send back.
     * @param sdr The SimpleDataResponse helper for this request.
     * @return true if the request may be processed.
     * @throws Exception Thrown if problems parsing request, handling session, or loading the simple data definition
     *         has problems.
     */
    private boolean validateRequest(HttpServletRequest request, HttpServletResponse response, SimpleDataResponse sdr, UserContext userContext)
        throws Exception
    {
        Call call = Profiler.start("Validate Request");

        // Stays false when the id is not an attachment flag and no definition was found, so the
        // request is rejected without an exception.
        boolean valid = false;
        SimpleDataDefinition requestEntry = null;
        boolean downloadingFile = false;

        // Reads dataRequestId again rather than taking it from the caller, so this method works
        // out the download case on its own.
        String attachmentFlag = com.norlelio.ksr.web.Session.getEncodedRequestParameter(request, "dataRequestId");
        if(attachmentFlag != null &&
           (attachmentFlag.equalsIgnoreCase(ATTACHMENT_FLAG) ||
            attachmentFlag.equalsIgnoreCase(ATTACHMENT_FLAG_EXTERNAL))
           )
        {
            downloadingFile = true;
        }
        else
        {
            // Attempt to retrieve the simple data definition with the specified
            // data request identifier.
            requestEntry = sdr.getDataRequestRecord();
        }

        //check to see if we're in testing mode and we can directly return true
        if(requestEntry != null && requestEntry.isInTestingMode())
        {
            // A definition in testing mode skips the parameter, cookie, session and template
            // checks entirely.
            call.stop();
            return true;
        }

        // Proceed if a simple data definition was found.
        if(requestEntry != null || downloadingFile)
        {
            String requestName = com.norlelio.ksr.web.Session.getEncodedRequestParameter(request, "requestName");
            // sessionId is read as a raw parameter and passed through
            // ServletHelper.stripCharacters, unlike the other two parameters, which are read
            // through the encoded-parameter helper.
            String sessionId = ServletHelper.stripCharacters(request.getParameter("sessionId"));
            String dataRequestId = com.norlelio.ksr.web.Session.getEncodedRequestParameter(request, "dataRequestId");

            // All three parameters are required, for downloads too; a missing one becomes an
            // exception, which processRequest turns into a 500 error.
            if(requestName == null || dataRequestId == null || sessionId == null)
            {
                throw new Exception("Invalid parameters provided");
            }

            // Cookies are checked for both downloads and data requests, after the parameter check.
            checkForCookiesEnabled(request);

            if(!downloadingFile)
            {
                valid = validateSession(request, response, userContext, sdr.getTemplateId());
                if(!valid)
                {
                    call.stop();
                    return false;
                }

                boolean validTemplateId = sdr.validateCorrectTemplate(sdr.getTemplateId());
                if(!validTemplateId)
                {
                    throw new Exception("This request is not from a valid template");
                }
                HttpSession session = com.norlelio.ksr.web.Session.validateSession(request, response);
                // Uses the context stored in the session, not the userContext argument, so the
                // default context built for templates without authorization is not what gets
                // copied here.
                checkARContext(sdr, (UserContext)session.getAttribute("UserContext"));
            }
            else
            {
                // For downloads, the flag string itself is used as the template id.
                sdr.setTemplateId(attachmentFlag);
            }

            sdr.setSessionId(sessionId);
            valid = true;
        }

        call.stop();

        return valid;
    }
    private void sendErrorResponse(HttpServletResponse response,int errorCode,String message) throws Exception
    {
        // The message goes out both as a header and in the error body, so clients that only read
        // headers still get it.
        response.setHeader("X-Error-Message", message);
        response.sendError(errorCode,message);
    }
}

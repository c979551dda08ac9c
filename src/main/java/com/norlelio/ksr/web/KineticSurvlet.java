package com.norlelio.ksr.web;

import com.bmc.arsys.api.ARException;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.Message;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base servlet. GET and POST requests both go to processRequest, which subclasses override, unless
 * a SiteDown.html page is present.
 */
public abstract class KineticSurvlet extends HttpServlet {
    public static String defaultMessagePage;
    public static String defaultRedirectTo;

    private static final Logger logger = Logger.getLogger(KineticSurvlet.class);

    static boolean reportToRemedy = true;
    static String errorText = "";
 
    /**
     * The servlet instance is shared across threads, so doGet stores each thread's request and
     * response here. getTimezoneOffset reads them, so it only works on a thread that has already
     * passed through doGet.
     */
    private final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();
    private final ThreadLocal<HttpServletResponse> currentResponse = new ThreadLocal<HttpServletResponse>();

 /** 
    * Initializes the servlet instance by loading the survey properties and messages.
    *
    * @throws ServletException
    * 
    */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // Runs through initialization sequence once
        if (RemedyHandler.isPropertiesLoaded() == false) {
            // Load survey's properties
            try {
                SurveyUtilities.loadSurveyProperties();
            } catch (Throwable e) {
                System.out.print("Exception occurred during startup: " + e);
                destroy();
            }
            
            // Load any required messages from the Remedy server
            try {
                loadSurveyMessages();
            } catch (Throwable e) {
                logger.error("Exception occurred when loading messages from the Remedy server.  This error is typically due to incorrect Remedy configuration settings.", e);
                destroy();
            }
        }
    }

    /**
     * Returns only the bare file name, or null when neither location has the file. It is checked
     * on every request, so adding or removing the file takes effect at once.
     */
    private String getSiteIsDownFile() {        
        // try the deployed file first
        String contextPath = getServletContext().getRealPath("/");
        File file = new File(contextPath + "SiteDown.html");
        if (file.exists())
            return file.getName();
        else {
            // try to find the file in the MidTier context
            File midtierfile = new File(RemedyHandler.FULL_PATH_TO_CONTEXT + "SiteDown.html");
            if (midtierfile.exists()) {
                return midtierfile.getName();
            }
        }

        return null;
    }

 
    /**
    * Destroys the servlet.
    */
    @Override
    public void destroy() {

    }

	/** 
    * Handles the HTTP <code>GET</code> method for all HTTP GET requests.
    * 
    * @param request servlet request
    * @param response servlet response
    */
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        currentRequest.set(request);
        currentResponse.set(response);
        
        
        /*
        * If there is a SiteDown.html file in the current context, all request traffic will be
        * redirected to that page.
        */
        String siteDownFile = getSiteIsDownFile();
        if (siteDownFile != null) {
            // The redirect always targets the name under this context, for example
            // "/ctx/SiteDown.html", even when the file was found only in the MidTier path.
            response.sendRedirect(request.getContextPath() + "/" + siteDownFile);
        }
        else {
            processRequest(request,response);
        }
    }

	/** 
    * Handles the HTTP <code>POST</code> method.
    * 
    * @param request servlet request
    * @param response servlet response
    * 
    */
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
        doGet(request,response);
    }

    /**
     * This method is overridden by each KineticSurvlet to implement servlet logic.
     * @param request
     * @param response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) { }

    /**
     * Loads any required messages from the Remedy server
     *
     * @throws Exception
     */
    private void loadSurveyMessages() throws Exception {
        MessageHandler.initialize(); //throws Exceptions;
    }

    /**
    * Use the RequestDispatcher to forward control to the new URL
    *
    * @param  url URI of the page to forward to including search parameters
    * @param  request HTTP request data
    * @param  response HTTP response data
    * @throws ServletException
    * @throws IOException
    */
    protected void gotoPage(String url,
                            HttpServletRequest request,
                            HttpServletResponse response) throws ServletException, IOException {
        // No expected message, just continue forward
        gotoPage(url, request, response, null);
    }

    /**
    * Use the RequestDispatcher to forward control to the new URL
    *
    * @param  url URI of the page to forward to including search parameters
    * @param  request HTTP request data
    * @param  response HTTP response data
    * @param  messageInfo - a message to display on the target page in relation to previous page's actions
    * @throws ServletException
    * @throws IOException
    */
    protected void gotoPage(String url,
                            HttpServletRequest request,
                            HttpServletResponse response,
                            Message messageInfo) throws ServletException, IOException {
        // The session must exist before forwarding so the message can be stored for the target
        // page to read.
        HttpSession session = Session.validateSession(request, response);

        if (messageInfo != null) {
            session.setAttribute("messageInfo", messageInfo);

            if (logger.isDebugEnabled()) {
                logger.debug("Forwarding to page \"" + url + "\" with message \"" + messageInfo.getMessageText() + "\"");
            }
        }

        ServletContext myContext = getServletContext();
        RequestDispatcher dispatcher = myContext.getRequestDispatcher(url);
        dispatcher.forward(request, response);
    }

    /**
    *Sends error message to the error page.
    *
    * @param  e a Throwable object
    * @param  request HTTP request data
    * @param  response HTTP response data
    * @param  customerSession  the KineticSurvey customerSession instance
    * @param  parameterMap the map of request parameters
    */
    protected void sendToErrorPage(Throwable e, HttpServletRequest request, HttpServletResponse response, CustomerSession customerSession, Map parameterMap) {

        // Cleared before delegating, so the overload below only records its text in errorText and
        // does not write it to Remedy. This method then writes one combined report.
        reportToRemedy = false;

        if (customerSession == null || customerSession.getCurrentSurvey() == null) {
            // When no survey is current, the message lookup uses an empty survey ID and no
            // handler.
            sendToErrorPage(e, request, response, "", null);
        }
        else {
            sendToErrorPage(e, request, response, customerSession.getCurrentSurvey().getSurveyTemplateInstanceID(), customerSession.getRemedyHandler());
        }    

        if ("KS_ACC_Exception_Handler" != null) {
            StringBuilder remedyErrorText = new StringBuilder();
            remedyErrorText.append("Original error message: [");
            remedyErrorText.append(errorText);
            remedyErrorText.append("]");
            remedyErrorText.append('\n');

            // Customer details are added only when a last name is known. Anonymous sessions show
            // "Anonymous" instead of a name and survey method.
            if (customerSession != null && customerSession.getLastName() != null) {
                remedyErrorText.append("Customer Information");
                remedyErrorText.append('\n');

                if (customerSession.isAnonymous() == true) {
                    remedyErrorText.append("Anonymous");
                } else {
                    if (customerSession.getLastName() != null) {
                        remedyErrorText.append(customerSession.getLastName());
                        remedyErrorText.append(", ");
                        remedyErrorText.append(customerSession.getFirstName());
                        remedyErrorText.append('\n');
                    }

                    if (customerSession.getSurveyMethod() != null) {
                        remedyErrorText.append("Survey Method: ");
                        remedyErrorText.append(customerSession.getSurveyMethod());
                    }
                }
            }

            if (parameterMap != null) {
                remedyErrorText.append("Parmemeters");
                remedyErrorText.append('\n');

                Iterator i = parameterMap.keySet().iterator();
                while (i.hasNext()) {
                    String mapKey = (String) i.next();
                    String[] mapValues = (String[]) parameterMap.get(mapKey);

                    // Keys whose first value is blank, and any key named "password" in any letter
                    // case, are left out. The other values are XML-encoded and joined, so values
                    // {"a","b"} for key "q1" give "q1=a, b".
                    if (mapValues.length > 0 && mapValues[0].trim().length() > 0 && !mapKey.equalsIgnoreCase("password")) {
                        remedyErrorText.append(mapKey);
                        remedyErrorText.append("=");

                        for (int j = 0; j < mapValues.length; j++) {
                            remedyErrorText.append(SurveyUtilities.encodeXMLContent(mapValues[j]));

                            if (j + 1 < mapValues.length) {
                                remedyErrorText.append(", ");
                            }
                        }

                        remedyErrorText.append('\n');
                    }
                }
            }

            RemedyHandler.writeExceptionToRemedy(remedyErrorText.toString(), "Survey Servlet");
        }
    }

    /**
    *Sends error message to the error page.
    *
    * @param  e a Throwable object
    * @param  request HTTP request data
    * @param  response HTTP response data
    * @param  surveyTemplateInstanceID  the Remedy unique Survey instance
    * @param  remedyHandler  the RemedyHandler instance
    */
    protected void sendToErrorPage(Throwable e, HttpServletRequest request, HttpServletResponse response, String surveyTemplateInstanceID, RemedyHandler remedyHandler) {
        // Message lookup order: the exception message as a message identifier, then the Remedy
        // error message for an ARException, then the generic error message.
        String remedyErrorText;
        try {
            // check if we have a pre-defined message
            Message errorMessage =  MessageHandler.retrieveMessage(e.getMessage(), request.getLocale().toString(), surveyTemplateInstanceID, remedyHandler);

            if (errorMessage == null) {

                // not one of our pre-defined messages, next see if the underlying exception is an ARException
                if (e.getClass().getName().equals("com.bmc.arsys.api.ARException")) {
                    ARException are = (ARException) e;

                    // get the default Remedy error message then build
                    // an error message to send on
                    Message tempErrorMessage = MessageHandler.retrieveMessage(RemedyHandler.REMEDY_ERROR_MESSAGE, request.getLocale().toString(), surveyTemplateInstanceID, remedyHandler);

                    // If no Remedy error message is defined, the resulting exception is caught
                    // below and the plain HTML page is written instead.
                    String output = tempErrorMessage.getMessageText() + are.toString();

                    errorMessage = new Message(); 
                    errorMessage.setMessageText(output);
                    errorMessage.setPageBackgroundColor(tempErrorMessage.getPageBackgroundColor());
                    errorMessage.setPageName(tempErrorMessage.getPageName());
                    errorMessage.setPageStylesheet(tempErrorMessage.getPageStylesheet());

                    remedyErrorText = are.toString();
                }
                else {
                    // not one of our pre-defined messages, and not a Remedy exception.  Retrieve a generic error message
                    errorMessage = MessageHandler.retrieveMessage(RemedyHandler.GENERIC_ERROR_MESSAGE, request.getLocale().toString(), surveyTemplateInstanceID, remedyHandler);

                    remedyErrorText = e.getLocalizedMessage();
                }
            }
            else {
                remedyErrorText = errorMessage.getMessageIdentifier();
            }

            // Stored so the other overload can include this text in its combined report.
            errorText = remedyErrorText;
            if (reportToRemedy == true && "KS_ACC_Exception_Handler" != null) {
                RemedyHandler.writeExceptionToRemedy(remedyErrorText, "Survey Servlet");
            }

            MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage), request, response, errorMessage);
        } catch (Exception e2) {
            // The error page itself could not be sent; write a plain error response instead.
            logger.error("There was a problem sending an error message.", e2);

            // Fallback when the message page cannot be sent. Any failure here, such as the writer
            // being unavailable, is only logged.
            try {
                PrintWriter out = response.getWriter();

                out.println("<html>");
                out.println("<head><title>Unexpected Survey ERROR</title></head>");
                out.println("<body bgcolor=\"#ffffff\">");
                out.println("<p><b>An unexpected error has occured. Please report this error to your Systems Administrator.</b></p>");
                out.println("<p><b>Error generated.</b></p>");
                out.print(SurveyUtilities.encodeXMLContent(e.toString()));
                out.println("</body><html>");
            } catch (Exception e3) { 
                logger.error("There was a problem sending an error message.", e3);
            }
        }
    }

    /** 
     * Create a CustomerSession for the request
     * 
     * @param request servlet request
     * @param remedyHandler - the RemedyHandle used to load resources from BMC Remedy
     * @return - CustomerSession Object
     */
    protected CustomerSession attachCustomerSession(HttpServletRequest request, RemedyHandler remedyHandler) throws Exception {
        // Initialize customer session
        remedyHandler.setTimezoneOffset(getTimezoneOffset());

        String ipCallerID = SurveyUtilities.getRemoteAddr(request);
        CustomerSession customerSession = new CustomerSession(request, remedyHandler, ipCallerID);
        if (logger.isDebugEnabled()) {
            logger.debug("Customer Session created from IP " + ipCallerID);
        }
        customerSession.setRequest(request);

        return customerSession;
    }

    /**
     * Determines the display page based on the survey and catalog information.
     *
     * @param customerSurvey The customer survey
     * @return The display redirect page
     */
    protected String determineDisplayPage(CustomerSurvey customerSurvey) {
        // The default is used when the survey names no redirect page, and it is then stored on the
        // survey.
        String displayPage = KineticSurvlet.defaultRedirectTo;
        
        if (customerSurvey.getDisplayRedirectPage() != null) {
            // The template's theme base takes precedence. The catalog's value is used only when
            // the template's is null; a blank template value does not fall back and applies no
            // theme.
            String themeBase = customerSurvey.getTemplate().getAttributeValue("Theme Base");
            if (themeBase == null) {
                themeBase = customerSurvey.getCatalog().getAttributeValue("Theme Base");
            }
            
            // Pages that start with "/" are used as given. Otherwise trailing slashes on the base
            // are trimmed, so "themes/base//" with "display.jsp" gives "themes/base/display.jsp".
            if (StringUtils.isNotBlank(themeBase) && !customerSurvey.getDisplayRedirectPage().startsWith("/")) {
                displayPage = themeBase.replaceAll("/+$","") + "/" + customerSurvey.getDisplayRedirectPage().replaceAll("^/+","");
            }
            else {
                displayPage = customerSurvey.getDisplayRedirectPage();
            }
        }
        else {
            customerSurvey.setDisplayRedirectPage(displayPage);
        }
        
        
        return displayPage;
    }

    protected Map processMultipartForm(HttpServletRequest request) throws Exception {
        // The separator is added here because file names are appended directly to the directory.
        return processMultipartForm(request, SurveyUtilities.getWorkDirectory() + File.separator);
    }

    protected Map processMultipartForm(HttpServletRequest request, String storageDir) throws Exception {
        // Values are plain Strings: the text of a form field, or the saved path of an uploaded
        // file. A repeated field name keeps only its last value.
        Map parameterMap = new HashMap();

        // Create a new file upload handler
        ServletFileUpload servletFileUpload = new ServletFileUpload();

        // Parse the request
        FileItemIterator iter = servletFileUpload.getItemIterator(request);

        while (iter.hasNext()) {
            // This is the streaming API, so each item's stream must be read before next() is
            // called.
            FileItemStream item = iter.next();
            InputStream stream = item.openStream();

            if (item.isFormField()) {
                parameterMap.put(item.getFieldName(), Streams.asString(stream));
            }
            else {
                // getName strips any client-side directory, so "C:\\dir\\a.txt" becomes "a.txt".
                // An existing file with the same name is overwritten. Parts with an empty name,
                // where no file was chosen, are skipped.
                String fileName = FilenameUtils.getName(item.getName());

                if (fileName.length() > 0) {
                    String tmpDir = storageDir;

                    // Create the file on the server
                    File outputFile = new File(tmpDir + fileName);

                    // Write uploaded file to disk
                    Streams.copy(stream, new FileOutputStream(outputFile), true);
                    parameterMap.put(item.getFieldName(), outputFile.getPath());
                }
            }
        }

        return parameterMap;
    }

    /**
     * A tzOffset request attribute wins and is copied into the session for later requests.
     * Otherwise the session value is used, or 0 when there is none. A non-numeric value throws
     * NumberFormatException.
     */
    protected int getTimezoneOffset() {
        HttpServletRequest request = currentRequest.get();
        HttpServletResponse response = currentResponse.get();
        String tz = (String) request.getAttribute("tzOffset");

        if (tz == null) {
            tz = (String) Session.validateSession(request, response).getAttribute("tzOffset");

            if (tz == null) {
                tz = "0";
            }
        }
        else {
            Session.validateSession(request, response).setAttribute("tzOffset",tz);
        }

        return Integer.parseInt(tz);
    }
    
    protected void redirectTo(String location, HttpServletRequest request, HttpServletResponse response) throws IOException {
        LinkedHashSet<String> allowedHosts = new LinkedHashSet<String>();
        // The host of the current request is always allowed.
        URI hostUri = URI.create(request.getRequestURL().toString());
        allowedHosts.add(hostUri.getHost());
        
        AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();
        if (adapterFactory != null) {
            Adapter adapter = adapterFactory.getSystemAdapter();
            try {
                // If the whitelist cannot be read, only the request's own host stays allowed.
                allowedHosts.addAll(adapter.getConfigurationItemValues("Web Redirection Whitelist"));
            } catch (Exception ex) {
                logger.warn("Unable to retrieve Web Redirection Whitelist configuration item.", ex);
            }
        }
        
        URI redirectionUri = URI.create(location);
        // Relative locations with no scheme and no host are always allowed. Absolute and "//host"
        // forms pass only when the host exactly matches an entry, and the comparison is
        // case-sensitive. A malformed location makes URI.create throw IllegalArgumentException.
        if ((redirectionUri.isAbsolute() || redirectionUri.getHost() != null) && !allowedHosts.contains(redirectionUri.getHost())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Page redirection to \"" + redirectionUri.getHost() + "\" is not allowed.");
        }
        else {
            response.sendRedirect(response.encodeRedirectURL(location));
        }
    }
}

/*
 * Handles requests that still need a login. authorizeSession answers XMLHttpRequest calls with
 * 401; for other calls it picks a login page from the user context's authentication type, stores
 * the context in the HTTP session, then forwards or redirects to that page. authenticate starts
 * the user session from the given credentials. handleIncorrectPermissions calls clearArContext on
 * the user context, then either answers 403 or runs authorizeSession again.
 */
package com.kd.kineticSurvey.authentication;

import com.bmc.arsys.api.ARException;
import com.kd.kineticSurvey.beans.UserContext;
import com.norlelio.ksr.web.Session;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ARSDirectAuthentication extends Authenticator {
    
    public static String DEFAULT_LOGIN_PAGE = "/login.jsp";
    public static String DEFAULT_CONSOLE_LOGIN_PAGE = "/WEB-INF/app/login.jsp";
    public static String authRequiredMsg = "Authentication Required";
    
    protected ARSDirectAuthentication(){}
    
    public boolean authorizeSession() throws Exception{
        // Ajax callers cannot follow a login page, so they get a 401 with the reason also in the
        // X-Error-Message header.
        if(getRequestType().equalsIgnoreCase("XMLHttpRequest")){
           getResponse().setHeader("X-Error-Message", authRequiredMsg);
           getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED,authRequiredMsg);
           return false;
        }    
        
        // Reset first so that only the TEMPLATE branch leaves the context marked as in redirect.
        getUserContext().setInRedirect(false);
        String authenticationType = getUserContext().getAuthenticationType();
        String fullRedirectURL = "";
        String forwardPage = null;
        
        // Null, blank or "Default": servlet paths containing "/app/" forward to the console login
        // page, and any other path redirects to contextPath + "/login.jsp".
        if (authenticationType == null || authenticationType.trim().length() == 0 || authenticationType.equalsIgnoreCase("Default")) {
        //if there is not an Auth type set or the Auth type is default.
            if(getRequest().getServletPath().contains("/app/")){
                forwardPage = DEFAULT_CONSOLE_LOGIN_PAGE;
            }
            else{
                fullRedirectURL = getRequest().getContextPath() + DEFAULT_LOGIN_PAGE;
            }               
        } else if (authenticationType.equalsIgnoreCase("Config")){
            forwardPage = DEFAULT_CONSOLE_LOGIN_PAGE;
        }
        else if (authenticationType.equalsIgnoreCase("TEMPLATE")){
            // For example, context "/kinetic" and authentication URL "abc" give
            // "/kinetic/DisplayPage?srv=abc".
            fullRedirectURL = getRequest().getContextPath() + "/DisplayPage?srv=" + getUserContext().getAuthenticationURL();
            getUserContext().setInRedirect(true);
        }
        else{
            // Matching ignores case, so "config" also works; any other type fails here, before the
            // session is touched.
            throw new Exception ("The \""+ authenticationType +"\" authentication type is not valid.");
        }
        
        HttpSession httpSession = Session.validateSession(getRequest(), getResponse());
        // Stored before dispatching so the login page sees this context, including any error
        // message set by handleIncorrectPermissions.
        httpSession.setAttribute("UserContext", getUserContext());
        if(forwardPage != null){
            if(logger.isDebugEnabled())logger.debug("ARSDirectAuthentication forwarding to login page " + forwardPage);
            RequestDispatcher dispatcher = getRequest().getRequestDispatcher(forwardPage);
            dispatcher.forward(getRequest(), getResponse());
        }
        else{
            if(logger.isDebugEnabled())logger.debug("ARSDirectAuthentication redirecting to login page " + fullRedirectURL);
            doRedirect(fullRedirectURL);
        }

        return false;   
    }
     
    public void authenticate(String userName, String password, String authString) throws ARException {
        UserContext uc = getUserContext();
        
        try{
            intializeUserSession(userName, password, authString);
            HttpSession httpSession = Session.validateSession(getRequest(), getResponse());
            // Reached only when intializeUserSession returns without an ARException.
            httpSession.setAttribute("kinetic.request.manual.login", "true");  
        }
        catch (com.bmc.arsys.api.ARException are) {
            if(logger.isDebugEnabled())logger.debug("Sending user back to login page. " + uc.getErrorMessage());
            
        }        
   }
   
   public void logout() throws Exception{}
   
   public void handleIncorrectPermissions(String message) throws Exception{
        getUserContext().clearArContext();
       
        if(getRequestType().equalsIgnoreCase("XMLHttpRequest")){
            getResponse().setHeader("X-Error-Message", message);
            getResponse().sendError(HttpServletResponse.SC_FORBIDDEN,message);
         }
        else{
            getUserContext().setErrorMessage(message);
            // Falls back to the login flow, so the user sees the login page carrying this message.
            this.authorizeSession();
        }
   }


}

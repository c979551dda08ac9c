package com.norlelio.ksr.web.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.Session;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A POST without any "logout" parameter logs in. Every other request logs out, a plain GET
 * included.
 */
public class KSAuthenticationServlet
    extends KineticSurvlet
{
    /** Define constant for the name of the context parameter which holds the session cookie's name. */
    public static final String CONTEXT_PARAMETER_SESSION_COOKIE_NAME = "SESSION_COOKIE_NAME";

    private static final Logger logger = Logger.getLogger(KSAuthenticationServlet.class);

    public static Authenticator defaultDirectAdaptor = null;
    public static Authenticator externalSSOAdaptor = null;

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        CustomerSession customerSession = null;
        Map parameterMap = request.getParameterMap();

        HttpSession httpSession = Session.validateSession(request,response);
        UserContext userContext = (UserContext)httpSession.getAttribute("UserContext");
        String userName = request.getParameter("UserName");
        // A missing UserName becomes "" so that logging and authentication never see null.
        if(userName == null){
            userName = "";
        }
        String password = request.getParameter("Password");
        String authentication = request.getParameter("Authentication");
        
        String originatingPage = StringEscapeUtils.unescapeXml(request.getParameter("originatingPage"));
        
        // Only the text after the first "redirectURL=" marker is kept, e.g. "/a?redirectURL=/b"
        // becomes "/b".
        if(originatingPage != null && originatingPage.indexOf("redirectURL") != -1)
        {
            //This was given from the originating page value being entered into the login screen 
            String[] items = originatingPage.split("redirectURL=");
            originatingPage = items[1];
        }
        
        String logoutURL = request.getParameter("logoutURL");
        String authenticationType = request.getParameter("authenticationType");
        RemedyHandler remedyHandler = null;
        
        
        try
        {
            remedyHandler = new RemedyHandler();
            
            // Config-authenticated users skip handler initialisation from request parameters.
            if (!isConfigAuthentication(userContext))
            {
                remedyHandler.initialize(parameterMap);
            }
            customerSession = attachCustomerSession(request, remedyHandler);
            
            String logout = "";
            
            //This needs to be cycled through because the idea of the logout key is to remove user
            //traces, so logout should be checked regardless of case
            Iterator iter = parameterMap.keySet().iterator();
            // The key is matched ignoring case, so "Logout" or "LOGOUT" also trigger logout.
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                if(key != null && key.equalsIgnoreCase("logout"))
                {
                    logout = request.getParameter(key);
                    break;
                }
            }

            
            if (logout.trim().length() <= 0 && StringUtils.equalsIgnoreCase("post", request.getMethod()))
            {
                // An existing session context keeps its own user name. The submitted name is only
                // passed to authenticate.
                if (userContext == null)
                {
                    userContext = new UserContext();
                    userContext.setUserName(userName);
                }
                
                if (authenticationType != null && authenticationType.length() > 0)
                {
                    userContext.setAuthenticationType(authenticationType);
                }

                Authenticator authenticator = Authenticator.getAuthenticatorInstance(request,response,userContext);

                if (logger.isDebugEnabled())
                {
                    logger.debug("Authenticating user "+StringEscapeUtils.escapeXml(userName)+" using "+authenticator.getClass().getSimpleName()+" authenticator class.");
                }

                authenticator.authenticate(userName,password,authentication);
                if (originatingPage != null && originatingPage.length() > 0)
                {
                    userContext.setOriginatingPage(originatingPage);
                    request.setAttribute("customerSurvey",null);
                }

                if (customerSession != null)
                {
                    customerSession.setUserContext(userContext);
                }

                // The offset is read from the old session before a new one is created, then copied
                // into it below.
                int tzOffset = getTimezoneOffset(httpSession);
                //** set the timezone offset in the ARContext of the UserContext so that subsequent operations will always use it. */
                if (userContext != null && userContext.getArContext() != null)
                {
                    userContext.getArContext().setTimezoneOffset(tzOffset);
                }
                
                // force the creation of a new session in order to prevent session fixation
                if (!response.isCommitted())
                {
                    // If the response is already committed, the old session is kept.
                    httpSession = Session.createSession(request,response);
                }
                
                httpSession.setAttribute("tzOffset",String.valueOf(tzOffset));
                httpSession.setAttribute("UserContext",userContext);

                String requestType = request.getHeader("X-Requested-With");
                // AJAX callers get only a status: 200 when authenticated, or 401 with
                // X-Error-Message. They never get a redirect.
                if (requestType != null && requestType.toLowerCase().indexOf("xmlhttprequest") != -1)
                {
                    // this is an AJAX request
                    if (userContext.isAuthenticated())
                    {
                        //Add persistent session cookie to keep sessions across browser closes.
                        setSessionExpiration(request, response);
                        
                        // no more data is necessary at this point
                        response.sendError(HttpServletResponse.SC_OK);
                    }
                    else
                    {
                        response.setHeader("X-Error-Message","Invalid credentials, try again.");
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    }
                }
                else if (!response.isCommitted())
                {
                    //Add persistent session cookie to keep sessions across browser closes.
                    setSessionExpiration(request, response);
                    
                    // Non-AJAX requests are redirected whether or not authentication succeeded,
                    // but only if nothing was committed yet.
                    redirectTo(userContext.getOriginatingPage(),request,response);
                }
            }
            else
            {
                logout(request, response, remedyHandler, userContext, logoutURL);
            }
        }
        catch (Exception e)
        {
            logger.error("Authentication failed.",e);
            
            try
            {
                // The servlet API returns an immutable parameter map, so this removal may throw.
                // That is ignored before the map reaches the error page.
                parameterMap.remove("Password");
            }
            catch (Exception e2)   {/**Don't do anything */}

            sendToErrorPage(e, request, response, customerSession, parameterMap);
        }
    }

    /**
     * Check to see if the user is CONFIG authentication.
     */
    private boolean isConfigAuthentication(UserContext userContext)
    {
        boolean contextExists = false;
        boolean isConfig = false;
        
        if (userContext != null)
        {
            contextExists = true;
            isConfig = userContext.getAuthenticationType().equalsIgnoreCase("Config");
        }
        
        return contextExists && isConfig;
    }

    /**
     * The logout target is chosen in this priority order: the logoutURL parameter, then the
     * authenticator's page, then the context's page, then the Referer. If none is set, the
     * redirect target is "".
     */
    private void logout(HttpServletRequest request, HttpServletResponse response,
                        RemedyHandler remedyHandler, UserContext userContext, String logoutURL) throws Exception
    {

        String logoutPage = "";

        if(userContext != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Logging out "+userContext.getUserName()+".");
            }
            
            Authenticator auth = Authenticator.getAuthenticatorInstance(request,response,userContext);
            
            //Get the existing page so that the user will be properly redirected.  If the
            //authenticator already did that, then it will be updated.  Else, it will just
            //the same page it already had
         
                userContext.clearArContext();
                // The AR context is cleared before the authenticator logs out.
                auth.logout();
                logoutPage = auth.getLogoutPage();
            
            // The authenticator has the preference here in case
            // its dependent on the login page of the directory 
            // server.
            if (logoutPage == null || logoutPage.trim().length() == 0)
            {
                logoutPage = userContext.getLogoutPage();
            }
        }
        
        // The session is invalidated only after the logout page has been read from the user
        // context.
        logger.trace("Invalidating session");
        
        //Destroy Session Properly
        Session.invalidateSession(request);
        
        // Fallback on referer if page still isn't defined.
        if ((logoutPage == null || logoutPage.trim().length() == 0) && 
                                       request.getHeader("referer") != null && request.getHeader("referer").length()>0)
        {
            logoutPage = request.getHeader("referer");
        }
        
        // The logoutURL variable takes precedence over what this application has defined.
        if(logoutURL != null && logoutURL.trim().length() > 0)
        {
            logoutPage = logoutURL;
        }
            
            
        // redirect the user to the logout page
        redirectTo(logoutPage, request, response);
    }

    /**
     * If the application is created with an SESSION_COOKIE_NAME context-param,
     * then set a persistent session cookie to span browser sessions.  The
     * expiration is based on the application session instead of browser sessions
     * to take advantage of the tomcat session management mechanism.
     */
    private void setSessionExpiration(HttpServletRequest request, HttpServletResponse response) 
    {
        String sessionCookieName = getServletContext().getInitParameter(CONTEXT_PARAMETER_SESSION_COOKIE_NAME);
        
        if (StringUtils.isNotBlank(sessionCookieName)) {
            //There needs to be an expired session cookie to remove cached versions    
            Cookie removalCookie = new Cookie(sessionCookieName, request.getSession().getId());
            //Set to zero to remove cookie.  Changes will be reflected in new cookie below
            removalCookie.setMaxAge(0);
            // This path has no trailing slash while the new cookie's does, so the two are distinct
            // cookies. The zero-age one clears a copy stored under the slashless path.
            removalCookie.setPath(request.getContextPath());
            response.addCookie(removalCookie);
            
            //Actual cookie, set to the largest age so it is a long persistent cookie
            Cookie sessionCookie = new Cookie(sessionCookieName, request.getSession().getId());
            // Integer.MAX_VALUE seconds is about 68 years.
            sessionCookie.setMaxAge(Integer.MAX_VALUE);                
            sessionCookie.setPath(request.getContextPath() + "/");
            
            response.addCookie(sessionCookie);
            logger.trace("Adding persistent session cookie for session: "+sessionCookie.getValue());
        }
    }
    
    private int getTimezoneOffset(HttpSession session)
    {
        String tz =(String)session.getAttribute("tzOffset");
        if (tz == null)
        {
            tz = "0";
        }
        // A missing offset means 0, and a non-numeric one throws NumberFormatException.
        return Integer.valueOf(tz);
    }
}

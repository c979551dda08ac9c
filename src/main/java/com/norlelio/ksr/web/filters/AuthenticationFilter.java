/*
 * Gates a request on the UserContext kept in the session's "UserContext" attribute, creating an
 * empty one when none is stored. An unauthenticated context gets authentication type "Config" and
 * is handed to an Authenticator, whose authorizeSession result decides whether the request goes
 * on. An authenticated context without any of the accepted roles is sent to
 * handleIncorrectPermissions and stopped. Only when neither branch returns is the context written
 * back to the session and the chain called; any exception is logged and ends the request without
 * reaching the chain.
 */
package com.norlelio.ksr.web.filters;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.ksr.web.Session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AuthenticationFilter implements Filter {

    private static final Logger logger =
        Logger.getLogger(AuthenticationFilter.class);

    /**
     * Set by init and cleared by destroy; doFilter treats null as "not in service" and returns
     * without writing a response or calling the chain.
     */
    private FilterConfig filterConfig = null;

    private static String authRequiredMsg = "Authentication Required";

    /**
     * Message passed to handleIncorrectPermissions when an authenticated user holds none of the
     * roles accepted by hasPermission.
     */
    private static String credentialsMsg =
        "This user does not have the required credentials for this resource.";

    public AuthenticationFilter() { }

    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    public void destroy() {
        this.filterConfig = null;
    }

    public void doFilter(ServletRequest servletRequest,
                         ServletResponse servletResponse,
                         FilterChain chain)
        throws IOException, ServletException {

        if (filterConfig == null)
            return;

        HttpServletRequest request   = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        HttpSession httpSession = Session.validateSession(request,response);
        
        // Extract the UserContext from the session
        UserContext userContext =
            (UserContext)httpSession.getAttribute("UserContext");
        // A fresh context is unauthenticated, so a first visit always takes the authentication
        // branch below.
        if (userContext == null) {
            userContext = new UserContext();
        }
        
        try {
            if (!userContext.isAuthenticated()) {
                // Type and both forms of the requested URL are set before the authenticator is
                // built, so the instance is created from a context that already carries them.
                userContext.setAuthenticationType("Config");
                userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
                userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request,false));
                Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
                // On false the filter returns at once, leaving the session attribute unchanged and
                // the response to the authenticator; on true it falls through to store the context
                // and continue.
                boolean authorized=authenticator.authorizeSession();
	        	if(!authorized){
	        		return;
	        	}
            } else if (!hasPermission(userContext)) {
                // The denial path switches to "Default" and blanks the authentication URL before
                // building the authenticator that reports the missing permission.
                userContext.setAuthenticationType("Default");
                userContext.setAuthenticationURL("");
                userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
                userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request,false));
                Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
                authenticator.handleIncorrectPermissions(credentialsMsg);
                return;
            }
        } catch (Exception e) {
            // No status or body is set here, so the outcome is whatever the failing call had
            // already written.
            logger.error("Console Filter Failed: ",e);
            return;
        }
        // Assign the UserContext to the session
        httpSession.setAttribute("UserContext",userContext);
        
        // Pass control on to the next filter
        chain.doFilter(request,response);
    }

    /**
     * True when any one role is present. For example, a manager who is neither configuration user
     * nor migrator still passes.
     */
    private boolean hasPermission(UserContext userContext) {
        boolean returnValue=false;

        if(userContext.isConfigurationUser()||userContext.isMigrator()||userContext.isManager()){
            returnValue=true;
        }
        return returnValue;
    }
}

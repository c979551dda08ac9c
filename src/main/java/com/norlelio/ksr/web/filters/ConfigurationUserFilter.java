/*
 * Applies the same session and UserContext flow as the role-based filter, but only the
 * configuration user passes once authenticated. An unauthenticated context gets type "Config" and
 * an Authenticator whose authorizeSession result decides whether the chain runs. An authenticated
 * non-configuration user is denied through handleIncorrectPermissions, and the type stays "Config"
 * rather than switching to "Default". The context is stored back in the session only on the paths
 * that reach the chain; exceptions are logged and end the request.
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

/**
 * Filter that blocks access to resources for all users except the configuration
 * user.  Access will be denied for all users that have not logged in
 * successfully as the configuration user.
 */
public class ConfigurationUserFilter implements Filter {

    private static final Logger logger =
        Logger.getLogger(ConfigurationUserFilter.class);

    /**
     * Null before init and after destroy; doFilter returns immediately while it is null.
     */
    private FilterConfig filterConfig = null;

    /**
     * Sent to handleIncorrectPermissions when the authenticated user is not the configuration
     * user.
     */
    private static String credentialsMsg =
        "You must be logged in as the configuration user to access this resource.";

    public ConfigurationUserFilter() { }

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
        // An empty context counts as unauthenticated, which sends it to authorizeSession below.
        if (userContext == null) {
            userContext = new UserContext();
        }

        try {
            if (!userContext.isAuthenticated()) {
                userContext.setAuthenticationType("Config");
                userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
                userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request,false));
                Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
                // A false result stops here without updating the session; a true result continues
                // to the session store and the chain.
                boolean authorized=authenticator.authorizeSession();
	        	if(!authorized){
	        		return;
	        	}
            } else if (!userContext.isConfigurationUser()) {
                // The authentication URL is cleared and the originating page refreshed so the
                // authenticator reports this request's URL in the denial.
                userContext.setAuthenticationType("Config");
                userContext.setAuthenticationURL("");
                userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
                userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request,false));
                Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
                authenticator.handleIncorrectPermissions(credentialsMsg);
                return;
            }
        } catch (Exception e) {
            // The exception is logged only; no error status is sent from this filter.
            logger.error("ConfigurationUserFilter Failed", e);
            return;
        }
        // Assign the UserContext to the session
        httpSession.setAttribute("UserContext",userContext);

        // Pass control on to the next filter
        chain.doFilter(request,response);
    }

}

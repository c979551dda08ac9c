/*
 * Authenticates a request only when the survey requires it. An already authenticated context
 * passes straight through. Otherwise initAuthenticationType decides, from an auth=forced parameter
 * or from the survey template named by the srv parameter, whether authentication is required. It
 * also stores the type, URL and originating page on the context. When required, authorizeSession
 * decides whether the chain runs. Unlike the sibling filters, failures send a 500 carrying the
 * exception message.
 */
package com.norlelio.ksr.web.filters;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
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

public class SessionCheckFilter implements Filter {
	
	/**
	 * Ids of the template fields requested in initAuthenticationType: a non-blank
	 * AUTH_REQUIRED_FIELD means authentication is required, AUTH_TYPE_FIELD selects the type, and
	 * AUTH_URL_FIELD supplies the URL.
	 */
	private static String AUTH_REQUIRED_FIELD = "700003001"; // KS_SRV_SurveyTemplate
	private static String AUTH_TYPE_FIELD = "700003000";     // KS_SRV_SurveyTemplate
	private static String AUTH_URL_FIELD = "700003002";		 // KS_SRV_SurveyTemplate

	private FilterConfig filterConfig = null;
	
	private static final Logger logger =
        Logger.getLogger(SessionCheckFilter.class);
	
	public SessionCheckFilter() { }
	
	public void init(FilterConfig filterConfig)
		throws ServletException {
		this.filterConfig = filterConfig;
	}
	
	public void destroy() {
		this.filterConfig = null;
	}
	
	public void doFilter(ServletRequest servletRequest,
			             ServletResponse servletResponse,
			             FilterChain chain)
        throws IOException, ServletException {

		// filterConfig is null before init and after destroy, and the request is then dropped
		// without a response.
		if (filterConfig == null)
			return;

		HttpServletRequest request   = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		HttpSession httpSession = Session.validateSession(request,response);

        // Extract the UserContext from the session
        UserContext userContext =
            (UserContext)httpSession.getAttribute("UserContext");
        if (userContext == null) {
            userContext = new UserContext();
        }
        
        try {
        	// Authenticated users skip the template lookup entirely.
        	if(!userContext.isAuthenticated()){
        		boolean authRequired=initAuthenticationType(userContext, request);
        		// When authentication is not required, the context stays unauthenticated but is
        		// still stored and passed on, so the next request repeats the lookup.
        		if(authRequired){
        			Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
        			boolean authorized=authenticator.authorizeSession();
        			if(!authorized){
        				return;
        			}
        		}
        		
        	}
        } catch (Exception e) {
        	logger.error("Session Check Filter Failed: ",e);
        	// The message goes both into the X-Error-Message header and into the 500 status.
        	response.setHeader("X-Error-Message", e.getMessage());
            response.sendError(500, e.getMessage());
        	return;
        }
        // Assign the UserContext to the session
        httpSession.setAttribute("UserContext",userContext);
		
		// Pass control on to the next filter
		chain.doFilter(request,response);
	}
	
	/**
	 * With auth=forced it returns true before touching the context, so the authenticator sees
	 * whatever type and URL the context already held.
	 */
	private boolean initAuthenticationType(UserContext uc, HttpServletRequest request) throws Exception{
		String forcedAuth=(String)request.getParameter("auth");
		// The comparison ignores case, so "FORCED" also forces authentication.
		if(forcedAuth!=null && forcedAuth.equalsIgnoreCase("forced")){
			return(true);
		}
		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
        
        String srv = (String)request.getParameter("srv");
        // Escape embedded double quotes so the value stays inside the qualification string
        String escapedSrv = srv == null ? null : srv.replace("\"", "\"\"");
        
        // Only these three fields are requested from the template entry.
        String[] fieldList = new String[3];
        fieldList[0] = AUTH_REQUIRED_FIELD;
        fieldList[1] = AUTH_TYPE_FIELD;
        fieldList[2] = AUTH_URL_FIELD;
        
		// get template fields
        SimpleEntry template = helper.getFirstSimpleEntry("KS_SRV_SurveyTemplate", "'179' = \"" + escapedSrv + "\"", fieldList);
        
        // A null, empty or whitespace-only type falls back to "Default"; for example, "  " becomes
        // "Default".
        String authType="Default"; //default setting
        String entryAuthType = template.getEntryFieldValue(AUTH_TYPE_FIELD);
        if (entryAuthType != null && entryAuthType.trim().length() > 0) {
            authType = entryAuthType;
        }
        // A null URL becomes ""; a non-null value is kept as is, even if it is blank.
        String authUrl="";
        String entryAuthUrl=template.getEntryFieldValue(AUTH_URL_FIELD);
        if (entryAuthUrl != null) {
        	authUrl = entryAuthUrl;
        }
        
        // These setters run before the required check, so the context carries them into the
        // session even when no authentication follows.
        uc.setAuthenticationType(authType);
        uc.setAuthenticationURL(authUrl);
		uc.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
		uc.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));
		//auth required
		if(template.getEntryFieldValue(AUTH_REQUIRED_FIELD)!=null && template.getEntryFieldValue(AUTH_REQUIRED_FIELD).trim().length()>0){
			// Any value with non-whitespace content counts as required, so "0" returns true just
			// as "Yes" does.
			return(true);
		}else{
			return(false);
		}
	}
}

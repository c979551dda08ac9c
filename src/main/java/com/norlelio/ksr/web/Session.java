package com.norlelio.ksr.web;

import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class Session {
  
    /**
     * Validate the session and return it
     * @param request
     * @param response
     * @return the HttpSession created fresh for this user or the session already created for them
     */
    public static HttpSession validateSession(HttpServletRequest request, HttpServletResponse response){
        
        // An existing session is returned as is. Only a request without one goes through
        // createSession.
        HttpSession session = request.getSession(false);
        if(session == null){
            //create session
            session = Session.createSession(request,response);
        }
        return session;
    }
    
    
    /**
     * This method creates a new session and transfers nesessary attributes from the old session to 
     * the new session. 
     * @param request the current request
     * @param response the response used to set the CSRF token cookie
     * @return the newly created session
     **/
    public static HttpSession createSession(HttpServletRequest request, HttpServletResponse response){
        HttpSession  httpSession = request.getSession(false);
        Map<String,Object> sessionAttributes = new HashMap<>();
        if(httpSession != null){
            // Attributes must be copied before invalidate, because an invalidated session no
            // longer allows reading them.
            Enumeration<String> attributeNames = (Enumeration<String>)httpSession.getAttributeNames();
            while(attributeNames.hasMoreElements()){
                String name = attributeNames.nextElement();
                sessionAttributes.put(name, httpSession.getAttribute(name));
            }
            httpSession.invalidate();
        }
        // Ensure new session
        httpSession = request.getSession(true);

        // If there session data, add it to the new session
        Iterator<String> attributesIter = sessionAttributes.keySet().iterator();
        while(attributesIter.hasNext()){
            String attributeName = attributesIter.next();
            httpSession.setAttribute(attributeName, sessionAttributes.get(attributeName));
        }

        // Generate a CSRF token for the session if the cookie doesn't already hold the previous session's token
        String csrfToken = Session.getCookieValue(request, "CsrfToken");
        // The cookie token is reused only when it matches the token held by the old session.
        // Otherwise a fresh token is generated and sent as a cookie.
        if (StringUtils.isBlank(csrfToken) || !csrfToken.equals(sessionAttributes.get("CsrfToken"))) {
            csrfToken = CsrfToken.generate();
            Session.setSessionCookieValue(request, response, "CsrfToken", csrfToken);
        }
        // This replaces any token copied from the old session with the one that now matches the
        // cookie.
        httpSession.setAttribute("CsrfToken", csrfToken);
        
        return httpSession;
    }
    
    /**
     * Validate that the HTTP Session remote IP address is the same as the request ip
     * @param httpSession the session to check
     * @param request the request used to check for the ip
     * @return true if they are the same or false if they are different
     */
    private static boolean isValidClientSessionIP(HttpSession httpSession, HttpServletRequest request) {
        boolean valid = false;
        if (httpSession != null) {
            // Returns false when there is no session, or when no "ip" attribute was stored.
            valid = getRemoteAddress(request).equals((String)httpSession.getAttribute("ip"));
        }
        return valid;
    }

    /**
     * Validate that the HTTP Session user agent is the same as the request user agent
     * @param httpSession the session to check
     * @param request the request used to check for User Agent
     * @return true if they are the same or false if they are different
     */
    private static boolean isValidClientSessionUA(HttpSession httpSession, HttpServletRequest request) {
        boolean valid = false;
        if (httpSession != null) {
            // Returns false when there is no session. Otherwise the header must exactly match the
            // stored "ua" attribute.
            valid = request.getHeader("User-Agent").equals((String)httpSession.getAttribute("ua"));
        }
        return valid;
    }

    /**
     * Find the remote address (IP) of the client.
     *
     * @param request the request object with the client information
     * @return the address (IP) of the client
     */
    private static String getRemoteAddress(HttpServletRequest request) {
        return SurveyUtilities.getRemoteAddr(request);
    }
    
    /**
     * Destroy the HTTP Session
     * @param request used to locate the HTTP Session
     */
    public static void invalidateSession(HttpServletRequest request){
        HttpSession  httpSession = request.getSession(false);
        if(httpSession != null){
            httpSession.invalidate();
        }
    }

    /**
     * Retrieves a request parameter, using a default value if the parameter
     * doesn't exist
     *
     * @param request the original request
     * @param parameter the name of the parameter to retrieve
     * @param defaultValue the value to use if the parameter doesn't exist
     * @return the value of the requested parameter, or the default value if
     * none exists
     */
    public static String getRequestParameter(HttpServletRequest request, String parameter, String defaultValue) {
        String value = null;
        Map parameterMap = request.getParameterMap();
        if (parameterMap.containsKey(parameter)) {
            // Only the first value of a multi-valued parameter is returned. A parameter that is
            // present but empty returns "" rather than the default.
            value = ((String[])parameterMap.get(parameter))[0];
        } else if (defaultValue != null) {
            value = defaultValue;
        }

        return value;
    }
    
    /**
     * Retrieves a request parameter.
     *
     * @param request the original request
     * @param parameter the name of the parameter to retrieve
     * @return the value of the requested parameter, or null if none exists
     */
    public static String getRequestParameter(HttpServletRequest request, String parameter) {
        return Session.getRequestParameter(request, parameter, null);
    }
    
    /**
     * Retrieves the XML encoded value of a request parameter, using a default
     * value if the parameter doesn't exist
     *
     * @param request the original request
     * @param parameter the name of the parameter to retrieve
     * @param defaultValue the value to use if the parameter doesn't exist
     * @return the encoded value of the requested parameter, or the encoded
     * default value if none exists
     */
    public static String getEncodedRequestParameter(HttpServletRequest request, String parameter, String defaultValue) {
        String value = Session.getRequestParameter(request, parameter, defaultValue);
        if (value!=null) {
            value = SurveyUtilities.encodeXMLContent(value);
        }
        return value;
    }
    /**
     * Retrieves the XML encoded value of a request parameter.
     *
     * @param request the original request
     * @param parameter the name of the parameter to retrieve
     * @return the encoded value of the requested parameter, or null if none exists
     */
    public static String getEncodedRequestParameter(HttpServletRequest request, String parameter) {
        return Session.getEncodedRequestParameter(request, parameter, null);
    }

    private static String getCookieValue(HttpServletRequest request, String cookieName) {
        String result = null;
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with a matching name wins. Null is returned when there are no
                // cookies or no match.
                if (cookieName.equals(cookie.getName())) {
                    result = cookie.getValue();
                    break;
                }
            }
        }
        return result;
    }

    private static void setSessionCookieValue(HttpServletRequest request, HttpServletResponse response, String cookieName, String cookieValue) {
        final Cookie cookie = new Cookie(cookieName, cookieValue.replaceAll("\\\\r\\\\n", ""));
        // Limiting the cookie path to the context path keeps the token cookie within this web
        // application.
        cookie.setPath(request.getContextPath());
        response.addCookie(cookie);
    }
}

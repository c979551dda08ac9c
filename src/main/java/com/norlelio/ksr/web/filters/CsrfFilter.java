/*
 * Checks state-changing form posts for a CSRF token. Only POST requests in an existing session
 * without an X-Requested-With header are inspected. Their body is first parsed through
 * ServletHelper, with the per-question variant used when both questionID and sessionID are
 * present; a parse failure is reported through sendError and ends the request. The check is then
 * skipped only when the system adapter's configuration item reads exactly "DISABLED". Otherwise a
 * non-blank CsrfToken parameter must equal the CsrfToken cookie. A failed check gets a 403, and
 * every other request goes down the chain unchanged.
 */
package com.norlelio.ksr.web.filters;

import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.web.ServletHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Rejects any request that contains an invalid value or no value for the
 * <code>CsrfToken</code> parameter if Web CSRF Protection is enabled. If no
 * <code>Web CSRF Protection</code> configuration item value exists, the default
 * value, <code>ENABLED</code> will be assumed.
 */
public class CsrfFilter implements Filter {
    private static final Logger logger = Logger.getLogger(CsrfFilter.class);
    private FilterConfig config;

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // getSession(false) never creates a session, so requests without one bypass the whole
        // check.
        HttpSession session = request.getSession(false);
        boolean invalidCsrfToken = false;

        // Any value of X-Requested-With, even an empty string, exempts the request, because only
        // an absent header yields null.
        if ("POST".equals(request.getMethod()) && session != null && request.getHeader("X-Requested-With") == null) {
            String questionId = request.getParameter("questionID");
            String sessionId = request.getParameter("sessionID");

            // Both parameters are needed for the question-specific parse; if either is missing,
            // the plain overload is used.
            if (questionId != null && sessionId != null) {
                try {
                    // Parsing runs before the token lookup, which reads CsrfToken through
                    // ServletHelper.getRequestParameterString rather than request.getParameter.
                    ServletHelper.processMultipartContent(request, response, questionId, sessionId);
                } catch (Exception e) {
                    // When parsing fails, the error is reported and the request ends without a
                    // CSRF check; an IOException from sendError propagates to the container.
                    try {
                        ServletHelper.sendError(request, response, questionId, e.getMessage());
                        return;
                    } catch (IOException ex) {
                        throw ex;
                    }
                }
            } else {
                try {
                    ServletHelper.processMultipartContent(request);
                } catch (Exception e) {
                    try {
                        ServletHelper.sendError(request, response, e.getMessage());
                        return;
                    } catch (IOException ex) {
                        throw ex;
                    }
                }
            }

            // Stays null when there is no factory or the lookup throws, and null keeps protection
            // on.
            String webCsrfProtection = null;
            AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();

            if (adapterFactory != null) {
                Adapter adapter = adapterFactory.getSystemAdapter();
                try {
                    webCsrfProtection = 
                        adapter.getConfigurationItemValue("Web CSRF Protection");
                } catch (Exception e) { // Swallow exception; CSRF Protection stays enabled
                    logger.warn("Unable to retrieve Web CSRF Protection configuration item.",e);
                }
            }

            // The comparison is exact and case-sensitive: "DISABLED" turns the check off, while
            // "disabled" or "Disabled" leave it on.
            if (!"DISABLED".equals(webCsrfProtection)) {
                String csrfToken = ServletHelper.getRequestParameterString(request, "CsrfToken");
    
                // StringUtils.equals is null-safe, so a missing cookie (null) never matches a
                // non-blank token. For example, parameter "abc" with cookie "abc" passes, while
                // parameter "abc" with no cookie gets a 403.
                if (StringUtils.isBlank(csrfToken) || !StringUtils.equals(getCookieValue(request, "CsrfToken"), csrfToken)) {
                    invalidCsrfToken = true;
                }
            } 
        }

        if (invalidCsrfToken) {
            logger.warn("Denied request by " + request.getRemoteAddr() + " because the CsrfToken " +
                "parameter is invalid: " + request.getRequestURI());
            // Sends a bare 403 status; the chain is not invoked for this request.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            filterChain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.config = filterConfig;
    }

    @Override
    public void destroy() {
    }

    /** Helper method for getting the value of a cookie by its name */
    private String getCookieValue(HttpServletRequest request, String cookieName) {
        // Returns the value of the first cookie whose name matches, or null when the request has
        // no cookies or none match.
        String result = null;
        Cookie[] cookies = request.getCookies();

        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookieName.equals(cookie.getName())) {
                    result = cookie.getValue();
                    break;
                }
            }
        }

        return result;
    }

}

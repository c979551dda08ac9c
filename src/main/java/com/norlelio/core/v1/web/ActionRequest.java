package com.norlelio.core.v1.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

/**
 * Wraps one servlet request and its response for the console servlets: routing on the path after
 * the servlet path, parameters, request and session attributes, and the ways of answering
 * (forward to a JSP, redirect, JSON, text, error).
 *
 * A route pattern is "METHOD /path/{PARAM}" or, matching any method, "/path/{PARAM}". Each
 * "{NAME}" stands for exactly one path segment, whose decoded value getRouteParameter("NAME")
 * returns after a successful routeMatches. The route "" (servlet path without a trailing slash)
 * is treated as "/", and a trailing slash is ignored.
 *
 * No method declares a checked exception: the callers render from inside catch blocks and from
 * methods that may only throw their own exceptions, so servlet and I/O errors are rethrown as
 * RuntimeExceptions.
 */
public class ActionRequest {
    private static final Logger logger = Logger.getLogger(ActionRequest.class);

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String route;
    /**
     * Set only when routeMatches succeeds. A failed match leaves the parameters of the previous
     * successful match in place.
     */
    private Map<String,String> routeParameters = Collections.emptyMap();

    public ActionRequest(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        // The route is computed once, so later changes to the request do not affect routing.
        this.route = buildRoute(request);
    }

    /*----------------------------------------------------------------------------------------------
     * ROUTING
     *--------------------------------------------------------------------------------------------*/

    /**
     * Returns true if this request matches the pattern, for example "GET /caching/browser/{CLASS}"
     * or "/{ACTION}". On a match the route parameters of the pattern become available through
     * getRouteParameter.
     */
    public boolean routeMatches(String pattern) {
        String patternPath = pattern.trim();
        int space = patternPath.indexOf(' ');
        // Only a pattern that starts with a word and a space has a method, compared ignoring case.
        // "/x" matches any method.
        if (space > 0) {
            String method = patternPath.substring(0, space);
            patternPath = patternPath.substring(space + 1).trim();
            if (!method.equalsIgnoreCase(request.getMethod())) {
                return false;
            }
        }

        // StringUtils.split drops empty tokens, so leading, trailing and doubled slashes do not
        // count: "/" gives no segments and "/caching//browser" gives two.
        String[] patternSegments = StringUtils.split(patternPath, '/');
        String[] routeSegments = StringUtils.split(route, '/');
        // Each segment, literal or {NAME}, matches exactly one route segment. There is no wildcard
        // spanning several segments.
        if (patternSegments.length != routeSegments.length) {
            return false;
        }

        Map<String,String> parameters = new LinkedHashMap<String,String>();
        for (int i = 0; i < patternSegments.length; i++) {
            String patternSegment = patternSegments[i];
            // Literal segments are compared case-sensitively against the undecoded route; only
            // parameter values are decoded.
            if (patternSegment.startsWith("{") && patternSegment.endsWith("}")) {
                // For example, the route segment "My%20Class" gives the parameter value "My
                // Class".
                parameters.put(patternSegment.substring(1, patternSegment.length() - 1),
                    decodePathSegment(routeSegments[i]));
            } else if (!patternSegment.equals(routeSegments[i])) {
                return false;
            }
        }
        this.routeParameters = parameters;
        return true;
    }

    /**
     * Returns the decoded value of the named route parameter of the last matched pattern, or null.
     */
    public String getRouteParameter(String name) {
        return routeParameters.get(name);
    }

    /**
     * Returns the path after the context and servlet paths ("/" when there is none), as sent by
     * the client (not decoded).
     */
    public String getRoute() {
        return route;
    }

    public String getRequestUri() {
        return request.getRequestURI();
    }

    /**
     * Returns the request URI without the context path, for example "/app/installer/welcome".
     */
    public String getContextRelativeUri() {
        // For example, with the context path "/console", the URI "/console/app/installer/welcome"
        // gives "/app/installer/welcome".
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    public String getMethod() {
        return request.getMethod();
    }

    public boolean isGet() {
        // Compared case-sensitively, unlike the method in routeMatches.
        return "GET".equals(request.getMethod());
    }

    public boolean isPost() {
        return "POST".equals(request.getMethod());
    }

    /**
     * True for requests sent by XMLHttpRequest (header X-Requested-With).
     */
    public boolean isAjax() {
        return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    }

    /**
     * True when the Accept header asks for JSON.
     */
    public boolean acceptsJson() {
        String accept = request.getHeader("Accept");
        // A plain substring test, so "text/html, application/json;q=0.1" also counts as accepting
        // JSON.
        return accept != null && accept.toLowerCase().contains("application/json");
    }

    /*----------------------------------------------------------------------------------------------
     * PARAMETERS AND ATTRIBUTES
     *--------------------------------------------------------------------------------------------*/

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    public Map<String,String[]> getParameters() {
        return request.getParameterMap();
    }

    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    public void setAttributes(Map<String,?> attributes) {
        for (Map.Entry<String,?> attribute : attributes.entrySet()) {
            request.setAttribute(attribute.getKey(), attribute.getValue());
        }
    }

    /**
     * Returns the session, creating it if needed.
     */
    public HttpSession getSession() {
        // Creates a session if none exists. getSessionAttribute reads without creating one.
        return request.getSession();
    }

    /**
     * Returns the session attribute, or null when there is no such attribute or no session.
     */
    public Object getSessionAttribute(String name) {
        HttpSession session = request.getSession(false);
        return (session == null) ? null : session.getAttribute(name);
    }

    public void setSessionAttribute(String name, Object value) {
        // Creates a session if none exists.
        request.getSession().setAttribute(name, value);
    }

    public void removeSessionAttribute(String name) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(name);
        }
    }

    public HttpServletRequest getServletRequest() {
        return request;
    }

    /*----------------------------------------------------------------------------------------------
     * RESPONSES
     *--------------------------------------------------------------------------------------------*/

    /**
     * Forwards the request to the JSP at the given context-relative path.
     */
    public void renderJsp(String path) {
        try {
            // Forwarding needs a response that is not yet committed. After renderJson, renderText
            // or renderError the container throws IllegalStateException.
            request.getRequestDispatcher(path).forward(request, response);
        } catch (ServletException | IOException e) {
            throw new RuntimeException("Unable to render " + path + ".", e);
        }
    }

    /**
     * Redirects to a path relative to the context, for example "/app/admin/caching". Characters
     * that may not appear in a URI (spaces, as in a recording id built from a user name, and
     * non-ASCII) are percent-encoded; the rest of the path is sent as given.
     */
    public void redirectTo(String path) {
        try {
            // For example, the context "/console" and the path "/app/my recording" give
            // "/console/app/my%20recording".
            response.sendRedirect(request.getContextPath() + encodeIllegalCharacters(path));
        } catch (IOException e) {
            throw new RuntimeException("Unable to redirect to " + path + ".", e);
        }
    }

    /**
     * Writes the map as a JSON object.
     */
    public void renderJson(Map<String,?> data) {
        write("application/json", JSONValue.toJSONString(data));
    }

    public void renderJson(int status, Map<String,?> data) {
        // The status must be set before write flushes the body, because a committed response keeps
        // its status.
        response.setStatus(status);
        renderJson(data);
    }

    public void renderText(String text) {
        write("text/plain", text);
    }

    /**
     * Sends an error status with the message, leaving the body to the container's error page.
     */
    public void renderError(int status, String message) {
        try {
            // sendError commits the response, so nothing may be written or forwarded afterwards.
            response.sendError(status, message);
        } catch (IOException e) {
            throw new RuntimeException("Unable to send the error " + status + ".", e);
        }
    }

    public void renderError(int status, Exception exception) {
        // When the exception has no message, the error is sent with a null message.
        renderError(status, exception.getMessage());
    }

    public void setStatus(int status) {
        response.setStatus(status);
    }

    /*----------------------------------------------------------------------------------------------
     * HELPERS
     *--------------------------------------------------------------------------------------------*/

    private void write(String contentType, String content) {
        response.setContentType(contentType);
        // Must come before getWriter, which fixes the writer's encoding when it is obtained.
        response.setCharacterEncoding("UTF-8");
        try {
            PrintWriter writer = response.getWriter();
            writer.write(content);
            // Flushing commits the response, which tells callers that it has been handled.
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException("Unable to write the response.", e);
        }
    }

    /**
     * The part of the request URI after the context and servlet paths, with any path parameters
     * (";jsessionid=...") removed.
     */
    private static String buildRoute(HttpServletRequest request) {
        String uri = request.getRequestURI();
        // For example, the URI "/console/app/admin/caching", with the context "/console" and the
        // servlet path "/app", leaves "/admin/caching".
        int prefixLength = request.getContextPath().length() + request.getServletPath().length();
        // A URI no longer than the prefix gives "", which becomes "/" below.
        String result = (uri.length() > prefixLength) ? uri.substring(prefixLength) : "";
        // Strips the path parameters from every segment: "/a;x=1/b;jsessionid=Z" becomes "/a/b".
        result = result.replaceAll(";[^/]*", "");
        // Only one trailing slash is removed, and "/" itself is kept.
        if (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        // Makes "" into "/" so that every route starts with a slash.
        if (!result.startsWith("/")) {
            result = "/" + result;
        }
        return result;
    }

    /**
     * Percent-encodes (as UTF-8) every character that is neither an unreserved nor a reserved URI
     * character nor '%'.
     */
    private static String encodeIllegalCharacters(String path) {
        StringBuilder result = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            // Works on UTF-8 bytes, so a non-ASCII character becomes several escapes: "é" gives
            // "%C3%A9".
            char c = (char) (b & 0xff);
            // Printable ASCII is kept, including '%', so existing escapes pass through unchanged.
            // Space, control bytes and the listed characters are encoded: "a b" gives "a%20b".
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                result.append(c);
            } else {
                result.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return result.toString();
    }

    /**
     * Percent-decodes one path segment; unlike form decoding, '+' stays a plus sign.
     */
    private static String decodePathSegment(String segment) {
        try {
            // URLDecoder turns '+' into a space, so it is first escaped as %2B: "a+b%20c" decodes
            // to "a+b c".
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            logger.debug("Path segment is not validly encoded, using it as sent: " + segment);
            return segment;
        }
    }
}

package com.norlelio.ksr.web.filters;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

/**
 * Responsible for determining the user's time zone on the initial request of
 * the application and storing it.  The user's time zone is calculated on the
 * client-side using JavaScript and passed to the server.
 */
public class TimeZoneDetectionFilter implements Filter {
	public static final String CHARSET = "UTF-8";
	public static final String COOKIE_NAME = "tz";
	public static final String COOKIE_VALUE_PARAMETER_NAME = "tzOffset";

	public void init(FilterConfig fc) throws ServletException { }
	
	public void destroy() { }
	
	/**
	 * Three cases: a tzOffset parameter, an existing tz cookie, or neither. With neither, the
	 * request is forwarded to detectTimezone.jsp and does not reach the chain.
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
			FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = null; 
		
		if(servletResponse instanceof HttpServletResponse) {
			response = (HttpServletResponse) servletResponse;
			final String timezone = getCookieValue(request, COOKIE_NAME);
			
			// The parameter takes precedence over an existing cookie. Its value is exposed as the
			// request attribute tzOffset.
			if (request.getParameter(COOKIE_VALUE_PARAMETER_NAME) != null) {
				request.setAttribute(COOKIE_VALUE_PARAMETER_NAME, getTimeZone(request.getParameter(COOKIE_VALUE_PARAMETER_NAME)));
	
				// AJAX submissions only set the cookie and answer with JSON, without calling the
				// chain. Non-AJAX submissions continue down the chain with no cookie set.
				if (isAjaxRequest(request)) {
					String cookieValue = (String)request.getAttribute(COOKIE_VALUE_PARAMETER_NAME);
					
					Cookie cookie = new Cookie(COOKIE_NAME,
						cookieValue
					);
					
					// Scoping the cookie to the context path makes it accompany every request to
					// this application.
					cookie.setPath(request.getContextPath());
					response.addCookie(cookie);
					
					PrintWriter out = response.getWriter();
					response.setCharacterEncoding(CHARSET);
					response.setContentType("application/json");
					
					// Properties that will be converted to JSON
					Map<String, Object> output = new LinkedHashMap<String, Object>();
					// LinkedHashMap keeps key order. For tzOffset=-300 the body is
					// {"responseCode":200,"responseMessage":"-300"}.
					output.put("responseCode", 200L);
					output.put("responseMessage", cookie.getValue());
					
					out.println(JSONValue.toJSONString(output));
				} else {
					filterChain.doFilter(request,response);
				}
			} else {
				if (timezone != null) {
					// A stored cookie is passed on through the same attribute, so later code reads
					// one place whichever source supplied the value.
					request.setAttribute(COOKIE_VALUE_PARAMETER_NAME, getTimeZone(timezone));
					
					filterChain.doFilter(request,response);
				} else {
					response.setCharacterEncoding(CHARSET);
					
					RequestDispatcher dispatcher =
						request.getRequestDispatcher("/WEB-INF/jsp/detectTimezone.jsp");
					
					dispatcher.forward(request,response);
				}
			}
		} else {
			// Only HTTP responses are handled. Anything else fails the request.
			throw new ServletException("The request could not be processed.");
		}
	}
	
	/** Hook for processing the time zone value submitted by the user; currently
	 *  returns the value unchanged.
	 */
	private static String getTimeZone(String timeZone) {
		return timeZone;
	}
	
	/** Helper method for getting the value of a cookie by its name */
	private String getCookieValue(HttpServletRequest request, String cookieName) {
		// Returns the first cookie with exactly this name, or null when there are no cookies or
		// none match.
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
	
	// Helper method for detecting if the request was sent using AJAX
	private boolean isAjaxRequest(HttpServletRequest request) {
		// Either the header or a request parameter named X-Requested-With counts. The value must
		// be exactly XMLHttpRequest, case-sensitive.
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With")) ||
			"XMLHttpRequest".equals(request.getParameter("X-Requested-With"));
	}
    
    // Helper method to detect if the request method is `POST`, either directly or via the
    // `_method` parameter.
    private boolean isPost(HttpServletRequest request) {
        return "POST".equalsIgnoreCase(request.getMethod()) ||
            "POST".equalsIgnoreCase(request.getParameter("_method"));
    }
    
    // Helper method to detect if the request method is `GET`, either directly or via the
    // `_method` parameter.
    private boolean isGet(HttpServletRequest request) {
        return "GET".equalsIgnoreCase(request.getMethod()) ||
            "GET".equalsIgnoreCase(request.getParameter("_method"));
    }
    
    // Helper method to detect if the request method is `DELETE`, either directly or via the
    // `_method` parameter.
    private boolean isDelete(HttpServletRequest request) {
        return "DELETE".equalsIgnoreCase(request.getMethod()) ||
            "DELETE".equalsIgnoreCase(request.getParameter("_method"));
    }
}

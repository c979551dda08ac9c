package com.norlelio.ksr.web.filters;

import com.kd.kineticSurvey.impl.RemedyHandler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that redirects all URLs to the installer if an Remedy setup has not
 * been configured in Kinetic Survey.
 */
public class StartupFilter implements Filter {
    public void destroy() { }
    public void init(FilterConfig config) throws ServletException { }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain next)
        throws IOException, ServletException
    {
        HttpServletRequest servletRequest = (HttpServletRequest)request;
        HttpServletResponse servletResponse = (HttpServletResponse)response;
        
        // Once initial startup is over, every request passes through unchecked.
        if (RemedyHandler.isInitialStartup()) {
            String servletPath = servletRequest.getServletPath();
            // Falls back to the path info when the container gives no servlet path.
            if (servletPath == null) {
                servletPath = servletRequest.getPathInfo();
            }
            
            // Prefix matches let whole subtrees through. The installer, icon and login page must
            // match exactly, so /app/installer/x is redirected.
            if (servletPath.startsWith("/KSAuthenticationServlet") || // do Kinetic Console authentication
                servletPath.startsWith("/app/logs") || // let admin view application logs
                servletPath.startsWith("/app/resources") || // allow access to resources
                servletPath.startsWith("/app/thirdparty") || // allow access to resources
                servletPath.equals("/app/installer") || // allow access to installer
                servletPath.equals("/favicon.ico") || // allow access to webserver icon
                servletPath.equals("/login.jsp") // allow acceess to login.jsp (used during installation)
            ) {
                next.doFilter(request, response);
            } else {
                // The redirect keeps the context path. The target /app/installer is itself on the
                // allowed list, so it is not redirected again.
                servletResponse.sendRedirect(servletRequest.getContextPath() + "/app/installer");
            }
        } else {
            next.doFilter(request, response);
        }
    }
}

/*
 * Before every request, makes the profiling recording whose id is stored in the session attribute
 * "com.kd.ksr.profiling.RecordingId" the Profiler's active recording. The active recording is
 * cleared when the id is absent or the recording is missing or inactive. Any failure is printed to
 * standard error, and the chain is always called afterwards.
 */
package com.norlelio.ksr.web.filters;

import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;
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

public class ProfilingRecordingFilter implements Filter {
    public void init(FilterConfig config) throws ServletException { }
    
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain next)
        throws IOException, ServletException
    {
        try {
            // Get the recording id stored in the session if it exists.
            HttpSession session = Session.validateSession((HttpServletRequest)request,(HttpServletResponse)response);
            String id = (String)session.getAttribute("com.kd.ksr.profiling.RecordingId");
            // A recording that exists but is inactive is treated the same as a missing one and
            // clears the active recording.
            if (id != null) {
                Recording recording = Profiler.getRecording(id);
                // If the recording exists and is active then set it as the active recording
                if (recording != null && recording.isActive()) {
                    Profiler.setActiveRecording(Profiler.getRecording(id));
                // Else clear the active recording
                } else {
                    Profiler.clearActiveRecording();
                }
            } else {
                Profiler.clearActiveRecording();
            }
        } catch (Exception e) {
            // Errors while selecting the recording never block the request; the chain call below
            // runs regardless.
            e.printStackTrace(System.err);
        }
        next.doFilter(request, response);
    }
    
    public void destroy() { }
}

package com.norlelio.ksr.web.listeners;

import com.bmc.arsys.apitransport.session.ApiThreadLocalStorageBlock;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.core.v1.logging.LoggingUtils;
import com.norlelio.ksr.config.AdapterFactoryManager;

import java.util.HashMap;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The RequestListener class is a ServletRequestListener implemntation that will
 * listen for the initialized and destroyed events and log the appropriate
 * information.
 */
public class RequestListener implements ServletRequestListener {
    public final static Logger logger = Logger.getLogger(RequestListener.class);
    
    /** Defines the context of logging for this class. */
    private final static HashMap<String,Object> COMPONENT_CONTEXT = 
            new HashMap<String,Object>(){{put("Component","WebAccess");}};
    
    /**
     * Implementation of the ServletRequestListener.requestInitialized method.
     * This implementation will check to see if trace logging is enabled, and if
     * it is it set the start time of the request in the request.
     * 
     * @param event The ServletRequestEvent that was received by the listener.
     */
    @Override
    public void requestInitialized(ServletRequestEvent event) {
        HttpServletRequest request = (HttpServletRequest)event.getServletRequest();
        // If trace logging is enabled
        if (logger.isTraceEnabled()) {
            // Store the start time of the request in the request
            request.setAttribute(
                RequestListener.class.getName()+"-start", 
                System.currentTimeMillis());
        }
    }
    
    /**
     * Logs the request at trace level and then clears per-thread state, because the container
     * reuses request threads for later requests.
     */
    @Override
    public void requestDestroyed(ServletRequestEvent event) {
        HttpServletRequest request = (HttpServletRequest)event.getServletRequest();
        // The pushed context is popped in the finally block, so an exception while logging cannot
        // leave it on this thread.
        LoggingUtils.setContext(COMPONENT_CONTEXT);
        try {
            // If trace logging is enabled
            if (logger.isTraceEnabled()) {
                // We want to the start of the request
                Long start = (Long)request.getAttribute(
                    RequestListener.class.getName()+"-start");
                
                String type = "XMLHttpRequest".equals(request.getHeader("X-Requested-With")) ? 
                    "Asynchronous Request " : "Request";
                
                // Start is null when trace logging was turned on after this request began, so no
                // duration can be reported.
                if (start == null) {
                    logger.trace(request.getRemoteAddr()
                        +" "+type+" for "+request.getRequestURI()+".");
                } else {
                    // For example, a start of 1000 and a current time of 1250 log as "(250ms)".
                    Long time = System.currentTimeMillis()-start;
                    logger.trace(request.getRemoteAddr()
                            +" "+type+" for "+request.getRequestURI()
                            +" ("+time+"ms).");
                }
            
            }
        } finally {
            LoggingUtils.popContext();
        }
        
        // This cleanup runs outside the try, so it happens whether or not trace logging is
        // enabled.
        Profiler.clearActiveRecording();
        RemedyHandler.cleanup();
        AdapterFactoryManager.cleanup();
        // Ensure there isn't a TLB flag left on this thread
        ApiThreadLocalStorageBlock.registerTLB(null);
    }
}

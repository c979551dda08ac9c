package com.kd.kineticSurvey.record;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 *  <code>KineticRecordPollerAdmin</code> provides an interface to stop, start and check
 *  the state of the Record Poller Service.
 * </p>
 */
public class KineticRecordPollerAdmin extends HttpServlet {
    private String urlOverride = "";
    /**
     * Holds one poller per class loader, shared by every servlet instance and by main; it is
     * created lazily by getRecordPoller.
     */
    private static KineticRecordPoller poller = null;
    
    /**
     * Create a single instance of the KineticRecordPoller.
     * 
     * @return the record poller instance
     */
    public static synchronized KineticRecordPoller getRecordPoller() {
    	// The method is synchronized, so concurrent init and destroy calls cannot build two
    	// pollers.
    	if (poller == null) {
    		poller = new KineticRecordPoller();
    	}
    	
    	return poller;
    }

    /** 
     * @see HttpServlet#init(ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		// Throwable is caught so that a failure during startup never stops the servlet from
		// loading; the poller is stopped again through destroy.
		try {
			// Start the polling service.
			getRecordPoller().startService();
		} catch (Throwable e) {
			System.out.print("Exception occurred during startup.  This is typically an error when loading properties file or jar/dll files not in path.  Check file name and path:  " + e);
			// Calling destroy here stops the same shared poller that failed to start.
			destroy();
		}		
	}
    
    /** 
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// do nothing
    }

    /** 
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	doGet(request, response);
    }
    
    /** 
     * @see HttpServlet#destroy()
     */
    public void destroy() {
    	// Stop the polling service.
    	getRecordPoller().stopService();
    }

    /**
     * Stand alone for testing purpose only
     * @param args - the operation to run (start, stop or status) as the first element.
     */
    public static void main(String[] args) {
            KineticRecordPollerAdmin test = new KineticRecordPollerAdmin();
            // Outside the web application nothing sets the data directory whose config the poller
            // loads (-Ddata.directory, as for the web application and TemplateImport).
            try {
                    SurveyUtilities.loadSurveyProperties(null, System.getProperty("data.directory", "target/data"));
                    String response = test.doIt(args);
                    System.out.println("It ran and returned: Status=" + response);
            } catch (Exception e) {
                    System.out.println("Catastrophic failure...");
                    e.printStackTrace();
            }
    }

    /**
     * Private helper method
     * @param args the operation to run (start, stop or status) as the first element
     * @return the result of the operation, or "INVALID OPERATION" if it is not recognized.
     * @throws Exception - from any interaction with the record poller
     */
    private String doIt(String[] args) throws Exception {
    	// Returned unchanged for a missing, empty or unrecognized first argument; the match is
    	// case-insensitive, so "START" also starts the poller.
    	String retObj = "INVALID OPERATION";
    	URL endpoint = null;
    	String operation = "";
    	KineticRecordPoller myPoller = getRecordPoller();
    		
    	if (args.length > 0) {
    		// Only the first argument is read; the URL that callService passes as the second
    		// element is ignored here.
    		operation = args[0];
    	}
    		
	    if (operation.equalsIgnoreCase("start")) {
	    	retObj = myPoller.startService();
	    }
    		
	    if (operation.equalsIgnoreCase("stop")) {
	    	retObj = myPoller.stopService();
	    }
    		
	    if (operation.equalsIgnoreCase("status")) {
	    	retObj = myPoller.getState();
	    }
    		
	    return retObj;
    }

    /**
     * Returns the urlOverride.
     * 
     * @return the urlOverride
     */
    public String getUrlOverride() {
        return urlOverride;
    }
    /**
     * Sets the urlOverride.
     * 
     * @param urlOverride the urlOverride to set
     */
    public void setUrlOverride(String urlOverride) {
        // A null value is ignored, so urlOverride is never null and trim() in callService cannot
        // throw.
        if (urlOverride != null) {
            this.urlOverride = urlOverride;
        }
    }
    
    public void setDefaultURL() {
        if (RemedyHandler.WSURL.trim().length() > 0) {
        	this.urlOverride = RemedyHandler.WSURL + "/KineticRecordPoller";
        }
    }
    
    public String callService(String operation) {
    	String retVal = "";
		String[] parms = null;
		
		// When the override is blank the array holds only the operation; otherwise the URL is
		// added as the second element.
		if (this.urlOverride.trim().length() > 0) {
			parms = new String[2];
			parms[0] = operation;
			parms[1] = this.urlOverride;
		} else {
			parms = new String[1];
			parms[0] = operation;
		}

		try {
			retVal = doIt(parms);
		} catch (Exception e) {
			// Any exception from the poller is reduced to the text "Call Failed", and the cause is
			// discarded.
			retVal = "Call Failed";
		}

		return retVal;
    }
    
    public String startService() {
    	return callService("start");
    }
    
    public String stopService() {
	    return callService("stop");
    }
    
    public String serviceState() {
    	return callService("status");
    }
}

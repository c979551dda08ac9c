/*
 * Starts or stops the record poller service, as chosen by the case-insensitive `operation`
 * parameter, then redirects to the legacy task service admin page.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.kineticSurvey.record.KineticRecordPollerAdmin;
import com.norlelio.ksr.web.KineticSurvlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class TaskManagerServlet extends KineticSurvlet {
 private static final Logger logger = Logger.getLogger(TaskManagerServlet.class);


 /**
  * Starts or stops the task manager based on the value of operation.
  */
 @Override
 protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
 	try {
     String operation = request.getParameter("operation");
     // A missing or unrecognized operation changes nothing, but the redirect still happens.
     if(operation != null){
	     if (operation.equalsIgnoreCase("START")) {
	       KineticRecordPollerAdmin.getRecordPoller().startService();
	     }
	     if (operation.equalsIgnoreCase("STOP")){
	       KineticRecordPollerAdmin.getRecordPoller().stopService();
	     }
     }
     // Redirect back to the legacy task service admin page
     System.out.println(operation);
     response.sendRedirect(request.getContextPath()+"/app/admin/legacy-task-service");
   } catch (Exception e) {
     // Failures, including a failed redirect, are only logged; no error page is sent.
     logger.error("There was a problem managing the legacy task service.", e);
   }
 }
}

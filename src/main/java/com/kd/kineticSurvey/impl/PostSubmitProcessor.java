/*
 * Runs the work that follows the submission of one page of a customer survey: scoring and
 * post-submit workflow on the server, removal of that page's cached answers, and, on reaching the
 * confirmation page, an optional task-engine call that runs the Complete tree. The constructor
 * captures the survey, page and next page and chooses the helper context to act as.
 * runPostAnswerSubmitProcess sends a single field map through the survey's RemedyHandler, retries
 * as the default web user if that fails, and always clears the page from AnswerCache before the
 * task call. runCompleteTaskTrees is set and then read within that same run.
 */
package com.kd.kineticSurvey.impl;

import com.bmc.arsys.api.ARException;
import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.AnswerCache;
import com.norlelio.core.v1.web.Encoder;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;
import com.norlelio.request.task.TaskApiCall;
import com.norlelio.request.task.TaskIntegrator;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PostSubmitProcessor 
{
    private String pageInstanceId = null;
    private Page nextPage = null;
    private CustomerSurvey customerSurvey = null;
    private String loggerId = "POST-SUBMIT: ";
    private HelperContext helperContext = null;
    // This flag indicates whether to run the 'Create' task trees.
    private boolean runCreateTaskTrees;
    // This flag indicates whether to run the 'Complete' task trees.
    private boolean runCompleteTaskTrees = false;
    // Logger for log4j framework
    private static final Logger logger       = Logger.getLogger(PostSubmitProcessor.class);

    public PostSubmitProcessor(CustomerSurvey customerSurvey, String pageInstanceId, Page nextPage, boolean runCreateTaskTrees)
    {
        this.customerSurvey = customerSurvey;
        this.pageInstanceId = pageInstanceId;
        this.nextPage = nextPage;
        this.runCreateTaskTrees = runCreateTaskTrees;
        try
        {
            // In CHANGEABLE submitter mode the work runs under a copy of the default web user's
            // context. In any other mode it uses a copy of the context of the survey's own
            // handler.
            if( RemedyHandler.SUBMITTER_MODE.equals("CHANGEABLE") )
            {
                // Use a copy of the default helper context.
                this.helperContext = RemedyHandler.getDefaultHelperContext().getCopy();
            }
            else
            {
                // Use a copy of the helper context of the customer survey's remedy handler.
                this.helperContext = customerSurvey.getRemedyHandler().getHelperContext().getCopy();
            }
        }
        catch( Exception ex )
        {
            // If choosing a context fails, helperContext stays null and the page's cached answers
            // are removed at once. The failure log in runPostAnswerSubmitProcess allows for a null
            // context.
            logger.error( loggerId + "Exception initializing the post submit process for request [ " + customerSurvey.getCustomerSurveyInstanceID() + "]", ex );
            // Exception occurred, remove the answer cache for this page now.
            if( customerSurvey != null )
            {
                // Cache removal needs the page instance ID along with the template and submission
                // IDs, so it is skipped when there is no page ID.
                if( pageInstanceId != null )
                {
                    AnswerCache.removePageQuestions( customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getCustomerSurveyInstanceID(), pageInstanceId );
                }
            }
        }
    
    }
    
    public void runPostAnswerSubmitProcess()
    {
        // Values are keyed by field ID and all go out in one runPostAnswerSubmit call. The
        // create-trees entry is added only when the constructor flag asks for it, and the status
        // entry only on reaching the confirmation page.
        HashMap fieldMap = new HashMap();
        fieldMap.put("600000042", "GetScores");
        fieldMap.put("600000043", "AnswerSubmitComplete");
        if(runCreateTaskTrees)
        {
            fieldMap.put("770000500", "True");
        }
        
        // check if this was the confirmation page
        if( ( nextPage != null ) && nextPage.getPageType().equalsIgnoreCase( "Confirmation" ) )
        {
            // Reaching the confirmation page both marks the submission Completed in this map and
            // allows the Complete-tree call after cleanup. Any other next page, or none, leaves
            // both off.
            this.runCompleteTaskTrees = true;
            // set the customer survey status to Completed
            fieldMap.put(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID, "Completed");
            // The debug text names only the steps that were actually put into fieldMap.
            if( logger.isDebugEnabled() )
            {
                StringBuilder sb = new StringBuilder( loggerId );
                sb.append( "runPostAnswerSubmitProcess - answers have been submitted, " );
                sb.append( "now triggering scoring, post submit workflow, " );
                if(runCreateTaskTrees)
                {
                    sb.append( "'Create' triggers, " );
                }
                sb.append( "and setting status to Completed for template: " );
                sb.append( customerSurvey.getSurveyTemplateInstanceID() ).append(", submission: " );
                sb.append( customerSurvey.getCustomerSurveyInstanceID() );
                logger.debug( sb.toString() );
            }
        }
        else
        {
            if( logger.isDebugEnabled() )
            {
                StringBuilder sb = new StringBuilder( loggerId );
                sb.append( "runPostAnswerSubmitProcess - answers have been submitted, " );
                sb.append( "now triggering scoring " );
                if(runCreateTaskTrees)
                {
                    sb.append( ", post submit workflow, and 'Create' triggers " );
                }
                else
                {
                    sb.append( " and post submit workflow " );
                }
                sb.append( "for template: " );
                sb.append( customerSurvey.getSurveyTemplateInstanceID() ).append(", submission: " );
                sb.append( customerSurvey.getCustomerSurveyInstanceID() );
                logger.debug( sb.toString() );
            }
        }
        // Makes one attempt as helperContext and, if that throws, one more with the default helper
        // context. A second failure is only logged, so the caller never sees it. The finally block
        // clears this page's cached answers whatever the outcome, even when both attempts fail.
        try
        {
            customerSurvey.getRemedyHandler().runPostAnswerSubmit( helperContext, customerSurvey.getCustomerSurveyRequestID(), fieldMap );
        }
        catch( Exception ex )
        {
            logger.error( loggerId + "Exception trying to run post submit process for request [" + customerSurvey.getCustomerSurveyInstanceID() + "] as user [" + ( helperContext == null ? null : helperContext.getUserName() ) + "], try again as default web user." , ex );
            HelperContext defaultHelperContext = null;
            try
            {
                defaultHelperContext = RemedyHandler.getDefaultHelperContext();
                customerSurvey.getRemedyHandler().runPostAnswerSubmit( defaultHelperContext, customerSurvey.getCustomerSurveyRequestID(), fieldMap );                        
            }
            catch( Exception ex2 )
            {
                logger.error( new StringBuilder( loggerId ).append( "Exception trying to run post submit process as the default" ).append( "web user for request [" ).append( customerSurvey.getCustomerSurveyInstanceID() ).append( "] as user [" ).append( defaultHelperContext == null ? null : defaultHelperContext.getUserName() ).append( "]" ).toString() , ex2 );
            }
        }
        finally
        {
            // remove the answers for this page from the cache
            AnswerCache.removePageQuestions( customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getCustomerSurveyInstanceID(), pageInstanceId );
            if( logger.isDebugEnabled() )
            {
                logger.debug( new StringBuilder( loggerId ).append( "runPostAnswerSubmitProcess - scoring and post submit " ).append( "workflow has completed for template: " ).append( customerSurvey.getSurveyTemplateInstanceID() ).append(", submission: " ).append( customerSurvey.getCustomerSurveyInstanceID() ).toString() );
            }
        }
    
        // The task call runs only when the template's application and task engine match the
        // expected values, the confirmation page was reached, and the template's
        // run-Complete-trees setting is not blank.
        Template template = customerSurvey.getTemplate();
        Catalog catalog = customerSurvey.getCatalog();
        // Call the Kinetic Task API to run the Complete tree for Kinetic Task v4.
        if( "Kinetic Request".equals(template.getApplication()) &&
            "Kinetic Task 4+".equals(template.getTaskEngine()) && 
            this.runCompleteTaskTrees &&
            StringUtils.isNotBlank(template.getRunCompleteTrees())) {
            
            // Each name is taken from the template and falls back to the catalog only when the
            // template value is null. A blank template value does not fall back, and it then fails
            // the check below.
            String serverName = template.getAttributeValue("Task Server Name");
            if(serverName == null) {
                serverName = catalog.getAttributeValue("Task Server Name");
            }
            String sourceName = template.getAttributeValue("Task Source Name");
            if(sourceName == null) {
                sourceName = catalog.getAttributeValue("Task Source Name");
            }
            if(StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(sourceName)) {
                TaskIntegrator taskIntegrator = TaskIntegrationManager.getTaskIntegrator();
                logger.debug("Calling the Kinetic Task API to run the Complete tree for submission \"" + customerSurvey.getCustomerSurveyInstanceID() + "\" of the \"" + template.getSourceGroup() + "\" service item.");
                // Source name and source group are each encoded as a single path segment before
                // they are placed into the run-tree path ending in /Complete.
                sourceName = Encoder.encodePathSegment(sourceName);
                String sourceGroup = Encoder.encodePathSegment(template.getSourceGroup());
                try {
                    // The call carries the Completed Submission event, uses the request ID as the
                    // record ID, and sends a JSON body that holds the same ID.
                    taskIntegrator.execute(
                            new TaskApiCall()
                                    .setTaskServerName(serverName)
                                    .setEvent("Completed Submission")
                                    .setRecordId(customerSurvey.getCustomerSurveyRequestID())
                                    .setApiRequestContent("{\"id\": \"" + customerSurvey.getCustomerSurveyRequestID() + "\"}")
                                    .setApiRequestPath("/app/api/v1/run-tree/" + sourceName + "/" + sourceGroup + "/Complete")
                    );
                    logger.debug("Completed the Kinetic Task API call to run the Complete tree for the \"" + template.getSourceGroup() + "\" service item.");
                }
                catch(ARException e) {
                    throw new RuntimeException("Calling the Kinetic Task API to run the Complete tree for submission \"" + customerSurvey.getCustomerSurveyInstanceID() + "\" of the \"" + template.getSourceGroup() + "\" service item.");
                }
            }            
            else {
                // Unless both names are present, no call is made and only this debug line records
                // it.
                logger.debug("Kinetic Task v4+ is not setup for the \"" + template.getSourceGroup() + "\" service item");    
            }
        }
    }

    public CustomerSurvey getCustomerSurvey() {
        return customerSurvey;
    }

    public String getPageInstanceId() {
        return pageInstanceId;
    }
}

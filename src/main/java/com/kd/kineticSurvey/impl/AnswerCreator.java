/*
 * Writes a batch of survey answers to the KS_SRV_SurveyAnswer form on a worker thread, then saves
 * uploaded attachment files and runs the post-submit processor. The constructor takes the
 * processor's CustomerSurvey and a HelperContext from getCopy(), and may move that context onto a
 * private RPC queue. run() re-attaches the caller's profiling recording and calls submitAnswers().
 * submitAnswers() updates entries that already carry an entry id, creates the rest, and gathers
 * failures into one summary log. It then handles attachments, which are read from per-question
 * directories under the work directory. The post-submit step runs even if the answer or attachment
 * steps threw.
 */
package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;
import com.norlelio.ksr.web.ServletHelper;
import com.norlelio.ksr.web.servlets.UploadFile;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public class AnswerCreator implements Runnable {

    private static final Logger logger = Logger.getLogger(
        AnswerCreator.class);

    private CustomerSurvey customerSurvey;
    private String sessionId;
    private String recordingId;
    private HelperContext helperContext;
    /**
     * Only the values of this map are iterated; its keys are never read here.
     */
    private Map<String, SimpleEntry> answersList;
    /**
     * Prefix added to the log lines written by this class.
     */
    private String loggerID = "ANS-THREAD: ";
    private PostSubmitProcessor submitProcessor;

    /**
     * Exceptions thrown while choosing or setting up the context are logged and swallowed, so
     * construction always succeeds, but helperContext can be left unset.
     */
    public AnswerCreator(
        PostSubmitProcessor processor, 
        Map<String, SimpleEntry> answers,
        String sessionId,
        String recordingId)
    {
        this.submitProcessor = processor;
        this.customerSurvey = processor.getCustomerSurvey();
        this.answersList = answers;
        this.sessionId = sessionId;
        this.recordingId = recordingId;

        try {
            // In CHANGEABLE submitter mode the shared default context is used; otherwise the
            // context of the survey's own RemedyHandler is used.
            if (RemedyHandler.SUBMITTER_MODE.equals("CHANGEABLE")) 
            {
                this.helperContext = RemedyHandler.getDefaultHelperContext().getCopy();
            } else {
                helperContext = customerSurvey.getRemedyHandler().getHelperContext().getCopy();
            }

            // A private queue is requested only when ANSWER_THREAD_RPC is positive and differs
            // from DEFAULT_RPC. For example, with ANSWER_THREAD_RPC 5 and DEFAULT_RPC 0 it
            // switches, while 0 or a value equal to DEFAULT_RPC leaves the context unchanged.
            if (RemedyHandler.ANSWER_THREAD_RPC != RemedyHandler.DEFAULT_RPC &&
                RemedyHandler.ANSWER_THREAD_RPC > 0) {
                
                // A failure to switch queues only logs a warning; construction then continues with
                // the context as it was.
                try {
                    helperContext.getContext().usePrivateRpcQueue(RemedyHandler.ANSWER_THREAD_RPC);
                    if(logger.isDebugEnabled()){
                        logger.debug("Creating answers with private RPC port " + RemedyHandler.ANSWER_THREAD_RPC);
                    }
                } catch(Exception e) {
                    logger.warn("Failed trying to set the answer creator thread to private RPC port " + 
                        RemedyHandler.ANSWER_THREAD_RPC,e);   
                }
            }

        } catch (Exception e) {
            logger.error("AnswerCreator#initialize failure", e);
        }

    }

    @Override
    public void run() {
        // The finally block clears the active recording even if submission throws, so the thread
        // is not left with this recording attached.
        try {
            if (recordingId != null) {
                Recording recording = Profiler.getRecording(recordingId);
                // The recording is attached only when it still exists and is active; otherwise
                // profiling calls go to whatever Profiler does with no active recording.
                if (recording != null && recording.isActive()) {
                    Profiler.setActiveRecording(Profiler.getRecording(recordingId));
                }
            }
            Call call = Profiler.start("Answer Submission");
            call.setAttribute("Template Name", customerSurvey.getSurveyTemplateName());
            call.setAttribute("Template Id", customerSurvey.getSurveyTemplateInstanceID());
            call.setAttribute("Page Id", customerSurvey.getPageInstanceID());
            submitAnswers();
            call.stop();
        } finally {
            Profiler.clearActiveRecording();
        }
    }

    /**
     * logAction holds the action of the most recent entry, so the outer catch reports create or
     * update according to the last entry reached.
     */
    private void submitAnswers() {
        Call call = Profiler.start("Submit Answers");
        String logAction = "create ";
        try {
            ArsHelper answerHelper = new ArsHelper(helperContext, "KS_SRV_SurveyAnswer");
            HashMap<String, SimpleEntry> answerCreationFailures = new HashMap<String, SimpleEntry>();
            for (SimpleEntry answerEntry : answersList.values()) {
                Call submitAnswerCall = Profiler.start("Submit Answer");
                // An entry with a non-empty entry id becomes an update. A fresh entry is built
                // that carries only fields 700002832, 700001832, 700003832 and, if present, 7, so
                // no other field of the original is written back.
                if (answerEntry.getEntryId() != null && answerEntry.getEntryId().length() > 0) {
                    logAction = "update ";
                    SimpleEntry updateEntry = new SimpleEntry();
                    updateEntry.setEntryItems(new Hashtable<>());
                    updateEntry.setEntryId(answerEntry.getEntryId());
                    updateEntry.setFormName(answerEntry.getFormName());
                    updateEntry.setEntryFieldValue("700002832", answerEntry.getEntryFieldValue("700002832"));
                    updateEntry.setEntryFieldValue("700001832", answerEntry.getEntryFieldValue("700001832"));
                    updateEntry.setEntryFieldValue("700003832", answerEntry.getEntryFieldValue("700003832"));
                    // Field 7 is copied only when the original has that key, so an update never
                    // sends a value for field 7 that the caller did not supply.
                    if (answerEntry.getEntryItems().containsKey("7")) {
                        updateEntry.setEntryFieldValue("7", answerEntry.getEntryFieldValue("7"));
                    }
                    // Replaces the loop variable, so the write and any failure log below use the
                    // reduced update entry.
                    answerEntry = updateEntry;
                } else {
                    logAction = "create ";
                    // New entries get the customer survey instance id in field 700001850, the
                    // field the error log reports as Submission.
                    answerEntry.setEntryFieldValue("700001850", customerSurvey.getCustomerSurveyInstanceID());
                }
                try {
                    answerHelper.doSetSimpleEntry(answerEntry, true);
                } catch (Exception are) {
                    answerCreationFailures.put(answerEntry.getEntryFieldValue("700001890"), answerEntry);
                    logger.error(loggerID + 
                        "Exception trying to " + logAction + "answer" +
                        "\n   Submission: " + answerEntry.getEntryFieldValue("700001850") +
                        "\n   QuestionId: " + answerEntry.getEntryFieldValue("700001890") +
                        "\n   Answer Value: " + answerEntry.getEntryFieldValue("700001832"),
                        are);
                }
                submitAnswerCall.stop();
            }

            if (!answerCreationFailures.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("\n-------------------------------------------------- ");
                sb.append("\nFailed to write ").append(answerCreationFailures.size());
                sb.append(" answers for Submission: ").append(customerSurvey.getCustomerSurveyInstanceID());
                for (Map.Entry<String, SimpleEntry> failedAnswer : answerCreationFailures.entrySet()) {
                    // The summary shows field 700003832 when it is non-null, and otherwise falls
                    // back to field 700002832.
                    String answerToLog = failedAnswer.getValue().getEntryFieldValue("700003832") == null
                        ? failedAnswer.getValue().getEntryFieldValue("700002832")
                        : failedAnswer.getValue().getEntryFieldValue("700003832");
                    sb.append("\n Question Id: ").append(failedAnswer.getKey());
                    sb.append(", Answer: ").append(answerToLog);
                }
                sb.append("\n-------------------------------------------------- ");
                sb.append("\n");
                logger.error(sb.toString());
            }

            // Attachments are handled only when the answer loop finished without an exception
            // escaping it. An exception from attachments goes to the outer catch and is logged
            // with the last logAction.
            submitAttachments();
        } catch (Exception e) {
            logger.error(loggerID + "Exception trying to " + logAction + "answers", e);
        }
        // Placed after the try, so the post-submit process runs whether or not the answer or
        // attachment steps failed.
        runPostAnswerSubmitProcess();
        call.stop();
    }

    /**
     * Expects the layout work directory / stripped id / question instance id / files. Only the
     * first file of each question directory is saved. A directory is deleted only after its
     * attachment entry is created, so directories that are empty or whose answer can't be found
     * stay on disk.
     */
    private void submitAttachments()
        throws Exception
    {
        Call call = Profiler.start("Submit Attachments");
        // Ids go through ServletHelper.stripCharacters before they are used as directory names.
        String csrv = ServletHelper.stripCharacters(customerSurvey.getCustomerSessionInstanceID());
        File uploadedFiles = new File(
            SurveyUtilities.getWorkDirectory() + File.separatorChar + csrv);

        // If no files are found in the CSRV directory, look in the
        // session's directory.
        if (!uploadedFiles.exists()) {
            // Fallback to a directory named after the stripped HTTP session id, used when no
            // directory exists for the customer session id.
            String sessionDir = ServletHelper.stripCharacters(sessionId);
            uploadedFiles = new File(
                SurveyUtilities.getWorkDirectory() + File.separatorChar + sessionDir);
        }

        if (uploadedFiles.exists()) {
            if(logger.isDebugEnabled()){
                logger.debug(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: has uploaded attachments.");
            }

            File[] loadedFiles = uploadedFiles.listFiles();
            for (int i = 0; i < loadedFiles.length; i++) {
                Call submitAttachementCall = Profiler.start("Submit Attachment");

                File qstnDir = loadedFiles[i];
                // Each subdirectory name is taken as the question instance id used in the lookups
                // below.
                String questionInstanceID = qstnDir.getName();
                File[] attachments = qstnDir.listFiles();
                
                // listFiles returns null for a non-directory, and that case is logged the same way
                // as an empty directory.
                if(attachments == null || attachments.length == 0){
                    logger.info(loggerID + "{" + customerSurvey.getSurveyTemplateName() 
                        + "}: no attachment files found to save for question.  Path: " + qstnDir.getAbsolutePath());
                } else {
                	// Request id gives the survey instance id, which with the question id gives
                	// the answer instance id and the stored answer value. That value is used as
                	// the attachment's file name. These lookups repeat for every question
                	// directory.
                	String requestID = customerSurvey.getCustomerSurveyRequestID();
				    String surveyInstanceID = customerSurvey.getRemedyHandler().getSurveyInstanceID(requestID);
				    String answerInstanceID = customerSurvey.getRemedyHandler().getAnswerInstanceID(surveyInstanceID, questionInstanceID);
				    String fileName = customerSurvey.getRemedyHandler().getAnswerValue(surveyInstanceID,questionInstanceID);
                    // With no answer instance id the file is not saved and its directory is kept.
                    if(answerInstanceID != null){
	                    customerSurvey.getRemedyHandler().createAttachmentEntry(
	                        surveyInstanceID,
	                        questionInstanceID, 
	                        answerInstanceID,
	                        attachments[0].getAbsolutePath(), fileName);

	                    if (logger.isDebugEnabled()){
	                        logger.debug(loggerID + "{" + customerSurvey.getSurveyTemplateName() 
		                        + "}: saved uploaded file [" + fileName + "].");
	                    }
	                    UploadFile.deleteDirectory(loadedFiles[i]);
	                } else {
	                	logger.info(loggerID 
                            + "{" 
                            + customerSurvey.getSurveyTemplateName() 
                            + "}: unable to read the Answer for SurveyID = " + surveyInstanceID + " questionID=" + loadedFiles[i].getName());	                	
	                }
                }
                submitAttachementCall.stop();
            }
        }
        call.stop();
    }


    /**
     * Exceptions from the post-submit processor are only logged at debug level, so with debug off
     * they are not logged at all.
     */
    private void runPostAnswerSubmitProcess(){
        Call call = Profiler.start("Post Submit Process");
        try {
            submitProcessor.runPostAnswerSubmitProcess();

        } catch (Exception e) {
            if(logger.isDebugEnabled()){
                logger.debug(loggerID +
                        "Exception trying to run the post submit process:" + e);
            }
        }
        call.stop();

    }

}

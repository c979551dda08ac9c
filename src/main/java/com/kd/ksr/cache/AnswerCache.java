package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * When a form submission takes place, the submitted answers are placed into
 * the AnswerCache for future retrieval.  The question is why are the answers
 * cached and not dealt with?
 * After a page submit is performed, subsequent questions can have default
 * values which reference cross page answers.  Doing a query for all previously
 * submitted answers is more overhead than is desired for default values.
 * Caching supports setting the question default value without incurring the
 * following query for several submission answer entries:
 * 
 * SELECT
 * FROM KS_SRV_PageQuestionAnswers_join a
 * WHERE a_700000850 = ?
 * AND a_700001850 = ?
 * ORDER BY
 *        a_179 ASC
 * 
 */
public class AnswerCache {
    //==============================================================================================
    // PRIVATE CLASS MEMBERS
    //==============================================================================================
    private static final Logger logger = 
        Logger.getLogger(AnswerCache.class);
    /**
     * Keyed by submission id alone, so the template instance id only matters when a new entry is
     * created.
     */
    private static ConcurrentHashMap<String,SubmissionAnswers> submissionAnswersMap = 
        new ConcurrentHashMap<String,SubmissionAnswers>();
    
    
    //==============================================================================================
    // PRIVATE CONSTRUCTORS
    //==============================================================================================
    private AnswerCache() {
    }
    
    
    //==============================================================================================
    // PUBLIC CLASS METHODS
    //==============================================================================================
    /**
     * Return the number of cached pages of answers.
     * @return Integer with total cached answer pages
     */
    public static int getCount() {
        // Counts cached pages, not submissions; for example two submissions holding three and one
        // pages give 4.
        int count = 0;
        for (SubmissionAnswers submission : AnswerCache.submissionAnswersMap.values()) {
            count += submission.getPageMap().size();
        }
        return count;
    }
    
    
    /**
     * Method to clear the Answer Cache.
     */
    public static void clear() {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Clearing AnswerCache...");
        }
        AnswerCache.submissionAnswersMap.clear();
    }
    
    
    /**
     * Method to retrieve a SubmissionAnswers object given the provided submission id.
     * This method will create a new SubmissionAnswers object if one is not found.
     * @param submissionId the submission id to lookup
     * @return the SubmissionAnswers object from the cache for the provided submissionId
     */
    private static SubmissionAnswers getMappedSubmissionAnswers(String templateInstanceId, String submissionId) {
        SubmissionAnswers submissionAnswers = submissionAnswersMap.get(submissionId);
        // putIfAbsent settles the race when two threads miss at once: the loser drops its new
        // object and uses the one already stored, so every caller locks the same instance.
        if (submissionAnswers == null) {
            submissionAnswers = new SubmissionAnswers(templateInstanceId, submissionId);
            // If a SubmissionAnswers object is created, place in the map
            SubmissionAnswers existingSubmission = 
                submissionAnswersMap.putIfAbsent(submissionId, submissionAnswers);
            if (existingSubmission != null) {
                submissionAnswers = existingSubmission;
            }
        }
        return submissionAnswers;
    }
        
    
    /**
     * Method to add a list of Answer objects to the AnswerCache for the provided
     * submissionId.
     * @param submissionId of the submission whose questions are being added
     * @param answers List of Answer objects to add to the AnswerCache
     */
    public static void addPageQuestions(String templateInstanceId, String submissionId, 
        String pageInstanceId, List<Answer> answers) {
        addPageQuestions(templateInstanceId, 
            submissionId, 
            pageInstanceId, 
            answers.toArray(new Answer[answers.size()]));
    }
    
    /**
     * Method to add an array of Answer objects to the AnswerCache for the provided
     * submissionId.
     * @param submissionId of the submission whose questions are being added
     * @param answers Answer[] to add to the AnswerCache
     */
    public static void addPageQuestions(String templateInstanceId, String submissionId, 
        String pageInstanceId, Answer[] answers) {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Adding questions for page " + pageInstanceId + 
                " to the AnswerCache...");
        }
        SubmissionAnswers submissionAnswers = 
            getMappedSubmissionAnswers(templateInstanceId, submissionId);
        synchronized (submissionAnswers) {
            submissionAnswers.setPageAnswers(pageInstanceId, answers);
            // Puts the entry back if removePageQuestions removed it between the lookup and taking
            // the lock, so the added answers are not lost from the map.
            if (!submissionAnswersMap.containsKey(submissionId)) {
                submissionAnswersMap.put(submissionId, submissionAnswers);
            }
        }
    }
    
    
    /**
     * Method to remove page questions for a given page and submission ID.
     * @param submissionId of the submission containing the page
     * @param pageInstanceId String instance id of the page to remove
     */
    public static void removePageQuestions(String templateInstanceId, String submissionId, 
        String pageInstanceId) {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Removing questions for page " + pageInstanceId + 
                " from AnswerCache...");
        }
        // Creates and maps an empty entry when none exists; it is removed again below once it
        // holds no answers.
        SubmissionAnswers submissionAnswers = 
            getMappedSubmissionAnswers(templateInstanceId, submissionId);
        synchronized (submissionAnswers) {
            submissionAnswers.removePageAnswers(pageInstanceId);
            // If there are no more answers, remove the Submission from the Map
            if (submissionAnswers.getAnswers().length == 0) {
                submissionAnswersMap.remove(submissionId);
            }
        }
    }

    
    /**
     * Method to retrieve a List of ALL SubmissionAnswers objects.
     * @return A List of all SubmissionAnswers in the cache
     */
    public static List<SubmissionAnswers> getSubmissionAnswers() {
        return new ArrayList<SubmissionAnswers>(AnswerCache.submissionAnswersMap.values());
    }

    
    /**
     * Method to retrieve a SubmissionPageAnswers object for the specified submission id and
     * page instance id.
     * @param submissionId the id of the submission to which the answers belong
     * @param pageId the page instance id for the specific page to retrieve
     * @return all existing answers for the specified submission id and page instance id
     * @throws Exception if the retrieval fails
     */
    public static SubmissionPageAnswers getSubmissionPageAnswers(String templateInstanceId, 
        String submissionId, String pageId) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getSubmissionPageAnswers: submissionId: " + submissionId + 
                "  - pageId: " + pageId + "...");
        }
        Call call = Profiler.start("Get Submission Page Answers");

        SubmissionPageAnswers result = null;
        // A null submission id returns null without starting a lookup, while the profiler call is
        // still stopped.
        if (submissionId != null) {
            result = new SubmissionPageAnswers(templateInstanceId, submissionId, pageId);

            // get answers for the loaded page
            Answer[] cachedAnswers = new Answer[0];

            // get the page's answers from the cache first
            Call cacheCall = new Call("Cache Read");
            cacheCall.setAttribute("Schema", "KS_SRV_PageQuestionAnswers_join");
            SubmissionAnswers cachedSubmissionAnswers = submissionAnswersMap.get(submissionId);
            if (cachedSubmissionAnswers != null) {
                synchronized (cachedSubmissionAnswers) {
                    SubmissionPageAnswers page = cachedSubmissionAnswers.getPage(pageId);
                    if (page != null) {
                        cachedAnswers = page.getAnswers();
                    }
                }
            }
            cacheCall.stop();
            if (logger.isTraceEnabled()) {
                logger.trace("AnswerCache#getSubmissionPageAnswers: retrieved " + 
                    cachedAnswers.length + " cached answers for submission " + submissionId + 
                    " - page " + pageId);
            }
            
            // then get all the saved answers
            Answer[] submittedAnswers = retrieveAnswersByPageId(templateInstanceId, submissionId, 
                pageId);
            if (logger.isTraceEnabled()) {
                logger.trace("AnswerCache#getSubmissionPageAnswers: retrieved " + 
                    submittedAnswers.length + " submitted answers for submission " + submissionId +
                    " - page " + pageId);
            }
            // Saved answers are set first and cached ones added after, so a cached answer for the
            // same question can take the place of the saved one, depending on addAnswers.
            result.setAnswers(submittedAnswers);

            if (cachedAnswers.length > 0) {
                result.addAnswers(cachedAnswers);
            }
        }
        
        call.stop();
        return result;
    }

    
    /**
     * Method to retrieve all Answer objects for a give submissionId
     * @param submissionId the submissionId whose answers should be retrieved
     * @return List of all Answer objects for the provided submission Id
     * @throws Exception if the retrieval fails
     */
    public static List<Answer> getAnswers(String templateId, String submissionId) 
        throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getAnswers: submissionId: " + submissionId + "...");
        }
        SubmissionAnswers submissionAnswers = getSubmissionAnswers(templateId, submissionId);
        Answer[] answerArray = submissionAnswers.getAnswers();
        // Arrays.asList gives a fixed size list, so callers cannot add or remove answers from it.
        List<Answer> answers = Arrays.asList(answerArray);
        return answers;
    }

    
    /**
     * Method to retrieve all SubmissionAnswers for the specified submissionId. The object
     * returned will contain all of the submitted (saved in Remedy) and cached (in memory) 
     * Answer objects for the requested submissionId.
     * @param submissionId the submissionId whose answers should be retrieved
     * @return SubmissionAnswers containing all Answer objects for that submission
     * @throws Exception if the retrieval fails
     */
    public static SubmissionAnswers getSubmissionAnswers(String templateInstanceId, 
        String submissionId) throws Exception {
        Call call = Profiler.start("Get Submission Answers");
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getSubmissionAnswers: submissionId: " + submissionId + 
                "...");
        }
        // A new object is built on every call, so the cached SubmissionAnswers itself is never
        // handed out or changed here.
        SubmissionAnswers result = new SubmissionAnswers(templateInstanceId, submissionId);

        // cached answers for the submission
        Answer[] cachedAnswers = new Answer[0];

        // get all the submission's answers from the cache first
        Call cacheCall = new Call("Cache Read");
        cacheCall.setAttribute("Schema", "KS_SRV_PageQuestionAnswers_join");
        SubmissionAnswers cachedSubmissionAnswers = null;
        if (submissionId!= null ) {
            cachedSubmissionAnswers = submissionAnswersMap.get(submissionId);
        }
        if (cachedSubmissionAnswers != null) {
            synchronized (cachedSubmissionAnswers) {
                cachedAnswers = cachedSubmissionAnswers.getAnswers();
            }
        }
        cacheCall.stop();
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getSubmissionAnswers: retrieved " + 
                cachedAnswers.length + " cached answers for submission " + submissionId);
        }
        
        // then get all the saved answers
        Answer[] submittedAnswers = retrieveAnswersBySubmissionId(templateInstanceId, 
            submissionId);
        result.setAnswers(submittedAnswers);
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache#getSubmissionAnswers: retrieved " + 
                submittedAnswers.length + " submitted answers for submission " + submissionId);
        }
            
        if (cachedAnswers.length > 0) {
            result.addAnswers(cachedAnswers);
        }
        call.stop();
        
        return result;
    }

    
    /**
     * Method to retrieve all submitted Answer objects (saved in Remedy) for the requested
     * submissionId in an arbitrary order.
     * @param submissionId the Submission for which to retrieve answers
     * @return Answer[] of submitted Answer objects for the given submissionId
     * @throws Exception if the retrieval fails
     */
    private static Answer[] retrieveAnswersBySubmissionId(String templateInstanceId, 
        String submissionId) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Retrieving submission " + submissionId + "...");
        }
        Answer[] result = null;
        
        // A null submission id gives no saved answers rather than a query with an empty id.
        if (submissionId == null) {
            result = new Answer[0];
            return result;
        }

        try {
            // The template instance id and submission id match the columns of the SQL shown in the
            // class comment; values are escaped so an embedded quote can't end the string literal.
            String qualification = "'" + Answer.FIELDID_TEMPLATE_INSTANCE_ID + "'=\"" + escapeQualificationValue(templateInstanceId) + "\"" +
                " AND '" + Answer.FIELDID_SUBMISSION_INSTANCE_ID + "'=\"" + escapeQualificationValue(submissionId) + "\"";
            result = retrieveAnswers(qualification);
        } catch (Exception e) {
            throw e;
        }
        
        return result;
    }

    
    /**
     * Method to retrieve the submitted Answer objects for the requested submission and page.
     * @param submissionId the Submission for which to retrieve answers
     * @param pageInstanceId the instance id of the page whose answers are retrieved
     * @return Answer[] of submitted Answer objects for the given submission and page
     * @throws Exception if the retrieval fails
     */
    private static Answer[] retrieveAnswersByPageId(String templateInstanceId, 
        String submissionId, String pageInstanceId) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("AnswerCache: Retrieving submission " + submissionId + 
                " by page " + pageInstanceId);
        }
        Answer[] result = null;
        
        try {
            String qualification = "'" + Answer.FIELDID_TEMPLATE_INSTANCE_ID + "' = \"" + escapeQualificationValue(templateInstanceId) + "\"" +
                "  AND '" + Answer.FIELDID_SUBMISSION_INSTANCE_ID + "' = \"" + escapeQualificationValue(submissionId) + "\"" + 
                "  AND '" + Answer.FIELDID_PAGE_INSTANCE_ID + "' = \"" + escapeQualificationValue(pageInstanceId) + "\"";
            result = retrieveAnswers(qualification);
        } catch (Exception e) {
            throw e;
        }
        
        return result;
    }

    
    /**
     * Retrieves the answers matching the qualification, filling in the full text of any
     * unlimited answers.
     * @param qualification the qualification used to query the answer entries
     * @return Answer[] of the matching Answer objects
     * @throws Exception if the retrieval fails
     */
    private static Answer[] retrieveAnswers(String qualification) throws Exception {
        Map<String,Answer> answerMap = new HashMap<String,Answer>();
        

        Call call = Profiler.start("Retrieve Answers");
        ArsPrecisionHelper helper = new ArsPrecisionHelper(
            RemedyHandler.getDefaultHelperContext());
        SimpleEntry[] answerEntries = helper.getSimpleEntryList("KS_SRV_PageQuestionAnswers_join", 
            qualification, Answer.FIELD_IDS);
        if (logger.isDebugEnabled()) {
            logger.debug("Retrieved " + answerEntries.length + " " + "KS_SRV_PageQuestionAnswers_join" + 
                " entries using: " + qualification);
        }

        for (SimpleEntry answerEntry : answerEntries) {
            // Keyed by the question instance id, so duplicate rows collapse to the last one read and
            // the returned order is arbitrary.
            answerMap.put(answerEntry.getEntryFieldValue(Answer.FIELDID_QUESTION_INSTANCE_ID), 
                new Answer(answerEntry));
        }
        
        SimpleEntry[] unlimitedAnswerEntries = new SimpleEntry[0];
        // Retrieve the unlimited answers of the submission once the first row with an
        // Unlimited Answer Id is found
        for(SimpleEntry answerEntry : answerEntries) {
            String unlimitedAnswerId = answerEntry.
                getEntryFieldValue(Answer.FIELDID_ANSWER_UNLIMITED_ID);
            if(StringUtils.isNotBlank(unlimitedAnswerId)) {
                Call retrieveUnlimitedAnswersCall = Profiler.start("Retrieve Unlimited Answers");
                String unlimitedQualification = "'" + Answer.FIELDID_SUBMISSION_INSTANCE_ID + "'=\"" + 
                    escapeQualificationValue(answerEntry.getEntryFieldValue(Answer.FIELDID_SUBMISSION_INSTANCE_ID)) + "\"";
                unlimitedAnswerEntries = helper.getSimpleEntryList("KS_SRV_SurveyAnswerUnlimited", 
                    unlimitedQualification, Answer.FIELD_IDS_UNLIMITED);
                if (logger.isDebugEnabled()) {
                    logger.debug("Retrieved " + unlimitedAnswerEntries.length + " " + 
                        "KS_SRV_SurveyAnswerUnlimited" + " entries using: " + 
                        unlimitedQualification);
                }
                retrieveUnlimitedAnswersCall.stop();
                break;
            }
        }
        
        for(SimpleEntry unlimitedAnswer : unlimitedAnswerEntries) {
            // Unlimited answers whose question instance id matches no retrieved answer are ignored.
            if(answerMap.containsKey(unlimitedAnswer.
                getEntryFieldValue(Answer.FIELDID_UNLIMITED_QUESTION_INSTANCE_ID))) {
                Answer answer = answerMap.get(unlimitedAnswer.
                    getEntryFieldValue(Answer.FIELDID_UNLIMITED_QUESTION_INSTANCE_ID));
                answer.setFullAnswer(unlimitedAnswer.
                    getEntryFieldValue(Answer.FIELDID_UNLIMITED_ANSWER));
            }
        }
        
        call.stop();
        return answerMap.values().toArray(new Answer[0]);
    }

    
    /**
     * Escapes a value for use inside a double quoted string literal of a qualification by
     * doubling any embedded double quotes.
     * @param value the value to escape
     * @return the escaped value
     */
    private static String escapeQualificationValue(String value) {
        // For example a"b becomes a""b; null stays null and appears as the text "null" in the
        // built qualification.
        return value == null ? null : value.replace("\"", "\"\"");
    }
}

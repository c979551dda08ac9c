/*
 * Starts an ArServer and imports the question, answer and page-join form definitions from the
 * installer directory. Its HelperContext becomes RemedyHandler's default, so AnswerCache reads
 * saved answers from that server. Three questions are seeded, Q1 and Q2 on page P1 and Q3 on P2,
 * with saved answers for Q1 and Q3 only. The first test caches answers for P1 and checks that the
 * page and submission views prefer them over saved ones until the page is removed; the second
 * drives SubmissionAnswers directly. RemedyHandler's static and thread-local contexts are read by
 * reflection before the class and written back after it.
 */
package com.kd.ksr.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.ar.ArServer;

/**
 * Answers cached by AnswerCache per page and merged with the saved answers read from the stand-in
 * AR server (KS_SRV_PageQuestionAnswers_join): a cached answer takes the place of the saved answer
 * to the same question.
 */
public class AnswerCachePageTest {
    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    private static final String DEFINITIONS = "src/main/webapp/WEB-INF/app/installer/definitions/";
    /**
     * Every seeded record and cached answer uses these two ids, which is how the cache and the
     * saved answers meet.
     */
    private static final String TEMPLATE = "TEMPLATE-1";
    private static final String SUBMISSION = "SUBMISSION-1";

    private static ArServer server;
    private static HelperContext context;
    /** The application's default context before this test, put back afterwards. */
    private static Object previousDefaultContext;
    /**
     * The thread-local value, captured together with the static field so both can be put back.
     */
    private static Object previousThreadContext;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ArServer.start(0, "Demo", "demo");
        // The context connects on the port the server reports, not on the 0 passed to start.
        context = new HelperContext("Demo", "demo", "localhost", server.getPort(), 0);
        for (String def : new String[] {"Regular/Forms/KS_SRV_SurveyQuestion.def", "Regular/Forms/KS_SRV_SurveyAnswer.def",
                "Regular/Forms/KS_SRV_SurveyAnswerUnlimited.def", "Join/Forms/KS_SRV_PageQuestionAnswers_join.def"}) {
            // The forms must exist before question and savedAnswer write entries to them.
            context.getContext().importDefFromFile(new File(DEFINITIONS + def).getAbsolutePath(), 33);
        }
        // Both values are read before setDefaultHelperContext overwrites them.
        previousDefaultContext = defaultContextField().get(null);
        previousThreadContext = threadContext().get();
        RemedyHandler.setDefaultHelperContext(context);

        question("Q1", "P1", "1");
        question("Q2", "P1", "2");
        question("Q3", "P2", "3");
        savedAnswer("Q1", "saved one");
        savedAnswer("Q3", "saved three");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Writes the captured values straight back through reflection, a null value included.
        defaultContextField().set(null, previousDefaultContext);
        threadContext().set(previousThreadContext);
        server.stop();
    }

    private static Field defaultContextField() throws Exception {
        // The field is private and static, so it is made accessible and read with a null target.
        Field field = RemedyHandler.class.getDeclaredField("defaultHelperContext");
        field.setAccessible(true);
        return field;
    }

    @SuppressWarnings("unchecked")
    private static ThreadLocal<Object> threadContext() throws Exception {
        Field field = RemedyHandler.class.getDeclaredField("defaultHelperContextThreadLocal");
        field.setAccessible(true);
        return (ThreadLocal<Object>)field.get(null);
    }

    /**
     * Writes a question under TEMPLATE: 179 holds its id, 700002303 its page and 700001123 its
     * field map number.
     */
    private static void question(String id, String page, String fieldMapNumber) throws Exception {
        SimpleEntry entry = new SimpleEntry();
        entry.setFormName("KS_SRV_SurveyQuestion");
        entry.setEntryFieldValue("179", id);
        entry.setEntryFieldValue("700000850", TEMPLATE);
        entry.setEntryFieldValue("700002303", page);
        entry.setEntryFieldValue("700001123", fieldMapNumber);
        entry.setEntryFieldValue("700001833", "Question " + id);
        entry.setEntryFieldValue("700000002", "Text");
        new ArsHelper(context, "KS_SRV_SurveyQuestion").doSetSimpleEntry(entry, true);
    }

    /**
     * Writes a saved answer that ties the value to the question and to SUBMISSION.
     */
    private static void savedAnswer(String questionId, String value) throws Exception {
        SimpleEntry entry = new SimpleEntry();
        entry.setFormName("KS_SRV_SurveyAnswer");
        entry.setEntryFieldValue("700001890", questionId);
        entry.setEntryFieldValue("700001850", SUBMISSION);
        entry.setEntryFieldValue("700002832", value);
        new ArsHelper(context, "KS_SRV_SurveyAnswer").doSetSimpleEntry(entry, true);
    }

    /**
     * Builds an answer in memory only; nothing is written to the server.
     */
    private static Answer cachedAnswer(String questionId, String page, String fieldMapNumber, String value) {
        Answer answer = new Answer();
        answer.setQuestionInstanceId(questionId);
        answer.setPageInstanceId(page);
        answer.setTemplateInstanceId(TEMPLATE);
        answer.setSubmissionInstanceId(SUBMISSION);
        answer.setFieldMapNumber(fieldMapNumber);
        answer.setFullAnswer(value);
        return answer;
    }

    /**
     * Keys the answers by question id; a repeated question keeps only its last answer.
     */
    private static Map<String,String> values(Answer[] answers) {
        Map<String,String> result = new HashMap<String,String>();
        for (Answer answer : answers) {
            result.put(answer.getQuestionInstanceId(), answer.getFullAnswer());
        }
        return result;
    }

    @Test
    public void cachedAnswersReplaceSavedOnesPerPage() throws Exception {
        // The counts are checked relative to the count before, so cache entries left by other
        // tests do not matter.
        int countBefore = AnswerCache.getCount();
        // One call caches one page, so the count grows by one whatever the number of answers.
        AnswerCache.addPageQuestions(TEMPLATE, SUBMISSION, "P1", new Answer[] {
            cachedAnswer("Q1", "P1", "1", "cached one"), cachedAnswer("Q2", "P1", "2", "cached two")});
        try {
            assertEquals(countBefore + 1, AnswerCache.getCount());

            SubmissionPageAnswers page1 = AnswerCache.getSubmissionPageAnswers(TEMPLATE, SUBMISSION, "P1");
            Map<String,String> page1Values = values(page1.getAnswers());
            // Q1 has a saved answer as well, yet the page still holds two answers: "cached one"
            // took its place instead of being added.
            assertEquals(2, page1Values.size());
            assertEquals("cached one", page1Values.get("Q1"));
            assertEquals("cached two", page1Values.get("Q2"));

            // P2 has no cached page, so Q3 comes from the saved answers.
            SubmissionPageAnswers page2 = AnswerCache.getSubmissionPageAnswers(TEMPLATE, SUBMISSION, "P2");
            assertEquals("saved three", values(page2.getAnswers()).get("Q3"));

            SubmissionAnswers all = AnswerCache.getSubmissionAnswers(TEMPLATE, SUBMISSION);
            // Three answers: Q1 and Q2 from the cache, Q3 saved; Q2 never had a saved answer.
            assertEquals(3, all.getAnswers().length);
            assertEquals("cached one", all.getAnswer("Q1").getFullAnswer());
            assertEquals("saved three", all.getAnswer("Q3").getFullAnswer());
            assertNotNull(all.getPage("P1"));
            assertNotNull(all.getPage("P2"));
            // No question is on P3, so the submission holds no page for it.
            assertNull(all.getPage("P3"));
            // Branching reads the answers as entries keyed by question, with field map number and value.
            SimpleEntry q2 = all.getSimpleEntryAnswerMap().get("Q2");
            // The entry uses the field ids that question and savedAnswer write: 700001123 for the
            // field map number and 700002832 for the value.
            assertEquals("2", q2.getEntryFieldValue("700001123"));
            assertEquals("cached two", q2.getEntryFieldValue("700002832"));
        } finally {
            // In finally, so a failed assertion still leaves no cached P1 for later tests.
            AnswerCache.removePageQuestions(TEMPLATE, SUBMISSION, "P1");
        }
        assertEquals(countBefore, AnswerCache.getCount());
        // With the page removed, Q1 falls back to its saved answer.
        assertEquals("saved one", values(AnswerCache.getSubmissionPageAnswers(TEMPLATE, SUBMISSION, "P1").getAnswers()).get("Q1"));
    }

    @Test
    public void settingAPageReplacesItsAnswers() {
        // Built directly, with no server read involved.
        SubmissionAnswers answers = new SubmissionAnswers(TEMPLATE, SUBMISSION);
        answers.setPageAnswers("P1", new Answer[] {cachedAnswer("Q1", "P1", "1", "a"), cachedAnswer("Q2", "P1", "2", "b")});
        // A second set for P1 replaces the page instead of merging, so Q2 from the first call is
        // gone.
        answers.setPageAnswers("P1", new Answer[] {cachedAnswer("Q1", "P1", "1", "c")});
        assertEquals(1, answers.getPageMap().size());
        assertEquals(1, answers.getAnswers().length);
        assertEquals("c", answers.getAnswer("Q1").getFullAnswer());
        // Removing the only page leaves no answers.
        answers.removePageAnswers("P1");
        assertEquals(0, answers.getAnswers().length);
    }
}

package com.kd.ksr.cache.beans;

import com.kd.ksr.beans.Answer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The answers of one page of a submission, one per question (keyed by question instance id).
 * Not synchronized: AnswerCache synchronizes on the owning SubmissionAnswers.
 */
public class SubmissionPageAnswers {
    /**
     * One answer per question. Replacing an answer keeps its original position, since
     * LinkedHashMap order follows first insertion.
     */
    private final Map<String,Answer> answerMap = new LinkedHashMap<String,Answer>();

    /**
     * The answers of the given page; the callers keep them by these ids.
     */
    public SubmissionPageAnswers(String templateInstanceId, String submissionId, String pageId) {
    }

    /**
     * Returns the page's answers, in the order they were first set (never null).
     */
    public Answer[] getAnswers() {
        return answerMap.values().toArray(new Answer[answerMap.size()]);
    }

    /**
     * Returns the answer to a question of this page, or null.
     */
    public Answer getAnswer(String questionInstanceId) {
        return answerMap.get(questionInstanceId);
    }

    /**
     * Replaces all of the page's answers with the given ones.
     */
    public void setAnswers(Answer[] answers) {
        answerMap.clear();
        addAnswers(answers);
    }

    /**
     * Adds answers to the page; an added answer replaces the one held for the same question (so
     * cached, not yet saved answers take the place of saved ones).
     */
    public void addAnswers(Answer[] answers) {
        // A null array leaves the page unchanged.
        if (answers != null) {
            for (Answer answer : answers) {
                answerMap.put(answer.getQuestionInstanceId(), answer);
            }
        }
    }

    /**
     * Removes the answer to a question, if the page holds one.
     */
    void removeAnswer(String questionInstanceId) {
        // Package-private, so only SubmissionAnswers uses it, to move a question between pages.
        answerMap.remove(questionInstanceId);
    }
}

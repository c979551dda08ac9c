package com.kd.ksr.cache.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Answer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answers of one submission, grouped by page (keyed by page instance id). AnswerCache keeps
 * one per submission for the answers of submitted pages not yet saved, and builds new ones that
 * merge those with the saved answers. Not synchronized: the callers synchronize on the instance.
 */
public class SubmissionAnswers {
    private final String templateInstanceId;
    private final String submissionId;
    /**
     * Insertion-ordered, so getAnswers and getSimpleEntryAnswerMap list pages in the order they
     * were first added.
     */
    private final Map<String,SubmissionPageAnswers> pageMap =
        new LinkedHashMap<String,SubmissionPageAnswers>();

    public SubmissionAnswers(String templateInstanceId, String submissionId) {
        this.templateInstanceId = templateInstanceId;
        this.submissionId = submissionId;
    }

    /**
     * Returns the pages held, by page instance id (the map itself).
     */
    public Map<String,SubmissionPageAnswers> getPageMap() {
        // This is the live map, and changes made through it change this object. Hold the instance
        // lock while using it.
        return pageMap;
    }

    /**
     * Returns the answers of a page, or null when none are held for it.
     */
    public SubmissionPageAnswers getPage(String pageId) {
        return pageMap.get(pageId);
    }

    /**
     * Replaces the answers of a page with the given ones.
     */
    public void setPageAnswers(String pageId, Answer[] answers) {
        // Builds a new page object, so answers held before for this page id are discarded, not
        // merged.
        SubmissionPageAnswers page = new SubmissionPageAnswers(templateInstanceId, submissionId, pageId);
        page.setAnswers(answers);
        pageMap.put(pageId, page);
    }

    /**
     * Drops the answers of a page.
     */
    public void removePageAnswers(String pageId) {
        pageMap.remove(pageId);
    }

    /**
     * Returns the answer to a question, from whichever page holds it, or null.
     */
    public Answer getAnswer(String questionInstanceId) {
        // If two pages held the same question, the earlier page would win. addAnswers keeps each
        // question on at most one page.
        for (SubmissionPageAnswers page : pageMap.values()) {
            Answer answer = page.getAnswer(questionInstanceId);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Returns the answers of all pages, page by page (never null).
     */
    public Answer[] getAnswers() {
        List<Answer> answers = new ArrayList<Answer>();
        for (SubmissionPageAnswers page : pageMap.values()) {
            for (Answer answer : page.getAnswers()) {
                answers.add(answer);
            }
        }
        return answers.toArray(new Answer[answers.size()]);
    }

    /**
     * Replaces all answers with the given ones, grouped by their page instance id.
     */
    public void setAnswers(Answer[] answers) {
        // Clearing first drops pages that the new answers do not mention.
        pageMap.clear();
        addAnswers(answers);
    }

    /**
     * Adds answers, each to the page of its page instance id. An added answer replaces the one
     * held for the same question, so cached (not yet saved) answers win over saved ones.
     */
    public void addAnswers(Answer[] answers) {
        // A null array adds nothing. Elements must not be null.
        if (answers == null) {
            return;
        }
        for (Answer answer : answers) {
            // Removes the question from every page first, so an answer whose page id changed does
            // not also stay on its old page.
            for (SubmissionPageAnswers page : pageMap.values()) {
                page.removeAnswer(answer.getQuestionInstanceId());
            }
            String pageId = answer.getPageInstanceId();
            SubmissionPageAnswers page = pageMap.get(pageId);
            if (page == null) {
                page = new SubmissionPageAnswers(templateInstanceId, submissionId, pageId);
                pageMap.put(pageId, page);
            }
            page.addAnswers(new Answer[] { answer });
        }
    }

    /**
     * Returns each answer as an answer entry (Answer.toSimpleEntry, which holds the field map
     * number and the full answer), keyed by question instance id.
     */
    public Map<String,SimpleEntry> getSimpleEntryAnswerMap() {
        Map<String,SimpleEntry> result = new LinkedHashMap<String,SimpleEntry>();
        for (Answer answer : getAnswers()) {
            // Keyed by question id. addAnswers keeps one answer per question, so no entry
            // overwrites another.
            result.put(answer.getQuestionInstanceId(), answer.toSimpleEntry());
        }
        return result;
    }
}

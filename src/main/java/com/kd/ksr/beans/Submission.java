package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.cache.AnswerCache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class represents a submission for the KS_SRV_CustomerSuvey_base form.
 */
public class Submission {
    private static Logger logger = Logger.getLogger(Submission.class);

    /**
     * This is the replacement pattern for tags.
     */
    public static final String TAG_REPLACEMENT_PATTERN = "<FLD>(.+?);([^;]+?);([^;]+?)</FLD>";

	
	/**
	 * This is the name of the submission form.
	 */
	public static final String FORM_NAME = "KS_SRV_CustomerSuvey_base";

	/**
	 * This is the field id for the submission instance id field.
	 */
	public static final String FIELDID_ID = "179";
	
	/**
	 * This is the field id for the template id field.
	 */
	public static final String FIELDID_TEMPLATE_ID = "700000800";
	
	/**
	 * This is the field id for the template name field.
	 */
	public static final String FIELDID_TEMPLATE_NAME = "700001000";
	
	/**
	 * This is the field id for the request id field.
	 */
	public static final String FIELDID_REQUEST_ID = "1";

	
	/**
	 * This is the submission entry.
	 */
	private SimpleEntry entry;
	
	/**
	 * This List holds all the submission answers.
	 */
	private List<Answer> answers;

	/**
	 * This Map holds all the submission answers indexed by ID.
	 */
	private Map<String, Answer> answerIdMap;	
	
	/**
	 * This Map holds all the submission answers indexed by name.
	 */
	private Map<String, Answer> answerNameMap;	
	
	/**
	 * Constructs a new submission bean with the specified submission entry.
	 * @param entry The submission entry.
	 */
	public Submission(SimpleEntry entry) {
		this.entry = entry;
	}

	    /**
     * Process the specified input and replace any placeholder tags that it
     * finds.  A placeholder tag would look like this:  <FLD>Answer 01;700455;ANSWER</FLD>.
     * The replacement pattern for this example would be <FLD>name;entryId;type</FLD>. where:
     * <ul>
     * <li>name = just a description, can be anything you would like to use</li>
     * <li>entryId = the Remedy entry id of the field within the Submission that you would
     * like to replace the tag with.</li>
     * <li>type = either BASE or ANSWER.  In the example above, this method will look for the
     * field within the answers of the submission (ANSWER type).  Otherwise, it will look for
     * the field directly within the base submission (BASE type).</li>
     * </ul>
     *
     * @param input The input String that may or may not contain place holder tags.
     * @param submission The submission whose values replace the tags; may be null.
     * @return The originating String with the tags replaced by the entry values
     * of the specified Submission.
     */
    public static String replaceTags(String input, Submission submission) {
        // Null input is treated as empty, so the method returns "" rather than throwing.
        if (input == null) {
            input = "";
        }

        StringBuilder builder = new StringBuilder();
        Pattern pattern = Pattern.compile(TAG_REPLACEMENT_PATTERN);
        Matcher matcher = pattern.matcher(input);

        int lastMatch = 0;
        while (matcher.find()) {
            // Appends the text between the previous tag and this one, so text outside the tags is
            // kept verbatim.
            String preMatchContent = input.substring(lastMatch, matcher.start());
            String fldName = matcher.group(1);
            String fldIdentifier = matcher.group(2);
            String fldType = matcher.group(3);

            builder.append(preMatchContent);

            if ("ANSWER".equals(fldType)) {
                if (submission == null) {
                    logger.trace("  Replacing the '" + fldName + "' (" + fldIdentifier + ") ANSWER field with blank (Submission does not exist).");
                } else {
                    // Answers are looked up by question instance id. The first such call loads
                    // every answer through AnswerCache.
                    Answer answer = submission.getAnswerById(fldIdentifier);
    
                    if (answer != null) {
                        logger.trace("  Replacing the '" + fldName + "' (" + fldIdentifier + ") ANSWER field with: " + answer.getFullAnswer());
                        // A null full answer is appended as the text "null".
                        builder.append(answer.getFullAnswer());
                    } else {
                        logger.trace("  Replacing the '" + fldName + "' (" + fldIdentifier + ") ANSWER field with the empty string (answer does not exist).");
                    }
                }
            } else if ("BASE".equals(fldType)) {
                if (submission == null) {
                    logger.trace("  Replacing the '" + fldName + "' (" + fldIdentifier + ") BASE field with blank (Submission does not exist).");
                } else {
                    String value = submission.getFieldValue(fldIdentifier);

                    if (value != null && !"".equals(value)) {
                        builder.append(value);
                    } else {
                        logger.trace("  Replacing the '" + fldName + "' (" + fldIdentifier + ") BASE field with blank (value is empty).");
                    }
                }
            } else {
                // An unknown type aborts the whole replacement; nothing partial is returned.
                throw new RuntimeException("The FLD type '" + fldType + "' was not recognized.  Please use 'BASE' or 'ANSWER'.");
            }

            lastMatch = matcher.end();
        }

        // Appends the text after the last tag, or the whole input when no tag matched.
        builder.append(input.substring(lastMatch));

        return builder.toString();
    }
    
	/**
	 * Returns the base form field value for the submission.
	 * @param fieldId The field id.
	 * @return the base form field value for the submission.
	 */
	public String getFieldValue(String fieldId) {
	    String result = null;
	    
	    // Unlike getId and the other getters, this method returns null when there is no entry.
	    if (this.entry != null) {
	        result = this.entry.getEntryFieldValue(fieldId);
	    }

	    return result;
	}
	
 
	/**
	 * Returns the instance id.
	 * @return the instance id.
	 */
	public String getId() {
		return this.entry.getEntryFieldValue(FIELDID_ID);
	}
	
	/**
	 * Returns the page template id.
	 * @return the page template id.
	 */
	public String getTemplateId() {
		return this.entry.getEntryFieldValue(FIELDID_TEMPLATE_ID);
	}
	
	/**
	 * Returns the page template name.
	 * @return the page template name.
	 */
	public String getTemplateName() { 
		return this.entry.getEntryFieldValue(FIELDID_TEMPLATE_NAME);
	}

	/**
	 * Returns the answer for the question with the specified id or null if there is no answer for the specified 
	 * id.
	 * @param id The id.
	 * @return the answer for the question with the specified id or null.
	 */
	public Answer getAnswerById(String id) {
		Answer answer = null;
		
		answer = (Answer)this.getAnswerIdMap().get(id);
		
		return answer;
	}
	
	/**
	 * Always throws, because getAnswerNameMap is unsupported.
	 */
	public Answer getAnswerByName(String name) {
		Answer answer = null;
		
		answer = (Answer)this.getAnswerNameMap().get(name);
		
		return answer;
	}
    
    /**
     * Returns the Map of answers indexed by their ID.
     * @return returns Answers index by ID.
     */
    public Map<String, Answer> getAnswerIdMap() {
    	// The map is built once from getAnswers and kept. Later changes to the answers list are
    	// not reflected, and duplicate question ids keep the last answer.
    	if (this.answerIdMap == null) {
    		this.answerIdMap = new LinkedHashMap<String,Answer>();
    		
    		List<Answer> answerList = getAnswers();
    		for(Answer answer : answerList) {
    			this.answerIdMap.put(answer.getQuestionInstanceId(),  answer);
    		}
    	}
    	return this.answerIdMap;
    }
    
    public Map<String, Answer> getAnswerNameMap() {
    	throw new UnsupportedOperationException("Not implemented.");
    }

    
    /**
	 * Returns a list of answers for the submission.
	 * @return returns a list of answers for the submission.
	 */
	public List<Answer> getAnswers() {
		if (this.answers == null) {
			try {
				// The answers are fetched once per submission and cached. A failure is rethrown
				// unchecked, and the next call retries it.
				this.answers = AnswerCache.getAnswers(getTemplateId(), getId());
			} catch (Exception ex) {
				throw new RuntimeException("Unable to retrieve the submission answers.", ex);
			}
		}
		
		return this.answers;
	}
	
    
}

package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * This class represents an answer entry for the KS_SRV_PageQuestionAnswers and
 * KS_SRV_SurveyAnswerUnlimited forms.
 *
 */
public class Answer implements Serializable {
	/**
	 * This is the name of the survey answer request form.
	 */
	public static final String FORM_NAME = "KS_SRV_PageQuestionAnswers_join";
	
	/**
	 * This is the field id for the survey answer request id field.
	 */
	public static final String FIELDID_ANSWER_REQUEST_ID = "70004108";
	
	/**
	 * This is the field id for the instance id field.
	 */
	public static final String FIELDID_INSTANCE_ID = "700003330";

	/**
	 * This is the field id for the data type field.
	 */
	public static final String FIELDID_DATA_TYPE = "700000002";

	/**
	 * This is the field id for the field map number field.
	 */
	public static final String FIELDID_FIELD_MAP_NUMBER = "700001123";
	
	/**
	 * This is the field id for the short answer field.
	 */
	public static final String FIELDID_SHORT_ANSWER = "700001832";
	
	/**
	 * This is the field id for the full answer field.
	 */
	public static final String FIELDID_FULL_ANSWER = "700002832";

	/**
	 * Used only by the unlimited form, through FIELD_IDS_UNLIMITED.
	 */
	public static final String FIELDID_UNLIMITED_ANSWER = "700003832";
	
	/**
	 * This is the field id for the page instance id field.
	 */
	public static final String FIELDID_PAGE_INSTANCE_ID = "700002303";
	
	/**
	 * This is the field id for the question instance id field.
	 */
	public static final String FIELDID_QUESTION_INSTANCE_ID = "179";
	
	/**
	 * This is the field id for the submission instance id field.
	 */
	public static final String FIELDID_SUBMISSION_INSTANCE_ID = "700001850";
	
	/**
	 * This is the field id for the template instance id field.
	 */
	public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000850";
	
	/** 
	 * This is the field id for the unlimited answer id field.
	 */
	public static final String FIELDID_ANSWER_UNLIMITED_ID = "700001840";
	

	/**
	 * This is an array of the field ids used from the KS_SRV_PageQuestionAnswers form.
	 */
	public static final String[] FIELD_IDS = {
		FIELDID_ANSWER_REQUEST_ID,
		FIELDID_INSTANCE_ID,
		FIELDID_DATA_TYPE,
		FIELDID_FIELD_MAP_NUMBER,
		FIELDID_FULL_ANSWER,
		FIELDID_PAGE_INSTANCE_ID,
		FIELDID_QUESTION_INSTANCE_ID,
		FIELDID_SUBMISSION_INSTANCE_ID,
		FIELDID_TEMPLATE_INSTANCE_ID,
		FIELDID_ANSWER_UNLIMITED_ID
	};
		
	
	public static final String FORM_NAME_UNLIMITED = "KS_SRV_SurveyAnswerUnlimited";
		
	public static final String FIELDID_UNLIMITED_QUESTION_INSTANCE_ID = "700001890";
	
	/**
	 * Shares the value "179" with FIELDID_QUESTION_INSTANCE_ID, but on the unlimited form it holds
	 * that entry's own instance id.
	 */
	public static final String FIELDID_UNLIMITED_INSTANCE_ID = "179";

	
	/**
	 * Field ids requested from KS_SRV_SurveyAnswerUnlimited; the submission id is shared with the
	 * join form.
	 */
	public static final String[] FIELD_IDS_UNLIMITED = {
		FIELDID_SUBMISSION_INSTANCE_ID,
		FIELDID_UNLIMITED_INSTANCE_ID,
		FIELDID_UNLIMITED_QUESTION_INSTANCE_ID,
		FIELDID_UNLIMITED_ANSWER
	};
	
	
	private String instanceId;
	private String dataType;
	private String fieldMapNumber;
	private String fullAnswer;
	private String pageInstanceId;
	private String questionInstanceId;
	private String submissionInstanceId;
	private String templateInstanceId;
	
	
	/**
	 * Constructs a new answer object.
	 */
	public Answer() {
		
	}
	
	/**
	 * @param questionAnswerEntry The KS_SRV_PageQuestionAnswers entry.
	 */
	public Answer(SimpleEntry questionAnswerEntry) {
		// Builds the answer from a single join entry. Each value is whatever getEntryFieldValue
		// returns for that id, and none are checked.
		instanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_INSTANCE_ID);
		dataType = questionAnswerEntry.getEntryFieldValue(FIELDID_DATA_TYPE);
		fieldMapNumber = questionAnswerEntry.getEntryFieldValue(FIELDID_FIELD_MAP_NUMBER);
		fullAnswer = questionAnswerEntry.getEntryFieldValue(FIELDID_FULL_ANSWER);
		pageInstanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_PAGE_INSTANCE_ID);
		questionInstanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_QUESTION_INSTANCE_ID);
		submissionInstanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_SUBMISSION_INSTANCE_ID);
		templateInstanceId = questionAnswerEntry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
	
	}

	/**
	 * @param questionEntry The KS_SRV_PageQuestions entry.
	 * @param answerEntry The answer entry.
	 */
	public Answer(SimpleEntry questionEntry, SimpleEntry answerEntry) {
		// Entry-specific values (instance, answer text and submission) come from the answer entry,
		// and structural values come from the question entry.
		instanceId = answerEntry.getEntryFieldValue(FIELDID_INSTANCE_ID);
		
		dataType = questionEntry.getEntryFieldValue(FIELDID_DATA_TYPE);
		fieldMapNumber = questionEntry.getEntryFieldValue(FIELDID_FIELD_MAP_NUMBER);
		fullAnswer = answerEntry.getEntryFieldValue(FIELDID_FULL_ANSWER);
		pageInstanceId = questionEntry.getEntryFieldValue(FIELDID_PAGE_INSTANCE_ID);
		questionInstanceId = questionEntry.getEntryFieldValue(FIELDID_QUESTION_INSTANCE_ID);
		submissionInstanceId = answerEntry.getEntryFieldValue(FIELDID_SUBMISSION_INSTANCE_ID);
		templateInstanceId = questionEntry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
	
	}

	
	/**
	 * Returns the survey answer as a SimpleEntry.
	 * @return the survey answer as a SimpleEntry.
	 */
	public SimpleEntry toSimpleEntry() {
		SimpleEntry entry = new SimpleEntry();
		entry.setSchemaName(FORM_NAME);

		// Every field is set, including null ones, so each id below is expected to exist in the
		// entry items when its type is set.
		entry.setEntryFieldValue(FIELDID_INSTANCE_ID, getInstanceId());
		entry.setEntryFieldValue(FIELDID_DATA_TYPE, getDataType());
		entry.setEntryFieldValue(FIELDID_FIELD_MAP_NUMBER, getFieldMapNumber());
		entry.setEntryFieldValue(FIELDID_FULL_ANSWER, getFullAnswer());
		entry.setEntryFieldValue(FIELDID_PAGE_INSTANCE_ID, getPageInstanceId());
		entry.setEntryFieldValue(FIELDID_QUESTION_INSTANCE_ID, getQuestionInstanceId());
		entry.setEntryFieldValue(FIELDID_SUBMISSION_INSTANCE_ID, getSubmissionInstanceId());
		entry.setEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID, getTemplateInstanceId());
		
		// Specify each field's type.
		Hashtable entryItems = entry.getEntryItems();
		// Each cast assumes setEntryFieldValue stored a SimpleEntryItems under the same key. A
		// missing item would make the setFieldType call throw a NullPointerException.
		SimpleEntryItems instanceIdItem = (SimpleEntryItems) entryItems.get(FIELDID_INSTANCE_ID);
		instanceIdItem.setFieldType("CHAR");
		
		SimpleEntryItems dataTypeItem = (SimpleEntryItems) entryItems.get(FIELDID_DATA_TYPE);
		dataTypeItem.setFieldType("CHAR");
		
		SimpleEntryItems fieldMapItem = (SimpleEntryItems) entryItems.get(FIELDID_FIELD_MAP_NUMBER);
		// This is the only field typed as INTEGER; every other field is CHAR.
		fieldMapItem.setFieldType("INTEGER");
		
		SimpleEntryItems fullAnswerItem = (SimpleEntryItems) entryItems.get(FIELDID_FULL_ANSWER);
		fullAnswerItem.setFieldType("CHAR");
		
		SimpleEntryItems pageInstanceIdItem = (SimpleEntryItems) entryItems.get(FIELDID_PAGE_INSTANCE_ID);
		pageInstanceIdItem.setFieldType("CHAR");
		
		SimpleEntryItems questionInstanceIdItem = (SimpleEntryItems) entryItems.get(FIELDID_QUESTION_INSTANCE_ID);
		questionInstanceIdItem.setFieldType("CHAR");
		
		SimpleEntryItems submissionInstanceIdItem = (SimpleEntryItems) entryItems.get(FIELDID_SUBMISSION_INSTANCE_ID);
		submissionInstanceIdItem.setFieldType("CHAR");
		
		SimpleEntryItems templateInstanceIdItem = (SimpleEntryItems) entryItems.get(FIELDID_TEMPLATE_INSTANCE_ID);
		templateInstanceIdItem.setFieldType("CHAR");
		
		return entry;
	}
	/**
	 * Returns the dataType.
	 * @return the dataType.
	 */
	public String getDataType() {
		return dataType;
	}
	
	/**
	 * Sets the dataType.
	 * @param dataType The dataType to set.
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	
	/**
	 * Returns the fieldMapNumber.
	 * @return the fieldMapNumber.
	 */
	public String getFieldMapNumber() {
		return fieldMapNumber;
	}
	
	/**
	 * Sets the fieldMapNumber.
	 * @param fieldMapNumber The fieldMapNumber to set.
	 */
	public void setFieldMapNumber(String fieldMapNumber) {
		this.fieldMapNumber = fieldMapNumber;
	}
	
	/**
	 * Returns the fullAnswer.
	 * @return the fullAnswer.
	 */
	public String getFullAnswer() {
		return fullAnswer;
	}
	
	/**
	 * Sets the fullAnswer.
	 * @param fullAnswer The fullAnswer to set.
	 */
	public void setFullAnswer(String fullAnswer) {
		this.fullAnswer = fullAnswer;
	}
	
	/**
	 * Returns the instanceId.
	 * @return the instanceId.
	 */
	public String getInstanceId() {
		return instanceId;
	}
	
	/**
	 * Sets the instanceId.
	 * @param instanceId The instanceId to set.
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	
	/**
	 * Returns the pageInstanceId.
	 * @return the pageInstanceId.
	 */
	public String getPageInstanceId() {
		return pageInstanceId;
	}
	
	/**
	 * Sets the pageInstanceId.
	 * @param pageInstanceId The pageInstanceId to set.
	 */
	public void setPageInstanceId(String pageInstanceId) {
		this.pageInstanceId = pageInstanceId;
	}
	
	/**
	 * Returns the questionInstanceId.
	 * @return the questionInstanceId.
	 */
	public String getQuestionInstanceId() {
		return questionInstanceId;
	}
	
	/**
	 * Sets the questionInstanceId.
	 * @param questionInstanceId The questionInstanceId to set.
	 */
	public void setQuestionInstanceId(String questionInstanceId) {
		this.questionInstanceId = questionInstanceId;
	}
	
	/**
	 * Returns the submissionInstanceId.
	 * @return the submissionInstanceId.
	 */
	public String getSubmissionInstanceId() {
		return submissionInstanceId;
	}
	
	/**
	 * Sets the submissionInstanceId.
	 * @param submissionInstanceId The submissionInstanceId to set.
	 */
	public void setSubmissionInstanceId(String submissionInstanceId) {
		this.submissionInstanceId = submissionInstanceId;
	}
	
	/**
	 * Returns the templateInstanceId.
	 * @return the templateInstanceId.
	 */
	public String getTemplateInstanceId() {
		return templateInstanceId;
	}
	
	/**
	 * Sets the templateInstanceId.
	 * @param templateInstanceId The templateInstanceId to set.
	 */
	public void setTemplateInstanceId(String templateInstanceId) {
		this.templateInstanceId = templateInstanceId;
	}
	
	/**
	 * Writes eight UTF strings in a fixed order that readData must match exactly. writeUTF throws
	 * a NullPointerException on a null field and cannot write strings that encode to more than
	 * 65535 bytes.
	 */
	public void writeData(DataOutput out) throws IOException {
		out.writeUTF(getInstanceId());
		out.writeUTF(getDataType());
		out.writeUTF(getFieldMapNumber());
		out.writeUTF(getFullAnswer());
		out.writeUTF(getPageInstanceId());
		out.writeUTF(getQuestionInstanceId());
		out.writeUTF(getSubmissionInstanceId());
		out.writeUTF(getTemplateInstanceId());
	}
	
	/**
	 * Reads the fields in the same order that writeData writes them; any reordering in one method
	 * must be mirrored in the other.
	 */
	public void readData(DataInput in) throws IOException {
		setInstanceId(in.readUTF());
		setDataType(in.readUTF());
		setFieldMapNumber(in.readUTF());
		setFullAnswer(in.readUTF());
		setPageInstanceId(in.readUTF());
		setQuestionInstanceId(in.readUTF());
		setSubmissionInstanceId(in.readUTF());
		setTemplateInstanceId(in.readUTF());
	}

}

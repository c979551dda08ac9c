package com.kd.kineticSurvey.record;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Builds one destination-form entry from a survey task: reads the active field map for an event,
 * the task's base record and the survey answers, substitutes tokens and saves the result. Each
 * createRecord call overwrites the helper field, so one instance is not meant for concurrent
 * calls.
 */
public class KineticRecordCreator {

	private static final Logger logger = Logger.getLogger(KineticRecordCreator.class);

	HelperContext helper = null;
	private final String STATUS_SUCCESS = "Success";
	private final String STATUS_ERROR = "Error";

	private final String BASE_FORM = "KS_RQT_CustomerSurvey_Task_join";
	private final String FIELD_MAP_FORM = "KS_SRV_FieldMap";
	private final String ANSWER_FORM = "KS_SRV_SurveyAnswer";
	private final String ATTACHMENT_FORM = "KS_ACC_Attachment";

	/** create a logger ID for this class */
	private static String loggerID = "KRC::";

	public KineticRecordCreator() {

	}

	/**
	 * Convenience overload; passes a null helper, which executeMapping replaces with the default
	 * context anyway.
	 */
	public KineticRecordCreatorResponse createRecord(String eventInstanceId, 
			String customerSurveyInstanceId, String taskInstanceId) {
		return createRecord(eventInstanceId, customerSurveyInstanceId, taskInstanceId, null);
	}
	
	public KineticRecordCreatorResponse createRecord(String eventInstanceId, 
			String customerSurveyInstanceId, String taskInstanceId, HelperContext helper) {
		/*
		 * This service does the following things:
		 * 	1) given an Event instance ID and a Customer Survey Instance ID, get the field map data
		 *  2) uses the data in the Field Map to obtain base work record data and respones data for the given Customer Survey instance id.
		 * 	3) creates a response entry in a designated form.  What form to use is specified in the Field Map above
		 * 
		 */
		
		this.helper = helper;
		KineticRecordCreatorResponse response = new KineticRecordCreatorResponse();
		// Starts as Error so that a rejected argument returns an error status without any lookup;
		// only a completed executeMapping replaces the response.
		response.setCommunicationStatus(STATUS_ERROR);
		
		// Arguments are checked in the order task, event, survey, and only the first missing one
		// is reported.
		if(taskInstanceId == null || taskInstanceId.trim().length() == 0)
			response.setLastException("taskInstanceId was not supplied");
		else if(eventInstanceId == null || eventInstanceId.trim().length() == 0)
			response.setLastException("eventInstanceId was not supplied");
		else if(customerSurveyInstanceId == null || customerSurveyInstanceId.trim().length() == 0)
			response.setLastException("customerSurveyInstanceId was not supplied");
		else {
			try{
				response = executeMapping(eventInstanceId, customerSurveyInstanceId, taskInstanceId);
			}catch(Exception e){
				// A thrown exception leaves the Error status set above and records the message, so
				// callers always get a response object and never an exception.
				String excMsg = SurveyUtilities.reportError(e, true);
				response.setLastException("Service threw an exception: [" + excMsg + "]");
				logger.error("Process failed due to Exception: " + excMsg,e );
			}
		}
		return response;
	}
	
	private KineticRecordCreatorResponse executeMapping(String eventInstanceId, 
			String customerSurveyInstanceId, String taskInstanceId) throws Exception {
		// Once noErrorYet turns false, each later step is skipped and the first failure's message
		// stays in the response.
		boolean noErrorYet = true;
		StringBuffer qual;
		StringBuffer logMsg = null;
		KineticRecordCreatorResponse returnObj = new KineticRecordCreatorResponse();
		returnObj.setCommunicationStatus(STATUS_SUCCESS);
		String destForm = "";
		SimpleEntry custBase = null;
		HashMap answers = new HashMap();
		HashMap<String, DataType> destFieldTypes = new HashMap<String, DataType>();
		ArsHelper ars;
		
		/**************************************************************************************
		 * load the properties for this install.
		 **************************************************************************************/
		if (RemedyHandler.isPropertiesLoaded() == false) {
			SurveyUtilities.loadSurveyProperties();
		}
		
		// This always replaces the helper passed to createRecord with the default context.
		helper = RemedyHandler.getDefaultHelperContext();
		/**************************************************************************************
		 * 1) collect the Field Map information based on the Event Instance ID.
		 * 		If there is no field map created, the entire process ends.
		 **************************************************************************************/
		
		ars = new ArsHelper(helper,FIELD_MAP_FORM);
		qual = new StringBuffer();
		// The event id is put between quotes with any double quote doubled, so it stays one
		// string value in the qualification.
		qual.append("'FormEventInstanceId'=\"");
		qual.append(eventInstanceId.replace("\"", "\"\""));
		qual.append("\" AND 'Status'=\"Active\"");
		List fieldMap = ars.doGetSimpleEntryList(qual.toString());
		if(fieldMap == null || fieldMap.size() == 0) {
			returnObj.setCommunicationStatus(STATUS_ERROR);
			returnObj.setLastException("No entries found in " + FIELD_MAP_FORM + " for eventInstanceId " + eventInstanceId);
			noErrorYet = false;
		}
		
		if(logger.isDebugEnabled()) logger.debug(loggerID + " retrieved " + (fieldMap == null ? 0 : fieldMap.size()) + " field map records");
		
		/**************************************************************************************
		 * Determine the destination form.  
		 * 		The destination form is not known until the Field Map has been retrieved.
		 **************************************************************************************/
		if(noErrorYet) {
			// Only the first active field map row supplies the destination form; all rows supply
			// field mappings in step 5.
			SimpleEntry anEntry = (SimpleEntry) fieldMap.get(0);
			destForm = anEntry.getEntryFieldValue("600000300");
			if(destForm == null || destForm.trim().length() == 0) {
				returnObj.setCommunicationStatus(STATUS_ERROR);
				returnObj.setLastException("Could not find a destination form in the FieldMap");
				noErrorYet = false;
			}
		}
		
		if(logger.isDebugEnabled()) logger.debug(loggerID + " retrieved desintation form [" + destForm + "].");
		/**************************************************************************************
		 * 2) Obtain data field types for the destination field. 
		 * 		This is required since the form field in this solution will store information either
		 * 		in a char field, or in the case of answers that belong to an attachment field an 
		 * 		attachment ID.
		 **************************************************************************************/
		if(noErrorYet) {
			ars.setFormName(destForm);
			// Types are keyed by the field id as a string, matching the string field ids read from
			// the field map rows.
			Field[] fields = ars.getFieldList();
			for(Field field:fields)
				destFieldTypes.put(String.valueOf(field.getFieldID()), 
						DataType.toDataType(field.getDataType()));
		}

		if(logger.isDebugEnabled()) logger.debug(loggerID + " retrieved " + destFieldTypes.size() + " destination field types.");
		/**************************************************************************************
		 * 3) retrieve base work data for the customer survey task.
		 * 		The record is looked up by the task instance id.
		 **************************************************************************************/
		if(noErrorYet) {
			ars.setFormName(BASE_FORM);
			qual = new StringBuffer();
			qual.append("'Task InstanceId'=\"");
			qual.append(taskInstanceId.replace("\"", "\"\""));
			qual.append("\"");
			List allCusts = ars.doGetSimpleEntryList(qual.toString());
			// If several base records match the task id, only the first is used.
			if(allCusts != null && allCusts.size()!=0)
				custBase = (SimpleEntry) allCusts.get(0); 
			else {
				returnObj.setCommunicationStatus(STATUS_ERROR);
				returnObj.setLastException("Could not find a customer base record for customer instance id " + customerSurveyInstanceId);
				noErrorYet = false;
			}
		
			if(logger.isDebugEnabled()) logger.debug(loggerID + " retrieved customer base record [" + custBase + "].");
		}
		
		/**************************************************************************************
		 * 4) collect the response data for this customer survey instance id
		 * 		include the field id for each question, the value and any attachment ID that might be
		 * 		associated with the custom question/instance id
		 **************************************************************************************/
		if(noErrorYet) {
			ars.setFormName(ANSWER_FORM);
			qual = new StringBuffer();
			qual.append("'CustomerSurveyInstanceID'=\"");
			qual.append(customerSurveyInstanceId.replace("\"", "\"\""));
			qual.append("\"");
			List allAnswers = ars.doGetSimpleEntryList(qual.toString());
			if(allAnswers != null && allAnswers.size()!=0) {
				logger.debug("All answer records found: " + allAnswers.size() + ".");
				Iterator theAnswers = allAnswers.iterator();
				SimpleEntry se = null;
				AnswerInfo answer = null;
				while(theAnswers.hasNext()) {
					se = (SimpleEntry) theAnswers.next();
					answer = new AnswerInfo();
					// Field 700001890 must be present on every answer row; a missing value object
					// here throws and ends the run as an exception.
					answer.setId((String)se.getEntryFieldValueObject("700001890").getValue());
					//check if the question has an attachment.
					if(se.getEntryFieldValueObject("700002850")!=null)
						answer.setAtachmentId((String)se.getEntryFieldValueObject("700002850").getValue());
					answer.setValue((String)se.getEntryFieldValueObject("700002832").getValue());
					// Answers with a blank id are dropped. A later row with the same id replaces
					// an earlier one.
					if(answer.getId().trim().length()>0)
						answers.put(answer.getId(), answer);
				}
				if(logger.isDebugEnabled()) logger.debug(loggerID + " collected " + answers.size() +" answer info records.");
			}
			else {
				returnObj.setCommunicationStatus(STATUS_ERROR);
				returnObj.setLastException("Didn't find any answers for customer instance " + customerSurveyInstanceId);
				noErrorYet = false;
			}
		}
		
		/**************************************************************************************
		 *  5) map the data received into the configured destination form, using the fields 
		 *  	identified in the mapping information retrieved from the Field Map 
		 **************************************************************************************/
		if(noErrorYet == false)
			logger.debug("Mapping will not occur, reason: " + returnObj.getLastMessage());
		// Stays empty when an earlier step failed, so nothing is written.
		HashMap data = new HashMap();
		if(noErrorYet) {
			SimpleEntry tempVal = null;
			String fieldId = "";
			String fieldVal = "";
			String mappedVal = "";
			Iterator fields = fieldMap.iterator();
			
			while(fields.hasNext()) {
				tempVal = (SimpleEntry) fields.next();
				fieldId = (String) tempVal.getEntryFieldValueObject("700000872").getValue();
				fieldVal = (String) tempVal.getEntryFieldValueObject("700000873").getValue();
								
				// If the destFieldTypes map does not contain the fieldId then get the field info from remedy
				// and rebuild the fieldInfo map in the helper object.
				DataType d = destFieldTypes.get(fieldId);
				if(d == null) {
					// Field ids missing from the cached type list are looked up one by one. The
					// result is not added to destFieldTypes, so step 6 applies no date or
					// attachment handling to that field.
					Field f = SurveyUtilities.getARField(destForm, fieldId, ars.getContext());
					d = DataType.toDataType(f.getDataType());
					ars.buildFieldInfo();
				}
				try {
					mappedVal = createMappedValue(custBase, answers, fieldVal, d);
					// An empty result is left out of the entry rather than written as an empty
					// string, so the destination field keeps its default.
					if(mappedVal == null || mappedVal.equals(""))
						;//do nothing, this will allow the default value of the newly generated response to stick
					else
						data.put(fieldId, mappedVal);
				} catch(Exception e) {
					// The first mapping that throws stops the loop, and no entry is created.
					returnObj.setCommunicationStatus(STATUS_ERROR);
					returnObj.setLastException(SurveyUtilities.reportError(e, true));
					logger.error(loggerID +"KineticRecordCreator Failed: ", e);
					noErrorYet = false;
					break;
				}
			}
		}
		/**************************************************************************************
		 *  6) create an entry in the designated form with the data collected 
		 **************************************************************************************/
		if(noErrorYet) {
			Hashtable items = new Hashtable();
			SimpleEntryItems sei = null;
			Iterator newItems = data.keySet().iterator();
			String key = "";
			String value = "";
			logMsg = new StringBuffer();
			logMsg.append("MAPPINGS: ");
			logMsg.append("\n");
			while(newItems.hasNext()) {
				sei = new SimpleEntryItems();
				key = (String) newItems.next();
				value = (String) data.get(key);
				// If the datafieldTypes map contains the key continue				
				if (destFieldTypes.containsKey(key)) {
					// Date, time and time-of-day values are converted from text to the numeric or
					// formatted form the server expects; other types pass through as they are.
					if (destFieldTypes.get(key).equals(DataType.DATE) || destFieldTypes.get(key).equals(DataType.TIME)
							|| destFieldTypes.get(key).equals(DataType.TIME_OF_DAY)) {
						try {
							// Date and Time values are parsed in the UTC timezone, using a format
							// derived from the value by SurveyUtilities.getDateFormatFromString.
							TimeZone UTC = TimeZone.getTimeZone("UTC");
							SimpleDateFormat sdf = SurveyUtilities.getDateFormatFromString(value);
							sdf.setTimeZone(UTC);
							// check the datatype of the destination field.  In the case of Time the incoming format needs
							// to be normalized to the simple date format that is available in the helper object
							if (destFieldTypes.get(key).equals(DataType.TIME)) { 
								// Time values are reformatted from the detected input pattern into
								// the helper's own date format.
								SimpleDateFormat helperDateFormat = new SimpleDateFormat(ars.getSimpleDateFormat());
								value = helperDateFormat.format(sdf.parse(value));
							}
							else if (destFieldTypes.get(key).equals(DataType.TIME_OF_DAY)) {
								//The Time of Day object is expected to be an integer but the incoming data might be a date/time string
								// if so then the value is converted to seconds.
								try {
									// A value that already parses as an integer is kept as
									// seconds. Otherwise " UTC" is appended so the string parses
									// in UTC, and the result is given in epoch seconds. For
									// example, 1970-01-01 00:01:40 becomes 100.
									Integer.parseInt(value);
								} catch (NumberFormatException nfe){
									//there is an assumption here that the string format does not have GMT information included
									sdf = SurveyUtilities.getDateFormatFromString(value+ " UTC");
									sdf.setTimeZone(UTC);									
									value = Long.toString(sdf.parse(value+ " UTC").getTime()/1000);
								}
							} else {
								Date theDate = sdf.parse(value);
								Calendar c = Calendar.getInstance(UTC);
								c.setTime(theDate);
								// Calendar months start at 0, so one is added before building the
								// DateInfo. The day is taken in UTC, the same zone sdf parsed in.
								DateInfo di = new DateInfo(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
								value = Integer.toString(di.getValue());
							}
						} catch (Exception e){
							//If the value can't be parsed it is used as is
						}
					}

				}
				
				logMsg.append("Field: ");
				logMsg.append(key);
				logMsg.append("--Value: ");
				logMsg.append(value);
				logMsg.append("\n");
				// if dataType of the destination form and is Attachment then get the attachment content and set the 
				// simpleEntryItem object with the appropriate values
				if(destFieldTypes.containsKey(key) == true && destFieldTypes.get(key).equals(DataType.ATTACHMENT)) {
					// For attachment fields the mapped value is an answer's attachment id;
					// getAttachment turns it into the file content.
					getAttachment(sei, ars, key, value);
					// the sei object is set in the getAttachment method.
				}
				else
				{
					sei.setFieldID(key);
					sei.setValue(value);
				}
				items.put(key, sei);
				sei = null;
			}
			logger.debug(logMsg.toString());

			SimpleEntry baseEntry = new SimpleEntry("");
			baseEntry.setFormName(destForm);
			baseEntry.setEntryItems(items);
			ars.setFormName(destForm);
			
			// Passes an entry built with an empty id; the id returned from the save is reported as
			// the related id.
			String entryId = ars.doSetSimpleEntry(baseEntry, true);
			if(logger.isDebugEnabled()) {
				logMsg = new StringBuffer();
				logMsg.append("Remedy update completed.  Entry Id: ");
				logMsg.append(entryId);
				logger.debug(logMsg.toString());
			}
			returnObj.setRelatedId(entryId);
		}
		
		return returnObj;
	}
	
	/**
	 * Replaces each <FLD>…;BASE<…;id;…</FLD> or ;ANSWER< token with a base record field value or
	 * an answer value. Text without <FLD> is returned unchanged. For example, "Hi
	 * <FLD>x;BASE<;536870913;></FLD>" becomes "Hi " followed by field 536870913 of the base
	 * record.
	 */
	private String createMappedValue(SimpleEntry custBase, HashMap answers, String fieldValue, DataType destFieldType) throws Exception {
		if(fieldValue.indexOf("<FLD>") == -1)
			return fieldValue;
		
		StringBuffer currentFieldValue = new StringBuffer(fieldValue);
		int startPoint;
		int endPoint;
		String remedyVal;

		while(currentFieldValue.indexOf("<FLD>") != -1 && currentFieldValue.indexOf("</FLD>") != -1){
			boolean isBase = true;
			// The markers are searched from the start of the whole remaining string, not from the
			// current token, so an earlier marker decides the kind of a later token.
			int basePosition = currentFieldValue.indexOf(";BASE<");
			int answerPosition = currentFieldValue.indexOf(";ANSWER<");
			//if there is an answer marker in the string AND  
			//if it is before the base marker OR if the base marker is not present, then treat this as an answer ID
			if(answerPosition != -1 && (answerPosition < basePosition || basePosition == -1))
				isBase = false;
			
			String idMarker = "";
			startPoint = 0;
			endPoint = 0;
			startPoint = currentFieldValue.indexOf("<FLD>");
			if(startPoint == -1)
					throw new Exception("Malformed Map value, missing <FLD> tag");
			startPoint = startPoint + 5;
			// The id is the text between the first ';' after <FLD> and the next ';' after it.
			startPoint = currentFieldValue.indexOf(";",startPoint)+1;
			// The search starts one character past startPoint, so the id must be at least one
			// character long.
			endPoint = currentFieldValue.indexOf(";",startPoint + 1);
			if(endPoint == -1)
				throw new Exception("Malformed Map value, missing ; marker");
			idMarker = currentFieldValue.substring(startPoint, endPoint);
			
			if(idMarker.trim().length() == 0) {
				throw new Exception("Malformed Map value, attempt to retrieve instance id or field id resulted in an empty value");
			}
			remedyVal = "";
			if(isBase) {
				Value val = custBase.getEntryFieldValueObject(idMarker);
				if(val == null) {
					remedyVal = null;
				}
				else
					remedyVal = (String)val.getValue();
			}
			else {
				if(answers.containsKey(idMarker)) {
					// An attachment destination receives the answer's attachment id rather than
					// its text value.
					if(destFieldType.equals(DataType.ATTACHMENT))
						remedyVal = ((AnswerInfo)answers.get(idMarker)).getAttachmentId();
					else
						remedyVal = ((AnswerInfo)answers.get(idMarker)).getValue();
				}
			}
			// Values that are missing from the base record, and unknown answer ids, are replaced
			// by empty text.
			if(remedyVal == null)
				remedyVal = "";
			endPoint = currentFieldValue.indexOf("</FLD>");
			if(endPoint == -1)
				throw new Exception("Malformed Map vaule, missing </FLD> tag");
			startPoint = startPoint = currentFieldValue.indexOf("<FLD>");
			endPoint = endPoint + 6;
			//replace the token with the related value
			currentFieldValue = currentFieldValue.replace(startPoint, endPoint, remedyVal);
		}
		
		return currentFieldValue.toString();
	}

	/**
	 * Sets sei to the attachment found by instance id on the attachment form. The value and field
	 * id are set even when nothing matches, so the item always carries the attachment type.
	 */
	private void getAttachment(SimpleEntryItems sei, ArsHelper ars,
			String key, String value) throws Exception {
		// Query the Attachment form.
		// The query populates the Attachment Type with Question Attachment
		// The Attachment form is populated with KS_SRV_SurveyAnswer
		// The Instance ID is populated with value from the Incoming record.
		ars.setFormName(ATTACHMENT_FORM);
		String qualification = "'"+RemedyHandler.ATTACHMENTTYPE_FIELDID+"'=\"Question Attachment\" "
				+ "and '" + RemedyHandler.ATTACHMENTFORM_FIELDID + "'=\""
				+ "KS_SRV_SurveyAnswer" + "\" and '" + RemedyHandler.INSTANCEID_FIELDID 
				+ "'=\"" + value + "\"";
		List entryList = ars.doGetSimpleEntryList(qualification);
		AttachmentValue attachmentValue = new AttachmentValue();
		// if we the query returns a result then get the attachment data in an AttachmentValue object and set the appropriate values on the
		// instance of the SimpleEntryItem object passed as a parameter to this function
		if (entryList != null && entryList.isEmpty() == false) {
			String fieldId = "700000001";
			int fId = Integer.parseInt(fieldId);					
			SimpleEntry entry = (SimpleEntry) entryList.get(0);
			String attachmentName = entry.getEntryFieldValue(fieldId);
			// The file name comes from field 700000001, and the blob is read from the same field
			// id on the first matching entry.
			byte[] attachmentContent = ars.getContext().getEntryBlob(ATTACHMENT_FORM, entry.getEntryId(), fId);
			attachmentValue = new AttachmentValue(attachmentName, attachmentContent);
		} 
		sei.setFieldID(key);
		// by default set the attachment value regardless of whether anything was found, this will ensure that the correct type is set on the object
		sei.setAttachmentValue(attachmentValue);
		sei.setValue(new Value(attachmentValue));
	}

	/**
	 * Holds one answer row. The setters ignore null, so every getter returns an empty string
	 * rather than null.
	 */
	private class AnswerInfo {
		private String id = "";
		private String value = "";
		private String attachmentId = "";
		
		public String getAttachmentId() {
			return attachmentId;
		}
		public void setAtachmentId(String attachmentId) {
			if(attachmentId != null)
				this.attachmentId = attachmentId;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			if(id != null)
				this.id = id;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			if(value != null)
				this.value = value;
		}
	}
}

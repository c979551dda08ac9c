package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class represents the Survey Page.
 *
 */
public class SurveyPage {

	private String surveyInstanceID;
	private String pageInstanceID;
	private String pageHTML;
	private String pageType;
	private String pageName;
	private String customerSurveyRequestID;

	private Locale clientLocale;
	private String successMessage = "";
	private String errorMessage = "";
	private String lookupValueId = "";
	private String styleInfo = "";
	private String displayRedirectPage;

	private static final Logger logger = Logger.getLogger(SurveyPage.class);
	private static String templateName = "";

	private RemedyHandler remedyHandler = null;

	public SurveyPage(RemedyHandler remedyHandler){
		this.remedyHandler = remedyHandler;
	}

	/**
	 * Gets the RemedyHandler object.
	 * 
	 * @return RemedyHandler
	 */
	private RemedyHandler getRemedyHandler() {
		return remedyHandler;
	}

	/**
	 * Inner class to encapsulate a field tag and its ID.
	 *
	 */
	class FieldTAG{
		String ID;
		String tag;

		FieldTAG(String tag) {
			setTag(tag);
			// The ID is the text between "<FLD>" and the first ";". For
			// "<FLD>536870913;BASE</FLD>" that gives "536870913". A tag with no ";" makes
			// substring throw.
			ID = tag.substring("<FLD>".length(), tag.indexOf(";"));
		}

		
		FieldTAG(String tag, boolean attachment) {
			setTag(tag);
			// This is the same rule with the "<ATTACH>" prefix. The boolean only picks this
			// overload; its value is never read.
			ID = tag.substring("<ATTACH>".length(), tag.indexOf(";"));
		}

		void setTag(String tag) {
			// Copy the string character by character into a new instance
			StringBuffer replaceTag = new StringBuffer(tag.length());
			// Copying character by character makes the stored tag a distinct String instance built
			// from the same characters.
			for (int i = 0; i < tag.length(); i++) {
				replaceTag.append(tag.charAt(i));
			}

			this.tag = replaceTag.toString();
		}


		String getID() {
			return ID;
		}


		/**
		 * A null ID is ignored, so the ID parsed from the tag is kept.
		 */
		void setID(String newID) {
			if (newID != null)
				ID = newID;
		}


		String getTag() {
			return tag;
		}
	}


	/**
	 * Gets the Field tags.
	 *
	 * @param text
	 *            the text
	 * @return List
	 */
	List getFieldTags(String text) {
		int fldStartPos = text.indexOf("<FLD>");
		int fldEndPos = -1;
		List fieldTags = new Vector();

		// Each search restarts at the previous close tag, so tags are collected in document order.
		// Duplicate tags are each added.
		while (fldStartPos >= 0) {
        		fldEndPos = text.indexOf("</FLD>", fldStartPos + "<FLD>".length());

		        String fieldTAG = text.substring(fldStartPos, fldEndPos + "</FLD>".length());

		        fieldTags.add(new FieldTAG(fieldTAG));

        		fldStartPos = text.indexOf("<FLD>", fldEndPos);
		}

		return fieldTags;
	}

	/**
	 * Gets the Attachment Field tags.
	 * 
	 * @param text
	 *            the text
	 * @return List
	 */
	List getAttachmentFieldTags(String text) {
		// Replace all of the old <attach> tags with the new format
		text = text.replaceAll("<attach>", "<ATTACH>");
		text = text.replaceAll("</attach>", "</ATTACH>");

		int fldStartPos = text.indexOf("<ATTACH>");
		int fldEndPos = -1;
		List fieldTags = new Vector();

		while (fldStartPos >= 0) {
	        	fldEndPos = text.indexOf("</ATTACH>", fldStartPos + "<ATTACH>".length());

		        String fieldTAG = text.substring(fldStartPos, fldEndPos + "</ATTACH>".length());

		        fieldTags.add(new FieldTAG(fieldTAG, true));

		        fldStartPos = text.indexOf("<ATTACH>", fldEndPos);
		}

		return fieldTags;
	}


	/**
	 * Replaces the maliciously created encodings in a StringBuffer.
	 *
	 * @param value
	 *            the StringBuffer to be tested for malicious encodings
	 * @param encodeStr
	 *            the encoded String value that should never be found in the StringBuffer
	 * @param replaceStr
	 *            the string that replaces each three-character encoding found
	 * @return StringBuffer
	 */
	StringBuffer replaceEncodeChar(StringBuffer value, String encodeStr, String replaceStr) {
		int idx;
		while ((idx = value.indexOf(encodeStr)) != -1) {
			// Exactly three characters are replaced at each hit, so encodeStr is expected to be
			// three characters long. The search restarts from the start of the buffer each time,
			// so replaceStr must not contain encodeStr or the loop never ends.
			value = value.replace(idx, idx + 3, replaceStr);
		}

		return value;
	}

	/**
	 * Process the Dynamic Text DIV elements. Reads dynamic-text DIVs from an HTML
	 * page and replaces field tags with data from the Entry provided. Other
	 * misc. text is unchanged.
	 *
	 * @param elementName
	 *            the elementName
	 * @param elementID
	 *            the elementID
	 * @param sourceForm
	 *            the sourceForm
	 * @param sourceEntry
	 *            the sourceEntry
	 * @param dTextInstanceId
	 *            the ID of this dynamic text tag instance
	 * @throws Exception
	 */
	void replaceDynamicTextDIV(String elementName, String elementID, String sourceForm, SimpleEntry sourceEntry, String dTextInstanceId)
			throws Exception {
		String dynamicTextTAG = "<DIV id='" + elementID + "' SOURCE_FORM='"
				+ sourceForm + "'";
		boolean newFormat = false;
		// The pre-v4 opening tag is tried first. Only when it is absent is the
		// "DYNAMIC_TEXT_<instance id>" form used, which also switches newFormat on.
		int divLocation = getPageHTML().indexOf(dynamicTextTAG);
		
		if (divLocation == -1 ){
			// support templates that use the post-v4 dynamic text style
			dynamicTextTAG = "id='DYNAMIC_TEXT_" + dTextInstanceId;
			divLocation = getPageHTML().indexOf(dynamicTextTAG);
			if (logger.isTraceEnabled()) {
				logger.trace("Template \"" + templateName + "\" uses post-v4 dynamic text style.");
			}
			newFormat = true;
		} else if (logger.isTraceEnabled()) {
			logger.trace("Template \"" + templateName + "\" uses pre-v4 dynamic text style.");
		}


		// When neither form of the tag is found, the page HTML is left unchanged.
		if (divLocation > 0) {
			// This moves past the matched attribute text so the next ">" found closes this opening
			// tag.
			divLocation += dynamicTextTAG.length();
		
			// Setup client data formats
			DateFormat serverDateFormat = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss");
			// load iso date format - to reformat date/time values
			DateFormat iso8601Format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'");
			DateFormat iso8601DateOnlyFormat = new SimpleDateFormat(
					"yyyy-MM-dd");

			DateFormat clientDateFormat = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.MEDIUM, getClientLocale());

			// Read tag content
			int startofText = getPageHTML().indexOf(">", divLocation) + 1;
			
			// deal with nested divs to find the real close tag
			int pointer = startofText;
			// The DIV found above counts as one open div. Nested "<div>" and "</div>" pairs are
			// balanced until the count returns to zero, and that close tag ends the content. For
			// "a<div>b</div>c</div>", the first close tag brings the count to 1 and the second
			// brings it to 0. Only the exact lowercase, attribute-free "<div>" is counted as an
			// opener.
			int openDivs = 1;
			while(pointer > -1){
				int nextOpenDiv = getPageHTML().indexOf("<div>", pointer);
				int nextCloseDiv = getPageHTML().indexOf("</div>", pointer);
				// If the page runs out of close tags while divs are still open, the element cannot
				// be delimited, so this throws instead of guessing.
				if(nextCloseDiv == -1 && openDivs > 0){
					// throw exception in case we reach the end html w/o a counter of 0 yet - meaning there is a missing end div
					throw new RuntimeException("Unable to build dynamic text content due to a missing </div> tag in the \"" + elementName + "\" text element on the \"" + templateName + "\" template.");
				}
				// A close tag that comes before the next open tag, or when no open tag remains,
				// closes one level.
				if(nextOpenDiv == -1 || nextCloseDiv < nextOpenDiv){
					openDivs--;
					if(openDivs == 0){
						// The pointer is left at the start of the matching "</div>", so endOfText
						// excludes the close tag.
						pointer = nextCloseDiv;	
						break;
					}
					
					pointer = nextCloseDiv + "</div>".length();
					
				}else{
					openDivs++;
					pointer = nextOpenDiv + "<div>".length();
				}
				
			}
			
			
			int endOfText = pointer;

			// The buffer is taken from the HTML before any change, so startofText and endOfText
			// still index it correctly at the final replace.
			StringBuffer HTMLStringBuffer = new StringBuffer(getPageHTML());

			String dynamicText = getPageHTML().substring(startofText, endOfText);
			dynamicText = dynamicText.replaceAll("<fld>", "<FLD>");
			dynamicText = dynamicText.replaceAll("</fld>", "</FLD>");
			String replacedText = dynamicText;

			// The offset is applied below with Calendar.MINUTE, so it is treated as minutes.
			int tz = getRemedyHandler().getHelperContext().getTimezoneOffset();
			String tzOffset = SurveyUtilities.formatTzOffset(tz);
			
			// Dynamic Text Must Replace Fields
			if (logger.isTraceEnabled()) {
				logger.trace("Template \"" + templateName + "\" Dynamic Text : \"" + dynamicText + "\".");
			}
			
			// Replace Field Tags
			List FieldTAGS = getFieldTags(dynamicText);

			if (FieldTAGS.size() > 0) {
				// search for date/times in the format: yyyy-MM-d HH:mm:ss.mmm
				Pattern datetimePattern = Pattern.compile(
					"^(\\d{4})\\D?(0[1-9]|1[0-2])\\D?([12]\\d|0[1-9]|3[01])" + // yyyy MM dd
					"(\\D?([01]\\d|2[0-3])\\D?([0-5]\\d)\\D?" + // " HH:mm"
					"([0-5]\\d)?\\D?(\\d{3})?([zZ])?)?$"); // " ss.mmm"
				Matcher dtm = null;

				for (Iterator itr = FieldTAGS.iterator(); itr.hasNext();) {
					FieldTAG tag = (FieldTAG) itr.next();
					// if using the new format, we don't support field ids so use the div ID
					if(newFormat){
						tag.setID(elementID);
					}
					String value = "";
					try {
						value = sourceEntry.getEntryFieldValue(tag.getID());
						String fieldType = sourceEntry.getEntryFieldType(tag.getID());
						// TIME values arrive as "MM/dd/yyyy HH:mm:ss" text and are reformatted
						// with the client locale's short date and medium time.
						if (fieldType.equals("TIME")) {
							// This date value comes from a server form,
							// has been formatted by the server's default loc.
							Date dt = serverDateFormat.parse(value);							
							value = clientDateFormat.format(dt);
						} else if (fieldType.equals("CHAR")) {
							// a date value may be in ISO format & be converted
							dtm = datetimePattern.matcher(value);
							// Only CHAR values shaped like a date or date-time are treated as ISO
							// 8601. Other text passes through unchanged.
							if (dtm.matches()) {
								Calendar utc = Calendar.getInstance(getClientLocale());
								utc.setTimeZone(TimeZone.getTimeZone(tzOffset));
								
								try {
									utc.setTime(iso8601Format.parse(value));
									// The parsed instant is shifted by the negated offset before
									// formatting. With tz = 300, 60 minutes times 5, the time
									// moves back five hours.
									utc.add(Calendar.MINUTE,(tz * -1));
									Date dt = utc.getTime();
									value = clientDateFormat.format(dt.getTime());
								} catch (ParseException e) {
									// fail silently & leave the value as it was passed in
									logger.debug("Failed to convert the date/time value to the client's locale format: " + value);
								}
							}
						}
					} catch (NullPointerException ne) {
						// An unknown field ID shows up here as a NullPointerException. The tag is
						// then replaced with an empty string rather than failing the page.
						logger.error("Field ID \""	+ tag.getID() + "\" on the " + "\""	+ templateName + "\" template was not valid for form " + sourceForm);
						value = "";
					}

					if (value == null) {
						value = "";
					}
					String valuePart = (value == null ? "" : value);
					valuePart = SurveyUtilities.fixForHTML(valuePart);
					// The value is HTML-escaped and then escaped for use as a regex replacement,
					// because replaceAll treats "$" and "\" in the replacement specially.
					valuePart = SurveyUtilities.encodeRegChars(valuePart);

					// replaceAll substitutes every occurrence of this tag at once, so repeated
					// tags all receive the same value.
					replacedText = replacedText.replaceAll(
							SurveyUtilities.encodeRegChars(tag.getTag()),
							valuePart);

					if (logger.isTraceEnabled()) {
						logger.trace("Replaced Dynamic Text "
								+ "\"" + replacedText + "\" on the " + "\""
								+ templateName + "\" template.");
					}
					
					if(newFormat){
						break;
					}
				}
			}
			
			// Repeat for attachments
			List AttachmentFieldTAGs = getAttachmentFieldTags(dynamicText);
			if (AttachmentFieldTAGs != null && AttachmentFieldTAGs.size() > 0) {
				for (Iterator itr = AttachmentFieldTAGs.iterator(); itr.hasNext();) {
					FieldTAG tag = (FieldTAG) itr.next();

					try {
						// Attachment answers are looked up through field "179" of the source entry
						// together with the tag's ID.
						String value = getRemedyHandler() .getAnswerValue(sourceEntry.getEntryFieldValue("179"), tag.getID());

						String valuePart = (value == null ? ""
								: value);

						if (tag.getTag() != null && tag.getTag().indexOf(";ANSWER</FLD>") != -1) {
							valuePart = SurveyUtilities.fixForHTML(valuePart);
						}
						valuePart = SurveyUtilities.encodeRegChars(valuePart);

						replacedText = replacedText.replaceAll(
								SurveyUtilities.encodeRegChars(tag.getTag()),
								valuePart);

						if (logger.isTraceEnabled()) {
							logger.trace("Replaced Dynamic Text "
									+ "\"" + replacedText + "\" on the "
									+ "\"" + templateName + "\" template.");
						}
					} catch (NullPointerException ne) {
						logger.error("Attachment Field ID \""
								+ tag.getID() + " on the " + "\""
								+ templateName + "\" template was not valid for form " + sourceForm);
					}
				}
			}
			
			// Only the text between the DIV's opening tag and its matching close tag is replaced.
			// The rest of the page is kept as it was.
			HTMLStringBuffer.replace(startofText, endOfText,
					replacedText);
			setPageHTML(HTMLStringBuffer.toString());
		}
	}

	/**
	 * Process the Dynamic Text DIV elements. Reads dynamic-text DIVs from an HTML
	 * page and replaces field tags with data from the Entry provided. Other
	 * misc. text is unchanged.
	 * 
	 * @param dynamicTextList
	 *            the Dynamic Text Items List
	 * @param sourceEntry
	 *            the sourceEntry
	 * @throws Exception
	 */
	void processDynamicText(List dynamicTextList, SimpleEntry sourceEntry) throws Exception {
		// With no source entry there is nothing to substitute, and the page is left untouched.
		if (sourceEntry == null) {
			return;
		}		

		Iterator itr = dynamicTextList.iterator();
		if (logger.isDebugEnabled()) {
			logger.debug("Processing " + dynamicTextList.size() + " dynamic text elements on the \"" + templateName + "\" template.");
		}
		while (itr.hasNext()) {
			SimpleEntry dtEntry = (SimpleEntry) itr.next();

			String elementID = "DYNAMIC_TEXT_" + dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_INSTANCE_ID);
			String elementName = dtEntry.getEntryFieldValue("1002");
			String sourceForm = dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_SOURCE_FORM);

			replaceDynamicTextDIV(elementName, elementID, sourceForm, sourceEntry, dtEntry.getEntryFieldValue("179"));
		}
	}
	
	/**
	 * Replaces the tags in the HTML string which represent Dynamic Text items
	 * on the page with the values for the requested ID.<br>
	 * 
	 * @param clientLocale
	 *            the client's locale
	 * @param remedyHandler
	 *            the Remedy connection
	 * @param customerSurvey
	 *            the customer survey entry
	 * @param customerSurveyInstanceId
	 *            the customer survey id
	 *            
	 * @throws Exception
	 */
	public void populateDynamicText(Locale clientLocale,
			RemedyHandler remedyHandler, SimpleEntry customerSurvey, String customerSurveyInstanceId)
			throws Exception {

		Call call = Profiler.start("Populate Dynamic Text");

		setClientLocale(clientLocale);
		
		Page page = PageCache.getPageByInstanceId(this.getSurveyInstanceID(), this.getPageInstanceID());		
		List<SimpleEntry> dynamicTextEntries = page.getDynamicTextElementsList();
		if (dynamicTextEntries != null && dynamicTextEntries.size() > 0) {
			SubmissionAnswers submissionAnswers = null;
			SimpleEntry baseEntry = null;
			for(SimpleEntry dtEntry : dynamicTextEntries){
								
				String sourceForm = dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_SOURCE_FORM);
				String dynamicText = dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_DYNAMIC_TEXT);

				// if the old format, process it
				if(sourceForm != null && !sourceForm.equals("") && !sourceForm.equals("KS_SRV_Manager")){
					Call dynamicTextCall = Profiler.start("Dynamic Text");
					dynamicTextCall.setAttribute("Element Id", dtEntry.getEntryFieldValue("179"));
					List customerBaseDynamicTextItems = new Vector();
					List resultsDynamicTextItems = new Vector();
					if (sourceForm != null
							&& sourceForm.equals("KS_SRV_CustomerSurvey_base")) {
						customerBaseDynamicTextItems.add(dtEntry);
						processDynamicText(customerBaseDynamicTextItems,
								customerSurvey);
					}
					if (sourceForm != null
							&& sourceForm.equals("KS_SRV_SurveyResult")) {
						resultsDynamicTextItems.add(dtEntry);
						SimpleEntry surveyResult = remedyHandler
								.getSurveyResultEntry(customerSurvey
										.getEntryFieldValue(RemedyHandler.INSTANCEID_FIELDID));

						processDynamicText(resultsDynamicTextItems,
								surveyResult);
					}
					dynamicTextCall.stop();
					continue;
				}
				
				//Populate lazy on need
				if(submissionAnswers == null && dynamicText.contains("ANSWER</FLD>")){
					submissionAnswers = AnswerCache.getSubmissionAnswers(this.getSurveyInstanceID(), customerSurveyInstanceId);
				}
				
				if(baseEntry == null && dynamicText.contains("BASE</FLD>")){
					
					// Without a customer survey ID, BASE fields come from the survey template
					// looked up by its 179 field.
					if(customerSurveyInstanceId == null){
						baseEntry = remedyHandler.getSurveyTemplate("'179'=\"" + this.getSurveyInstanceID() + "\"");	
					}else{					
						baseEntry = remedyHandler.getCustomerSurveyEntry(customerSurveyInstanceId);
					}
				}
				
				Call dynamicTextCall = Profiler.start("Dynamic Text");
				dynamicTextCall.setAttribute("Element Id", dtEntry.getEntryFieldValue("179"));
				processNewDynamicTextFormat(dtEntry, remedyHandler, customerSurveyInstanceId, baseEntry, submissionAnswers);
				dynamicTextCall.stop();
			}
		}
		
		call.stop();
	}
	
	/* Process Dynamic Text elements in the new format.
	 * 
	 * @param dtEntry the SimpleEntry for the contents_HTML record for the Dynamic Text element
	 * @param remedyHandler
	 * @param customerSurveyInstanceId
	 */
	private void processNewDynamicTextFormat(SimpleEntry dtEntry, RemedyHandler remedyHandler, String customerSurveyInstanceId, SimpleEntry baseEntry, SubmissionAnswers submissionAnswers) throws Exception{
		String dynamicText = dtEntry.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_DYNAMIC_TEXT);
		
		// In this format a missing dynamic text definition is an error, not an empty element.
		if(dynamicText == null)throw new Exception("No Dynamic Text elements were found for the \"" + templateName + "\" template.");
		
		String elementName = dtEntry.getEntryFieldValue("1002");
		
		int currSpot = dynamicText.indexOf("<FLD>");
		ArrayList doneChunks = new ArrayList();
		
		// text may contain more than one reference to the same String so keep track of the ones we have already done
		while(currSpot > -1){
			// locate the end of the next <FLD> tag
			int closeTagIndex = dynamicText.indexOf("</FLD>",currSpot);
			
			// if the close tag is missing, throw an exception
			if(closeTagIndex == -1){
				throw new RuntimeException("Unable to replace dynamic <FLD> tag content due to a missing close tag in the \"" + elementName + "\" text element on the \"" + templateName + "\" template.");
			}
			
			// The offset 5 is the length of "<FLD>", so textChunk holds the tag content without
			// its markers.
			String textChunk = dynamicText.substring(dynamicText.indexOf("<FLD>", currSpot) + 5, closeTagIndex);
			// A chunk that repeats earlier in the same text is processed only once, because a
			// single pass already replaces every occurrence.
			if(!doneChunks.contains(textChunk)){
				doneChunks.add(textChunk);
																							
				// ID and FORM must be separated by a semi-colon
				StringTokenizer st = new StringTokenizer(textChunk,";");
				if(st.countTokens() < 2){
					// not correct format
					throw new Exception("Malformed format for the \"" + elementName + "\" Dynamic Text element on the \"" + templateName + "\" template.");
				}
				
				// ignore first token
				st.nextToken();
				
				// second token is the Dynamic Text element ID
				String fieldId = st.nextToken();
				// last token is the form that the data is to come from: 'ANSWER' or 'BASE'
				String form = st.nextToken();
				
				SimpleEntry textStuff = null;
				
				// now lets get the content from the correct source
				if(form.equalsIgnoreCase("BASE")){
					textStuff = baseEntry;
				}else if(form.equalsIgnoreCase("ANSWER")){
					// ANSWER fields need a non-blank customer survey ID. Without one this throws
					// instead of rendering blanks.
					if(customerSurveyInstanceId == null || customerSurveyInstanceId.trim().length() == 0){
						throw new Exception("Customer Survey Instance ID was not provided to process Dynamic Text elements for the \"" + templateName + "\" template.");
					}
					// need to convert to SimpleEntry data format and reset the fieldId to match
					Answer answer = submissionAnswers.getAnswer(fieldId);
					
					if(answer != null){
						textStuff = answer.toSimpleEntry();
						// The entry built from the Answer is read through field "700002832", so
						// the lookup ID is switched to that.
						fieldId = "700002832";
					}
				}else{
					throw new Exception("The \"" + elementName + "\" Dynamic Text element had neither 'BASE' nor 'ANSWER' specified on the \"" + templateName + "\" template.");
				}
				
				// fieldId is passed as elementID and form as sourceForm. The pre-v4 lookup
				// therefore misses, and the post-v4 branch reads fieldId from textStuff.
				replaceDynamicTextDIV(elementName, fieldId, form, textStuff, dtEntry.getEntryFieldValue("179"));
				
				
			}
			// Advancing by one past the current "<FLD>" finds the next tag, including any that
			// come after a duplicate.
			currSpot = dynamicText.indexOf("<FLD>", currSpot + 1);
		}
	}
		
	/**
	 * This method retrieves the Lookup ID.
	 *
	 * @param remedyHandler
	 *            the remedy handler
	 * @param requestId
	 *            the request id
	 * @param templateInstanceId
	 *            the template instance id
	 *
	 * @return String
	 */
	public String retrieveLookupId(RemedyHandler remedyHandler, String requestId, String templateInstanceId, boolean pageAlreadySubmitted) {
		String fromForm = "KS_SRV_CustomerSurvey_base";
		String lookupId = "";

		try {
			// Any failure or null result yields an empty lookup ID. Callers never receive null.
			lookupId = remedyHandler.getLookupId(fromForm, requestId, pageAlreadySubmitted);
		} catch (Exception e) {
			logger.debug("Unable to retrieve the Lookup ID from " + fromForm	+ " for the \"" + templateName + "\" template.", e);
		}

		if (lookupId == null) {
			lookupId = "";
		}

		return lookupId;
	}
	
	/**
	 * This method retrieves isPageNew value on the submission record.
	 *
	 * @param remedyHandler
	 *            the remedy handler
	 * @param submissionId
	 *            the submission id
	 * @param templateInstanceId
	 *            the template instance id
	 *
	 * @return String
	 */
	public String retrieveIsPageNew(RemedyHandler remedyHandler, String submissionId, String templateInstanceId) {
		// "true" is the default whenever there is no submission, the lookup fails, or the lookup
		// returns null.
		String isPageNew = "true";

		try {
			if(submissionId == null){
				// no submission, so the page is always new
				isPageNew = "true";
			}else{
				isPageNew = remedyHandler.getIsPageNew(templateInstanceId,submissionId, this.getPageInstanceID());
			}
		} catch (Exception e) {
			logger.debug("Unable to retrieve isPageNew for submission " + submissionId + " on template id " + templateInstanceId, e);
		}

		if (isPageNew == null) {
			isPageNew = "true";
		}

		return isPageNew;
	}
		
	/**
	 * Sets the Survey Instance ID.
	 *
	 * @param surveyInstanceID
	 */
	public void setSurveyInstanceID(String surveyInstanceID) {
		this.surveyInstanceID = surveyInstanceID;
	}

	/**
	 * Sets the Page Instance ID.
	 *
	 * @param pageInstanceID
	 */
	public void setPageInstanceID(String pageInstanceID) {
		this.pageInstanceID = pageInstanceID;
	}

	/**
	 * Sets the Page Type.
	 *
	 * @param pageType
	 */
	public void setPageType(String pageType) {
		this.pageType = pageType;
	}

	/**
	 * Sets the Page Name.
	 *
	 * @param pageName
	 */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * Sets the Style information. Will be used to modify look of the HTML.
	 *
	 * @param styleInfo
	 */
	public void setStyleInfo(String styleInfo) {
		this.styleInfo = styleInfo;
	}

	/**
	 * Gets the Survey Instance ID.
	 *
	 * @return String
	 */
	public String getSurveyInstanceID() {
		return surveyInstanceID;
	}

	/**
	 * Gets the Page Instance ID.
	 *
	 * @return String
	 */
	public String getPageInstanceID() {
		return pageInstanceID;
	}

	/**
	 * Sets the Page in HTML format.
	 *
	 * @param pageHTML
	 */
	public void setPageHTML(String pageHTML) {
		this.pageHTML = pageHTML;
	}

	/**
	 * Sets the customer survey requestId
	 *
	 * @param customerSurveyRequestID
	 */
	public void setCustomerSurveyRequestID(String customerSurveyRequestID) {
		this.customerSurveyRequestID = customerSurveyRequestID;
	}

	/**
	 * Sets the client locale on the Page object for use in dynamically formatting values.
	 *
	 * @param clientLocale the client locale to set
	 *
	 */
	public void setClientLocale(Locale clientLocale) {
		this.clientLocale = clientLocale;
	}

	/**
	 * Sets the Success Message.
	 *
	 * @param successMessage
	 */
	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}

	/**
	 * Sets the Error Message.
	 *
	 * @param errorMessage
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Sets the Lookup Value ID.
	 *
	 * @param lookupValueId
	 */
	public void setLookupValueId(String lookupValueId) {
		this.lookupValueId = lookupValueId;
	}

	/**
	 * Set the template name
	 * 
	 * @param templateName the template name
	 */
	public void setTemplateName(String templateName) {
		// templateName is static, so setting it on one SurveyPage changes the name used in log and
		// error messages by every instance.
		SurveyPage.templateName = templateName;
	}

	/**
	 * Returns the Page in HTML format.
	 *
	 * @return String
	 */
	public String getPageHTML() {
		return pageHTML;
	}

	/**
	 * Returns the Page Type.
	 *
	 * @return String
	 */
	public String getPageType() {
		return pageType;
	}

	/**
	 * Returns the Page Name.
	 *
	 * @return String
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * Returns the customer survey requestId
	 *
	 * @return String
	 */
	public String getCustomerSurveyRequestID() {
		return customerSurveyRequestID;
	}

	/**
	 * Allows the client's locale to be read from the page
	 *
	 * @return clientLocale the client locale
	 */
	public Locale getClientLocale() {
		return clientLocale;
	}

	/**
	 * Returns the success message.
	 *
	 * @return String
	 */
	public String getSuccessMessage() {
		return successMessage;
	}

	/**
	 * Returns the error message.
	 *
	 * @return String
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the Lookup Value Id.
	 *
	 * @return String
	 */
	public String getLookupValueId() {
		return lookupValueId;
	}

	/**
	 * Returns the Style information of this page.
	 *
	 * @return String
	 */
	public String getStyleInfo() {
		return styleInfo;
	}

	/**
	 * Retrieve information on page redirects.
	 *
	 * @return String
	 */
	public String getDisplayRedirectPage() {
		return displayRedirectPage;
	}

	/**
	 * Set whether or not a redirect should occur
	 *
	 * @param displayRedirectPage String
	 */
	public void setDisplayRedirectPage(String displayRedirectPage) {
		this.displayRedirectPage = displayRedirectPage;
	}



}

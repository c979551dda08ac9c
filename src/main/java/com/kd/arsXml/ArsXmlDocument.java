package com.kd.arsXml;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.Value;
import com.kd.arsXml.arxmlFormat.Attachment;
import com.kd.arsXml.arxmlFormat.FieldInfo;
import com.kd.arsXml.arxmlFormat.FieldValue;
import com.kd.arsXml.arxmlFormat.Instance;
import com.kd.arsXml.arxmlFormat.Remedy_Xml_Report;
import com.kd.arsXml.arxmlFormat.Xform;
import com.kd.arsXml.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * The XML document that contains the ARS entries.
 *
 */

@SuppressWarnings("nls")
public class ArsXmlDocument {


	@SuppressWarnings("unused")
	private String xmlHeaderInfo;
	private Remedy_Xml_Report remedyXMLReport;

	private String modelNode = "";
	private String mappingFile = "com/kd/arsXml/ARXMLMapping.xml";
	private Xform xForm;
	private File attachmentDirectory;
	private String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
	private String parentDirectory = "";
	private boolean customMappingFileSet = false;

	private static Logger logger;
	private static String loggerID = "AX::";
	private static String DEFAULT_LOGGER_CATEGORY = "com.kd.kineticSurvey";

	private Ars2Xml ars2xml;

	/**
	 * instantiates a default XML document.  Default mapping used for query is ARXML.
	 */
	public ArsXmlDocument() {
		// The logger is static, so creating any ArsXmlDocument replaces the logger used by all
		// instances.
		logger = Logger.getLogger(this.getClass());
		this.setRemedyXMLReport(new Remedy_Xml_Report());
	}
	/**
	 *
	 * instantiates a default XML document but sets given logger
	 * @param logger the Logger for this instance.
	 */
	public ArsXmlDocument(Logger logger) {
		ArsXmlDocument.logger = logger;
		this.setRemedyXMLReport(new Remedy_Xml_Report());
	}

	/**
	 * Creates an XML document
	 * @param ars2xml the parent Ars2xml object
	 * @param schema 		the schema to create
	 * @param entries the array of ARS entries that make up the document
	 * @param fileName the name of the XML file
	 * @return the file the document was written to
	 * @throws Exception if there is a problem converting the entry object into an XML document
	 */
	public File createForm(
				Ars2Xml ars2xml,
				String schema,
				Entry[] entries,
				String fileName)
					throws Exception {

		// Must come first: both later steps read the schema and cached fields through this parent
		// object.
		this.setArs2Xml(ars2xml);
		this.createXMLFormStructure(schema);
		this.createXMLFormData(schema, entries, fileName);
		// Marshals only after the form structure and data are built, since writeXMLFile reads the
		// Xform they populated.
		return this.writeXMLFile(fileName);
	}

	/**
	 * @param ars2x the parent Ars2Xml object
	 */
	private void setArs2Xml(Ars2Xml ars2x) {
		this.ars2xml = ars2x;
	}

	/**
	 * @return the parent Ars2Xml object
	 */
	private Ars2Xml getArs2Xml() {
		return this.ars2xml;
	}

	/**
	 * Creates the Xform element for the given schema.
	 * @param schema the schema to use to form the form structure
	 */
	private void createXMLFormStructure(String schema) {
		Xform xForm = new Xform();
		xForm.setId(schema);
		this.setXForm(xForm);
	}

	/**
	 * createXMLFormData: builds the instance node holding the field info and the entries.
	 *
	 * @param schema the ARS schema name that the entries data is derived from.
	 * @param entries the entries that are the payload of the document
	 * @param fileName the name of the document (the attachment directory
	 *                is created relative to it)
	 * @throws Exception if there is a problem retrieving data, creating the form, or
	 *                     writing elements into the structure.
	 */
	private void createXMLFormData(
			String schema,
			Entry[] entries,
			String fileName)
			throws Exception {

		Instance instanceNode = new Instance();
		FieldInfo fieldInfoNode = new FieldInfo();
		List<com.kd.arsXml.arxmlFormat.Entry> entryNodeList;

		entryNodeList = new ArrayList<com.kd.arsXml.arxmlFormat.Entry>();
		Map<String, Field> allDataFields =
				this.getArs2Xml().getAllDataFields();

		// the field info is taken from the fields of the first entry
		boolean firstPass = true;
		// The field list written to the document comes from the first entry only, so later entries
		// with extra field IDs produce values that have no matching field info.
		for (Entry thisEntry : entries) {
			com.kd.arsXml.arxmlFormat.Entry entryNode = new com.kd.arsXml.arxmlFormat.Entry();
			List<FieldValue>fieldValueList = new ArrayList<FieldValue>();

			if (firstPass) {

				List<com.kd.arsXml.arxmlFormat.Field> fieldList = new ArrayList<com.kd.arsXml.arxmlFormat.Field>();
				for(int fieldId : thisEntry.keySet()){
					Field aField = allDataFields.get(String.valueOf(fieldId));
					com.kd.arsXml.arxmlFormat.Field aFieldNode = new com.kd.arsXml.arxmlFormat.Field();
					aFieldNode.setFieldID(String.valueOf(fieldId));
					// Every field ID present in an entry must exist in allDataFields; a missing
					// one throws a NullPointerException here and at the data type lookup below.
					aFieldNode.setFieldName(aField.getName().toString());
					aFieldNode.setFieldType(Utils.decodeDataType(aField.getDataType()));
					fieldList.add(aFieldNode);
				}
				fieldInfoNode.setFields(fieldList);
				instanceNode.setFieldInfo(fieldInfoNode);
				firstPass = false;
			}

			for(int fieldId : thisEntry.keySet()){
				FieldValue fieldValueNode = new FieldValue();
				String fieldValueString;

				DataType thisDataType = DataType.toDataType(allDataFields.get(String.valueOf(fieldId)).getDataType());
				if ((thisEntry.get(fieldId) != null) && (thisEntry.get(fieldId).getValue() != null)) {

					if (thisDataType.equals(DataType.ATTACHMENT) ) {
						fieldValueString = null;
						String attachFileName;
						Attachment attachment;

						attachment = new Attachment();
						// Attachments are written as separate files next to the XML, and the node
						// stores only their relative file name.
						attachment.setLoc_type("1");
						attachFileName = this
								.writeAttachment(
												thisEntry,
												fieldId,
												this.getAttachmentDirectory(
														new File(
																new File(fileName)
																.getParent())));
						attachment.setFilename(attachFileName);
						fieldValueNode.setAttachment(attachment);

					}
					else if (thisDataType.equals(DataType.TIME_OF_DAY)
							|| thisDataType.equals(DataType.TIME)) {
							String time =((Value) thisEntry.get(fieldId)).getValue()
									.toString();
							// strip a surrounding "[Timestamp=...]" wrapper
							if (time.startsWith("[Timestamp=")) {
								// "[Timestamp=" is 11 characters; stripping it and the trailing
								// "]" turns "[Timestamp=1200]" into "1200".
								time = time.substring(11);
								time = time.substring(0, time.length() - 1);

							}
							fieldValueString = time;

					}
					else if(thisDataType.equals(DataType.DIARY)){
						fieldValueString = Utils.decodeDiary(
								((DiaryListValue)((Value)thisEntry.get(fieldId)).getValue()), 
								this.getDateFormat());
					}
					// field 15 is written with an empty value
					else if (fieldId == 15){
						// Field 15 is never exported with its real value, and unspoolEntries skips
						// it on import.
						fieldValueString = ""; 
					}
					else {
						// convert to String
						fieldValueString = ((Value)thisEntry.get(fieldId)).getValue().toString();
					}
				}
				else {
						// Absent values are kept as nodes with a null value so the field ID still
						// appears in the entry.
						fieldValueString = null;
				}
				fieldValueNode.setValue(fieldValueString);
				fieldValueNode.setFieldID(String.valueOf(fieldId));
				fieldValueList.add(fieldValueNode);
			}

			entryNode.setFieldValues(fieldValueList);
			entryNode.setEntryId(thisEntry.getEntryId());
			entryNodeList.add(entryNode);
		}
		instanceNode.setEntries(entryNodeList);
		if (logger.isDebugEnabled()) {
			if (entryNodeList != null && entryNodeList.size() > 0) logger.debug(loggerID + " created " + entryNodeList.size() + " entry nodes.");
			else  logger.debug(loggerID + " no entry nodes created.");
		}

		this.getXForm().setInstance(instanceNode);
	}

	private File getAttachmentDirectory(File exportDir) {

		// Created once per document and reused for every attachment; mkdir does not create missing
		// parents and its result is not checked.
		if (this.attachmentDirectory == null) {
				this.attachmentDirectory = new File(
							exportDir.getAbsolutePath()
							+ File.separatorChar
							+ this.getArs2Xml().getSchema());
				this.attachmentDirectory.mkdir();
		}
		return this.attachmentDirectory;

	}

	private String writeAttachment(Entry attEntry, int fieldId, File attachDirectory)
				throws Exception {

		Ars2Xml arxmlHelper = this.getArs2Xml();
		String returnValue = null;
		Value entryValue = (attEntry.get(fieldId));
		if(entryValue != null){
			AttachmentValue attachmentValue = (AttachmentValue)entryValue.getValue();
			// Keeps only the part after the last backslash, then after the last slash, so
			// "C:\\docs\\a.txt" or "x/y/a.txt" become "a.txt"; two attachments with the same base
			// name overwrite each other.
			StringBuffer currentName = new StringBuffer(attachmentValue.getName());
			if (currentName.indexOf("\\") != -1) {
				currentName = currentName
						.replace(
								0,
								currentName.lastIndexOf("\\")+1,
								"");
			}
			if (currentName.indexOf("/") != -1) {
				currentName = currentName
						.replace(
								0,
								currentName.lastIndexOf("/")+1,
								"");
			}
			String fileName = attachDirectory.getAbsolutePath()
					+ File.separatorChar
					+ currentName.toString();

			// Downloads the attachment content from the server directly into the target file.
			Ars2Xml.getContext().getEntryBlob( arxmlHelper.getSchema(),								
												attEntry.getEntryId(),
												fieldId,		
												fileName);								
			if (logger.isDebugEnabled()) logger.debug(loggerID + " wrote attachment file ["
+ fileName + "]");
			// The stored name is relative to the XML's directory, e.g. "MySchema/a.txt", which
			// unspoolEntries resolves against parentDirectory.
			returnValue = arxmlHelper.getSchema() + File.separator + currentName.toString();
		}
		else {
			if (logger.isDebugEnabled()) logger.debug(loggerID + " Attachment value was empty, no attachment written.");
		}
		return returnValue;

	}

	/**
	 * Writes out XML file from the XFormStructure and XFormData
	 *
	 * @param fileName the name of the file
	 * @return the File written out
	 * @throws Exception if there is a problem getting the mapping, making the entries data from the
	 *                   array of entries, or writing the XML file.
	 */
	private File writeXMLFile(String fileName)
			throws Exception {

		this.getRemedyXMLReport().setXform(this.getXForm());
		Mapping mapping = new Mapping();
		mapping.loadMapping(this.getMappingFileURL());
		File file = new File(fileName);
		// If marshal throws, the writer is not closed.
		FileWriter fw = new FileWriter(file);

		Marshaller marshaller = new Marshaller(fw);
		marshaller.setMapping(mapping);
		// Marshalling as a document emits the XML declaration at the top of the file.
		marshaller.setMarshalAsDocument(true);

		if (logger.isDebugEnabled()) logger.debug(loggerID + " invoking marshaller for XForm ID ["
+ this.getRemedyXMLReport().getXform().getId() + "].");
		marshaller.marshal(this.getRemedyXMLReport());
		fw.close();
		return file;
	}

	/**
	 * Creates entries from XML file.
	 *
	 * @param xmlFile the path of the XML file
	 * @return a List of Entry objects.
	 * @throws Exception if there is a problem unmarshaling the XML file
	 */
	@SuppressWarnings("deprecation")
	public List<Entry> unMarshall(String xmlFile) throws Exception {
		FileReader fr = new FileReader(xmlFile);
		Mapping mapping = new Mapping();
		mapping.loadMapping(this.getMappingFileURL());
		Unmarshaller unmarshaller = new Unmarshaller(mapping);
		// Validation is on, so the document must satisfy the mapped classes; whitespace is
		// preserved so values round-trip unchanged.
		unmarshaller.setValidation(true);
		unmarshaller.setWhitespacePreserve(true);

		Remedy_Xml_Report entryClasses = this.getRemedyXMLReport();
		if (logger.isDebugEnabled()) logger.debug(loggerID + " invoking unmarshaller on XML file [" + xmlFile + "].");

		entryClasses = (Remedy_Xml_Report) unmarshaller.unmarshal(fr);
		fr.close();

		return this.unspoolEntries(entryClasses.getXform());
	}

	/**
	 * Creates entries from XML file.
	 *
	 * @param xmlFile the path of the XML file.
	 * @param mappingFile the path of the mapping file.
	 * @return a List of Entry objects.
	 * @throws Exception if there is a problem unmarshalling the XML file
	 */
	public List<Entry> unMarshall(String xmlFile, String mappingFile)
			throws Exception {
		// Throws FileNotFoundException before parsing if the mapping file is missing, and marks
		// the mapping as custom so it is loaded from the filesystem rather than the classpath.
		this.setMappingFile(mappingFile);
		return this.unMarshall(xmlFile);
	}

	/**
	 * unspoolEntries converts the Xform data structure into a List of Entry objects
	 * @param xform the Xform object to be unspooled
	 * @return the list of Entry objects
	 */

	private List<Entry> unspoolEntries(Xform xform) throws Exception {

		List<Entry> arsEntries = new ArrayList<Entry>();
		List<com.kd.arsXml.arxmlFormat.Field> fieldInfos = xform.getInstance().getFieldInfo().getFields();
		 Iterator<com.kd.arsXml.arxmlFormat.Field> fieldInfoIter = fieldInfos.iterator();

	    Map<String, com.kd.arsXml.arxmlFormat.Field> fieldHash = new HashMap<String, com.kd.arsXml.arxmlFormat.Field>();

	    while(fieldInfoIter.hasNext()){
	    	com.kd.arsXml.arxmlFormat.Field fieldBean = fieldInfoIter.next();
	    	fieldHash.put(fieldBean.getFieldID(),
	    			fieldBean
	    			);
	    }

	    Iterator<com.kd.arsXml.arxmlFormat.Entry> entryIterator = xform.getInstance().getEntries().iterator();
	    while(entryIterator.hasNext()){
	    	Entry entry = new Entry(); 
	    	com.kd.arsXml.arxmlFormat.Entry entryBean = entryIterator.next();

	    	entry.setEntryId(entryBean.getEntryId());
	    	List<FieldValue> fieldValues = entryBean.getFieldValues();
	    	Iterator<FieldValue> fieldValueIterator = fieldValues.iterator();
			while (fieldValueIterator.hasNext()) {
				  FieldValue fieldValue = fieldValueIterator.next();
				  String fieldID = fieldValue.getFieldID();
				  if(fieldID == null || fieldID.length() == 0){
					  // A value without a field ID takes the ID of the field info at the same
					  // position, so values and field info must share the same order in that case.
					  com.kd.arsXml.arxmlFormat.Field fieldInfo = fieldInfos.get(fieldValues.indexOf(fieldValue));
					  fieldID = fieldInfo.getFieldID();	  
				  }				  
				  com.kd.arsXml.arxmlFormat.Field field = fieldHash.get(fieldID);				  
				  int dataType = 0;
				  try {
					  // The field type may be a numeric code or a name; names are translated by
					  // Utils.encodeDataType.
					  dataType = Integer.parseInt(field.getFieldType());
				  }
				  catch (Exception nonInteger){
					  dataType = Utils.encodeDataType(field.getFieldType());
				  }
				  // 7: time
				  if (dataType == 7) {
					  // Numeric times are kept as is; any other text is parsed with the date
					  // format and converted to epoch seconds, e.g. a date of epoch millis 1200000
					  // becomes "1200".
					  if (fieldValue.getValue() != null && fieldValue.getValue().length() > 0){
						  	String time = fieldValue.getValue();
						  	if (time.startsWith("[Timestamp=")) {
								time = time.substring(11);
								time = time.substring(0, time.length() - 1);
						  	}
							try {
								Long.valueOf(time);
							}
							catch (NumberFormatException nfe){
								SimpleDateFormat sdf = new SimpleDateFormat(this.getDateFormat());
								Date myDate = sdf.parse(time);
								fieldValue.setValue(Long.toString(myDate.getTime() / 1000));
							}
					  }
				// 11: attachment
				} else if (dataType == 11) {
					String attachId = fieldID;
					if (fieldValue.getAttachment()!= null &&
							fieldValue.getAttachment().getFilename() != null &&
							fieldValue.getAttachment().getFilename().length() > 0) {
						File attFile = new File(this.getParentDirectoryFile(), fieldValue.getAttachment().getFilename());
						// Only attachment files that resolve inside the parent directory and exist
						// are loaded; others are dropped silently.
						if(this.isInsideParentDirectory(attFile) && attFile.exists()){
							AttachmentValue aInfo = new AttachmentValue(attFile.getName(), attFile.getAbsolutePath());
							entry.put(Integer.decode(attachId), new Value(aInfo));
						}
					}

				}
				// Attachments are already added above and field 15 is never imported, so both are
				// skipped here.
				if (!fieldID.equals("15") && dataType != 11) {
					if(fieldValue.getValue() == null){ // null values become empty Values
						entry.put(Integer.decode(fieldID), new Value());
					}
					else {
						entry.put(Integer.decode(fieldID), new Value(fieldValue.getValue(), DataType.toDataType(dataType))); 
					}
				}
			} // End While over field Entries
	    	arsEntries.add(entry);
	    }

		if (logger.isDebugEnabled()) {
			if (arsEntries != null && arsEntries.size() > 0) logger.debug(loggerID + " unspooled " + arsEntries.size() + " entries.");
			else  logger.debug(loggerID + " unspooled zero entries");
		}
		return arsEntries;
	}

	private boolean isInsideParentDirectory(File file) throws IOException {
		String basePath = new File(this.getParentDirectoryFile(), ".").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps a sibling such as "/data2" from matching base "/data".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	private File getParentDirectoryFile() {
		String parent = this.getParentDirectory();
		return new File(parent == null || parent.length() == 0 ? "." : parent);
	}

	/**
	 * @return the xmlHeaderInfo
	 */
	private String getXmlHeaderInfo() {
		return this.xmlHeaderInfo;
	}

	/**
	 * @param string the xmlHeaderInfo to set
	 */
	private void setXmlHeaderInfo(String string) {
		this.xmlHeaderInfo = string;
	}

	/**
	 * @return the report root object
	 */
	private Remedy_Xml_Report getRemedyXMLReport() {
		return this.remedyXMLReport;
	}

	/**
	 * @param classes the report root object to set
	 */
	private void setRemedyXMLReport(Remedy_Xml_Report classes) {
		this.remedyXMLReport = classes;
	}

	/**
	 * Returns the xForm.
	 * @return Xform
	 */
	private Xform getXForm() {
		return this.xForm;
	}

	/**
	 * Sets the xForm.
	 * @param form The xForm to set
	 */
	private void setXForm(Xform form) {
		this.xForm = form;
	}

	/**
	 * Construct the mapping URL, using the classloader
	 *
	 * @return the URL to the mapping
	 * @throws Exception if the mapping URL cannot be found.
	 */
	private URL getMappingFileURL() throws Exception {

		URL url;

		if (this.customMappingFileSet) {
			File file = new File(this.getMappingFile());
			// File.toURL is deprecated but produces a file URL for a filesystem path.
			url = file.toURL();
		}
		else {
			// The default mapping is loaded as a classpath resource, so it must be packaged with
			// the classes.
			url = this.getClass().getClassLoader().getResource(this.getMappingFile());
		}

		if (url == null){
			logger.debug(loggerID + " URL " + this.getMappingFile() + " for mapping not found.");
			throw new Exception("URL for mapping not found: "
 + this.getMappingFile());
		}

		return url;
	}
	/**
	 * @return the name of the mapping file
	 */
	private String getMappingFile() {
		return this.mappingFile;
	}

	/**
	 * set the name of the mapping file
	 *
	 * @param file the full name of the mapping file, including local directory
	 * @throws FileNotFoundException if the mapping file cannot be found.
	 */
	private void setMappingFile(String file) throws FileNotFoundException {
		this.mappingFile = file;
		File myFile = new File(file);
		// The path is stored before the existence check, so a failed call still changes
		// mappingFile while leaving customMappingFileSet unchanged.
		if (!myFile.exists()) {
			logger.debug(loggerID + " mapping file " + file + " not found.");
			throw new FileNotFoundException("Mapping File Not Found: " + file);
		}
		this.customMappingFileSet = true;
	}

	/**
	 * Sets the date Format.  The default format is yyyy-MM-dd'T'HH:mm:ssZ
	 * @param aDateFormatString The dateFormat to set
	 */
	public void setDateFormat(String aDateFormatString) {
		// Used both to format diary entries on export and to parse non-numeric times on import, so
		// both sides need the same format.
		this.dateFormat = aDateFormatString;
	}

	/**
	 * Set the parent directory of the XML document for the importation of the
	 *       attachment files. The default is the current working directory.
	 * @param parent the dir of the parent directory to set
	 */
	public void setParentDirectory(String parent) {
		this.parentDirectory = parent;
	}

	/**
	 * Get the format for dates
	 * @return String
	 */

	public String getDateFormat() {
		
		return dateFormat;
	}

	/**
	 *
	 * @return String
	 */
	public String getParentDirectory() {
		return this.parentDirectory;
	}
}

package com.kd.arsXml;

import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.EntryKey;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldCriteria;
import com.bmc.arsys.api.QualifierInfo;
import com.kd.arsHelpers.ArsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 	Ars2Xml converts ARS entries into XML.  XML files can be created from
 * 		an array of ARS entry objects or from a query qualification
 * 	XML file attachments are written to their own directory
 *
 */

@SuppressWarnings("nls")
public class Ars2Xml {

	/**
	 * Static, so every Ars2Xml instance shares one server context and the last constructor call
	 * wins for all of them, including the static getContext() used by ArsXmlDocument.
	 */
	private static ARServerUser context;
	private String schema;
	private String fileName;

	private EntryKey[] entryKeys;
	private Map<String, Field> allDataFields;
	private boolean nonStandardFieldsAsString;
	private Entry[] entries;
	private String exportDirectory;

	@SuppressWarnings("unused")
	private static Logger logger;
	private static String loggerID = "AX::";
	private static String DEFAULT_LOGGER_CATEGORY = "com.kd.kineticSurvey";

	/**
	 *
	 * Constructs an Ars2Xml object
	 *
	 * @param context ArsServerUser context.
	 * @param schema ARS schema to retrieve entries from
	 * @param fileName the name of the xml file to write to.
	 */

	public Ars2Xml(ARServerUser context, String schema, String fileName)
	{
		super();
		// The logger is static and reassigned on each construction; it must be set before any
		// method below logs, since they call it without a null check.
		logger = Logger.getLogger(DEFAULT_LOGGER_CATEGORY);
		this.setContext(context);
		this.setSchema(schema);
		this.setFileName(fileName);
		if (logger.isDebugEnabled()) logger.debug(loggerID + " Ars2Xml constructed.");
	}

	/**
	 * Creates the entries array given a schema and a query qualification
	 *
	 * @return the entries array from the inputted parameters
	 * @throws Exception if there is a problem retrieving data from the schema
	 */

	private Entry[] createEntries (QualifierInfo qualifier)
			throws Exception
	{
		FormData formData = new FormData();
		Entry[] entries = formData.createEntries(this.getSchema(), qualifier);
		// Remembers the keys of the fetched entries so callers can use them as parent keys for a
		// child export.
		this.setEntryKeys(formData.getEntryKeys());
		return entries;
	}

	/**
	 * Creates the entries array from parent key array, foreign key and query qualification
	 *
	 * @param parentKeys the keys to the parent entries
	 * @param childForeignKey the name of the foreign key in the child schema
	 * @param addlQualifier the qualification used to retrieve the entries from the child schema
	 * @return an array of child entries whose childFieldKey matches any of the keys from the
	 *              parent key array
	 * @throws Exception if there is a problem fetching records from the child schema
	 */

	private Entry[] createEntries (EntryKey[] parentKeys, String childForeignKey, String addlQualifier)
			throws Exception
	{
		FormData formData = new FormData();
		Entry[] entries = formData.createEntries(this.getSchema(), parentKeys,
				childForeignKey, addlQualifier);
		this.setEntryKeys(formData.getEntryKeys());

		return entries;
	}

	/**
	 * Create XML from query qualification
	 * @param qualifier the qualification used to retrieve entries from the schema
	 * @throws Exception if there is a problem retrieving the entries from the schema
	 */

	public File createXMLFile(QualifierInfo qualifier) throws Exception {

		Entry[] entries = this.createEntries(qualifier);
		return this.createXMLFile(entries);
	}

	/**
	 * Creates XML from List of SimpleEntry objects.
	 *
	 * @param aSimpleEntryList a list of SimpleEntry objects.
	 * @return a File object, or null if the list is empty.
	 * @throws Exception if there is a problem retrieving the entries from the schema
	 */

	public File createXMLFile(List aSimpleEntryList) throws Exception
	{
		File returnFile = null;
		// An empty list returns null without touching the server; a null list throws here.
		if(aSimpleEntryList.size() > 0)
		{
			ArsHelper helper = new ArsHelper(this.getContext(), this.getSchema());
			// Passes the static context explicitly, which is the same object getContext() returns.
			Entry[] aSchemaList = helper.transformToArsEntryArray(aSimpleEntryList, context);
			returnFile = createXMLFile(aSchemaList);
		}
		return returnFile;
	}

	/**
	 * Creates an XML file from the entries array
	 *
	 * @param entries array of entry objects to be written to xml file
	 * @return the file to which the entries were written
	 * @throws Exception if there is a problem writing the entries to the xml file
	 */

	public File createXMLFile (Entry[] entries) throws Exception {

		File file;

		// A null array yields a null File and leaves the stored entries unchanged; an empty array
		// still writes a document with no entry nodes.
		if (entries != null) {

			this.setEntries(entries);
			ArsXmlDocument xmlDoc = new ArsXmlDocument(logger);
			// Reads the field fileName, so setFileName must be called before this if the target
			// changes after construction.
			file = xmlDoc.createForm(this, this.schema, entries, fileName);
			if (logger.isDebugEnabled()) { logger.debug(loggerID + " created XML file ["
 + file.getName()
 + "].");}

		} else {

			if (logger.isDebugEnabled()) {logger.debug(loggerID + " no XML file created.");}
			file = null;
		}

		return file;

	}

	/**
	 *
	 * Retrieve entries matching a parent array and foreign key field
	 *
	 * @param parentKeys the keys to the parent records
	 * @param childForeignKeyField the foreign key field in the child schema
	 * @param addlQualifier an additional qualifier for the child entries
	 * @return the file the child entries were written to
	 * @throws Exception if there is a problem creating the xml file from the child entries
	 */

	public File createXMLFile (
			EntryKey[] parentKeys,
			String childForeignKeyField,
			String addlQualifier)
			throws Exception {

		Entry[] entries = this.createEntries(parentKeys, childForeignKeyField, addlQualifier);
		return this.createXMLFile(entries);
	}

	/**
	 * Returns the ArsServerUser.
	 * @return ARServerUser
	 */
	public static ARServerUser getContext() {
		return context;
	}

	/**
	 * Sets the ArsServerUser
	 * @param context The ArsServerUser to set
	 */
	private void setContext(ARServerUser context) {
		// Writes the shared static field, so constructing another Ars2Xml changes the context seen
		// by every existing instance.
		Ars2Xml.context = context;
	}

	/**
	 * Returns the schema.
	 * @return String
	 */

	public String getSchema() {
		return schema;
	}

	/**
	 * Sets the schema.
	 * @param schema The schema to set
	 */
	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * Returns the fileName.
	 * @return String
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the fileName.
	 * @param fileName The fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the entry keys.
	 * @return EntryKey[]
	 */

	public EntryKey[] getEntryKeys() {
		return entryKeys;
	}

	/**
	 * Sets the entry keys.
	 * @param entryKeys The entry keys to set
	 */
	private void setEntryKeys(EntryKey[] entryKeys) {
		this.entryKeys = entryKeys;
	}

	/**
	 * Returns all the data fields from the target schema
	 * @return Map
	 * @throws Exception if there is a problem retrieving the fields from the schema
	 */

	public Map<String, Field> getAllDataFields()
			throws Exception
	{
		// Fetched from the server once and cached; later schema changes through setSchema do not
		// refresh this map unless setAllDataFields is called.
		if (this.allDataFields == null) {
			this.allDataFields = new HashMap<String, Field>();
			FieldCriteria fc = new FieldCriteria();
			fc.setRetrieveAll(true);
			// The map is keyed by the field ID as a decimal string, e.g. field 8 is stored under
			// "8", matching the lookups in ArsXmlDocument.
			List<Field> fieldList =
				Ars2Xml.getContext().getListFieldObjects(this.getSchema(), 1, 0L, fc);
			for(Field aField : fieldList){
				this.allDataFields.put(String.valueOf(aField.getFieldID()), aField);
			}
		}

		if (logger.isDebugEnabled()) {
			// After the branch above the map is never null, so the else branch is reached only if
			// setAllDataFields(null) raced or was followed by another setter.
			if (this.allDataFields != null) {logger.debug(loggerID + " returning " + this.allDataFields.size() + " Data Fields.");}
			else logger.debug(loggerID + " no Data Fields returned.");
		}
		return this.allDataFields;
	}

	/**
	 * Sets all Data fields
	 * @param allFields the fields
	 */
	protected void setAllDataFields(Map<String, Field> allFields) {
		this.allDataFields = allFields;
	}

	/**
	 * Returns the nonStandardFieldsAsString
	 * <br> default: false
	 * @return boolean
	 */

	public boolean isNonStandardFieldsAsString() {
		return nonStandardFieldsAsString;
	}

	/**
	 * Sets the nonStandardFieldsAsString.
	 *
	 * @param nonStandardFieldsAsString The nonStandardFieldsAsString to set
	 */
	public void setNonStandardFieldsAsString(boolean nonStandardFieldsAsString) {
		this.nonStandardFieldsAsString = nonStandardFieldsAsString;
	}

	/**
	 * Returns the entries.
	 * @return Entry[]
	 */
	public Entry[] getEntries() {
		return entries;
	}


	/**
	 * Returns the exportDirectory.
	 * @return String
	 */
	public String getExportDirectory() {
		return exportDirectory;
	}

	/**
	 * Sets the entries.
	 * @param entries The entries to set
	 */

	public void setEntries(Entry[] entries) {
		this.entries = entries;
	}

	/**
	 * Sets the exportDirectory.
	 *
	 * @param exportDirectory The exportDirectory to set
	 */

	public void setExportDirectory(String exportDirectory) {
		this.exportDirectory = exportDirectory;
	}
}

package com.norlelio.ksr.installer;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldCriteria;
import com.bmc.arsys.api.GroupInfo;
import com.bmc.arsys.api.StatusInfo;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;
import com.norlelio.ksr.Version;
import com.norlelio.ksr.installer.models.Group;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * This class is responsible for importing data into the Remedy.
 */
public class DataMigrator {

    /*----------------------------------------------------------------------------------------------
	 * CONSTANTS
	 *--------------------------------------------------------------------------------------------*/

    /** The constant used to instantiate the logging instance for this class. */
    private static final Logger logger = Logger.getLogger(DataMigrator.class);
    
    /** The constants used to reference different applications objects. */
    public static class ImportFile {
        public static final String DATA_IMPORT_LIST = "/data/importList.txt";
        public static final String GROUP_FILE       = "/data/Group.json";
    }
    
    /** The list of data migration class objects. */
    public static final List<Class> DATA_MIGRATION_CLASSES = new ArrayList<Class>() {};
    
    /*----------------------------------------------------------------------------------------------
	 * DATA MEMBERS
	 *--------------------------------------------------------------------------------------------*/
    /** The installation configuration properties.  */
    private Map<String,String> configProperties;
    
    /** The installation Task Server properties.  */
    private Map<String,String> taskServerProperties;
    
    /** The Administrative user that will process the configuration files. */
    private ARServerUser adminUser;
    
    /** The list of group object instances. */
    private List<Group> groupObjects = new ArrayList<>();
    
    /** The list of data object instances. */
    private List<Data> dataObjects = new ArrayList<>();

    /** A map of the group ids to the group info of the groups that already exist. */
    private Map<Integer,GroupInfo> existingGroups = new TreeMap<>();
    
    /** The setup action currently being executed */
    private String setupAction;
    
    /*----------------------------------------------------------------------------------------------
	 * CONSTRUCTORS
	 *--------------------------------------------------------------------------------------------*/
    
    /**
     * Instantiates an instance of this class that is responsible for Application Object management.
     */
    public DataMigrator(
        ARServerUser arServerUser, Map<String,String> configProperties, 
        Map<String,String> taskServerProperties, String setupAction)
    {
        if (arServerUser == null) {
            throw new IllegalArgumentException(
                "The installation process cannot continue without an Administrator User.");
        }
        else {
            try {
                if (!arServerUser.isAdministrator()) {
                    throw new IllegalArgumentException(
                        "The Remedy user account must be an Administrator.");
                }
            }
            catch (ARException e) {
                throw new RuntimeException(e);
            }
        }

        this.adminUser = arServerUser;
        this.configProperties = configProperties;
        this.taskServerProperties = taskServerProperties;
        this.setupAction = setupAction;
    }
    
    
    /*----------------------------------------------------------------------------------------------
	 * PUBLIC METHODS
	 *--------------------------------------------------------------------------------------------*/
    
    /**
     * Loads a list of data descriptor files that reference additional data files.
     */
    public void load(String installerDirectoryPath)
        throws DataMigrationException
    {
        // The list file sits at the installer directory plus "/data/importList.txt"; data files
        // themselves are resolved with File.separator below.
        File listFile = new File(installerDirectoryPath + ImportFile.DATA_IMPORT_LIST);
        
        if (!listFile.exists()) {
            throw new DataMigrationException("Unable to locate data import list file: \"" + 
                listFile.getName() + "\".");
        }
        else if(!listFile.canRead()) {
            throw new DataMigrationException("The data import list file exists, but the application "+
                "does not have read access to it: \"" + listFile.getName() + "\".");
        }
        else if(listFile.isDirectory()) {
            throw new DataMigrationException("The data import list expects the name of a file, "+
                "not a directory: \"" + listFile.getName() + "\".");
        }
        
        // Open a file reader 
        BufferedReader reader = null;
        String dataFileName = null;
        try {
            // A failed open leaves reader null, so the close in the catch block never runs; the
            // exception is rethrown with the list file name.
            reader = new BufferedReader(new FileReader(listFile));
        }
        catch (FileNotFoundException e) {
            try {
                if (reader != null) { reader.close(); }
            }
            catch(IOException ioe) {}

            throw new DataMigrationException("Unable to locate data import descriptor: \""+ 
                listFile.getName() + "\".", e);
        }

        // Iterate through all the data files to import and add Installer data objects.
        try {
            String currentLine;
            // Lines that are blank or start with "#" or "//" after trimming are skipped, so the
            // list may hold comments and empty lines.
            while ((currentLine = reader.readLine()) != null) {
                // Skip blank lines or the file can have comments in it.
                if (StringUtils.isNotBlank(currentLine.trim()) && 
                    !currentLine.trim().startsWith("#") && !currentLine.trim().startsWith("//"))
                {
                    // Strip off the leading or trailing whitespace.
                    dataFileName = currentLine.trim();
                    String dataFilePath = installerDirectoryPath + File.separator + "data" + 
                        File.separator + dataFileName;
                    
                    // The KS_RQT_TaskServer data file is loaded only when the setup action is
                    // exactly "install"; on any other action it is skipped entirely.
                    if ("KS_RQT_TaskServer.json".equals(dataFileName)) {
                        if ("install".equals(this.setupAction)) {
                            dataObjects.addAll(loadDataFile(adminUser, dataFilePath, configProperties));
                        } 
                    }
                    else {
                        // Add all of the objects in the data file to a data objects list.
                        dataObjects.addAll(loadDataFile(adminUser, dataFilePath, configProperties));
                    }
                }
            }
        }
        catch(Exception e) {
            // Any failure while reading or loading a listed file aborts the whole load, so files
            // listed earlier stay in dataObjects but later ones are never read.
            throw new DataMigrationException(e);
        }
        finally {
            // Closes the reader used to read the import list.
            try { reader.close(); } catch (IOException e) { }
        }
    }
    
    
    /**
     * Loads the group data file and validates that its groups don't conflict with existing ones.
     * @param installerDirectoryPath
     * @throws DataMigrationException 
     */
    @SuppressWarnings("unchecked")
    public void loadGroups(String installerDirectoryPath)
        throws DataMigrationException
    {
        // Group.json is read from the installer directory plus "/data/Group.json"; a missing file
        // surfaces as a DataMigrationException from the catch below.
        File groupDataFile = new File(installerDirectoryPath + ImportFile.GROUP_FILE);

        // Open the file reader
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(groupDataFile);
        
            // Read the file into a JSONObject
            JSONObject dataObject = (JSONObject)JSONValue.parse(fileReader);
        
            // Get the "data" array within the JSONObject
            List<Map<String, Object>> data = (List) dataObject.get("data");
        
            // Set Group objects for each JSON object within the data array
            for (Map<String, Object> groupDataObject : data) {
                groupObjects.add(new Group((JSONObject) groupDataObject));
            }
        }
        catch(Exception e) {
            throw new DataMigrationException(e);
        } 
        finally {
            try {
                if (fileReader != null) { fileReader.close(); }
            } 
            catch (Exception e) {}
        }
        
        // Validate that the groups in the import either don't exist or don't conflict.
        
        // Create a local map of conflicting groups.
        Map<Integer,String> conflictingGroups = new TreeMap<>();

        // Create a cache of all of the group objects on the system.
        try {
            // Every group on the server is cached by id so both the conflict check here and
            // processGroup can test whether an id is taken.
            List<GroupInfo> existingGroupInfoList = this.adminUser.getListGroup(null,null);

            for (GroupInfo groupInfo: existingGroupInfoList) {
                existingGroups.put(groupInfo.getId(), groupInfo);
            }

        }
        catch(ARException e) {
            throw new DataMigrationException(e);
        }

        // A conflict is an imported id that already exists under a different name; an id that
        // exists with the same name is accepted and later skipped by processGroup.
        for (Group group : groupObjects) {
            if (existingGroups.containsKey(group.getGroupId())) {
                for (String name : existingGroups.get(group.getGroupId()).getGroupNames()) {
                    if (!group.getGroupName().equals(name)) {
                        // Only one conflicting name per id is kept, because a later name for the
                        // same id overwrites the earlier one in the map.
                        conflictingGroups.put(group.getGroupId(),name);
                    }
                    // else the group already exists and matches with id and name
                }
            }
        }

        // All conflicts are reported together in one exception, one line per id in ascending id
        // order from the TreeMap.
        if (!conflictingGroups.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder();

            for (Map.Entry<Integer,String> conflictingGroup : conflictingGroups.entrySet()) {
                errorMessage.append("Group ID ").append(conflictingGroup.getKey()).
                    append(" is already in use by \"").append(conflictingGroup.getValue()).
                    append("\"\n");
            }

            throw new GroupConflictException(errorMessage.toString());
        }

    }

    
    /**
     * Process all of the information about the group using the defined ARServerUser instance.
     * @param group
     * @throws DataMigrationException 
     */
    public void processGroup(Group group)
        throws DataMigrationException
    {
        // Create the group.
        if (!existingGroups.containsKey(group.getGroupId())) {
            // A group is created only when its id was absent when loadGroups ran, so loadGroups
            // must be called first or every group is created.
            try {
                adminUser.createEntry("Group", group.toEntry());
                logger.info("  Imported Group \"" + group.getGroupName() + "\".");
            }
            catch (ARException e) {
                throw new DataMigrationException("Failed to import the \"" + group.getGroupName() +
                    "\" group.", e);
            }
        }
    }
    
    
    /**
     * Process a data record using the defined ARServerUser instance.
     * @param data
     * @throws DataMigrationException 
     */
    public void processData(Data data)
        throws DataMigrationException
    {
        // ConfigurationValue data is special so process it differently.
        if ("KS_SRV_ConfigurationValue".equals(data.getFormName())) {
            // Each special form takes its own path, and only the final branch uses the plain
            // duplicate check; Task Server and Version records are created without any existence
            // check.
            processConfigurationValueData(data);
        }
        // If this is schedule data then make sure we load data into the Next Run date field 
        else if ("KS_ACC_Schedule".equals(data.getFormName())) {            
            processScheduleData(data);
        }
        // If we are loading TaskServer data, add the Task Server properties to the record.
        else if ("KS_RQT_TaskServer".equals(data.getFormName())) {
            processTaskServerData(data);
        }
        // If we are loading Version data, set the value from the Version class.
        else if ("KS_SRV_Version".equals(data.getFormName())) {
            processVersionData(data);
        }
        // Otherwise, just process the data as normal.
        else {
            boolean recordExists = false;
            // A null qualification means no duplicate qualifier fields were given, so the record
            // is always created.
            String qualification = buildQualification(data, data.getDuplicateRecordQualifierFieldNames());


            // Check if data record exists and set marker if it does.
            if (qualification != null) {
                try {
                    List<Entry> existingEntries = adminUser.getListEntryObjects(
                        data.getFormName(), 
                        (qualification != null)?adminUser.parseQualification(data.getFormName(), qualification):null, 
                        0, 1, null, null, false, null);
                    
                    if (existingEntries != null && !existingEntries.isEmpty()) {
                        recordExists = true;
                    }
                }
                catch(ARException e) {
                    throw new DataMigrationException("There was an exception processing data for " +
                        "form \"" + data.getFormName() + "\".", e);
                }
            }
            

            // If the data file has specified that this purported duplicate record should be 
            //  ignored then do so.
            if (recordExists) {
                logger.info("  Data record already exists on form \"" + data.getFormName() + "\" " + 
                    "for qualification \"" + qualification + "\".");
            }
            // Otherwise let's iterate through the base list.
            else {
                // Build an entry with all of the specified values.
                Entry entry = new Entry();
                for (Map.Entry<String,Object> fieldNameValue : data.getRecord().entrySet()) {
                    String fieldName = fieldNameValue.getKey();
                    Field field = data.getFieldMap().get(fieldName);
                    // A record key that names no field on the form aborts processing rather than
                    // silently dropping the value.
                    if (field == null) {
                        throw new DataMigrationException("Specified data field name " + fieldName + 
                            " does not exist on form: " + data.getFormName());
                    }
                    entry.put(field.getFieldID(), data.getFieldValue(field, fieldNameValue.getValue()));
                }

                // Create the entry.
                try {
                    adminUser.createEntry(data.getFormName(), entry);
                    logger.info("  Imported data record to form \"" + data.getFormName() + "\".");
                }
                catch (ARException e) {
                    throw new DataMigrationException(e);
                }

            }
        }
    }

    /**
     * Builds the Task Server record and adds the server name, auth token and web URL from the Task
     * Server properties.
     */
    private void processTaskServerData(Data data) throws DataMigrationException 
    {
        // Create the entry and add all of the values obtained from the definition form.
        Entry entry = new Entry();
        for (Map.Entry<String, Object> fieldNameValue: data.getRecord().entrySet()) {
            String fieldName = fieldNameValue.getKey();
            Field field = data.getFieldMap().get(fieldName);
            if (field == null) {
                throw new DataMigrationException("Specified data field name " + fieldName + 
                    " does not exist on form: " + data.getFormName());
            }
            entry.put(field.getFieldID(), data.getFieldValue(field, fieldNameValue.getValue()));
        }

        // Add the server name, auth token and webURL and create the TaskServer data record now
        if (taskServerProperties != null) {
            String serverName = taskServerProperties.get("serverName");
            String authToken = taskServerProperties.get("authToken");
            String webUrl = taskServerProperties.get("webURL");
            if (StringUtils.isNotBlank(serverName)) {
                // Fields 700000000 to 700000002 take the server name, auth token and web URL and
                // override any values for those ids from the data file; the token and URL may be
                // null.
                entry.put(700000000, new Value(serverName));
                entry.put(700000001, new Value(authToken));
                entry.put(700000002, new Value(webUrl));

                // Create the entry.
                try {
                    adminUser.createEntry(data.getFormName(), entry);
                    logger.info("  Imported data record to form \"" + data.getFormName() + "\".");
                }
                catch (ARException e) {
                    throw new DataMigrationException(e);
                }
            }
        }
    }
    
    
    /**
     * Creates a configuration value record unless a matching one exists, then fills field
     * 536870913 from the install properties chosen by configuration type.
     */
    @SuppressWarnings("unchecked")
    private void processConfigurationValueData(Data data)
        throws DataMigrationException
    {
        List<String> duplicateRecordFieldNames = new ArrayList<String>();
        if (data.getDuplicateRecordQualifierFieldNames() != null) {
            duplicateRecordFieldNames.addAll(data.getDuplicateRecordQualifierFieldNames());
        }
        
        // Add extra field names based on configuration types to ensure the right records get 
        // added/modified.  Otherwise a single Task Tree Type or Web Server gets inserted and
        // it should have many with different values.  Though only two will be looked for.
        if ("Task Tree Type".equals(data.getRecord().get("ConfigurationType")) || 
            "Web Servers List".equals(data.getRecord().get("ConfigurationType"))) 
        {
            // "Task Tree Type" and "Web Servers List" may have several rows per type, so the
            // viewer value is added to the duplicate key to keep distinct rows from matching each
            // other.
            duplicateRecordFieldNames.add("ConfigurationValue_Viewer");
        }
        
        boolean recordExists = false;
        String qualification = buildQualification(data, duplicateRecordFieldNames);
        
        // Check if data record exists and set marker if it does.
        if (qualification != null) {
            try {
                List<Entry> existingEntries = adminUser.getListEntryObjects(
                    data.getFormName(), 
                    (qualification != null)?adminUser.parseQualification(data.getFormName(), qualification):null, 
                    0, 1, null, null, false, null);

                if (existingEntries != null && !existingEntries.isEmpty()) {
                    recordExists = true;
                }
            }
            catch(ARException e) {
                throw new DataMigrationException(e);
            }
        }
        
        // If the data file has specified that this purported duplicate record should be ignored 
        // then do so.
        if (recordExists) {
            logger.info("  Data record already exists on form \"" + data.getFormName() + "\" " + 
                "for qualification \"" + qualification + "\".");
        }
        // Otherwise let's iterate through the base list.
        else {
            // Build an entry with all of the specified values.
            Entry entry = new Entry();
            for (Map.Entry<String,Object> fieldNameValue : data.getRecord().entrySet()) {
                String fieldName = fieldNameValue.getKey();
                Field field = data.getFieldMap().get(fieldName);
                if (field == null) {
                    throw new DataMigrationException("Specified data field name " + fieldName + 
                        " does not exist on form: " + data.getFormName());
                }
                entry.put(field.getFieldID(), data.getFieldValue(field, fieldNameValue.getValue()));
            }
            
            // The entry whilst building could use some last minute massaging to be perfect.
            if (configProperties != null) {
                // Get the configuration type from the data entry.
                String configurationType = (entry.get(Integer.valueOf(8)) != null?
                    ((Value)entry.get(Integer.valueOf(8))).getValue().toString() : null);
                // Get the specific parameters from the Map and prepopulate them into the data. 
                //  None of this will work if the Field with Field Id = 536870913 is not called 
                //  ConfigurationValue.
                if ("Default Task Version".equals(configurationType)) {
                    String parameterValue = configProperties.get("defaultTaskVersion");
                    if (StringUtils.isNotBlank(parameterValue)) {
                        // An override is applied only when the matching property is not blank;
                        // otherwise the value from the data file stays.
                        entry.put(536870913, new Value(parameterValue));
                    }
                }
                else if ("Default Kinetic Task Server".equals(configurationType)) {
                    String parameterValue = configProperties.get("defaultTaskServer");
                    if (StringUtils.isNotBlank(parameterValue)) {
                        entry.put(536870913, new Value(parameterValue));
                    }
                }
                else if ("Default Web Server".equals(configurationType)) {
                    String parameterValue = configProperties.get("defaultWebServer");
                    if (StringUtils.isNotBlank(parameterValue)) {
                        entry.put(536870913, new Value(parameterValue));
                    }
                }
                else if ("Escalation AR Server".equals(configurationType)) {
                    String parameterValue = configProperties.get("escalationServer");
                    if (StringUtils.isNotBlank(parameterValue)) {
                        entry.put(536870913, new Value(parameterValue));
                    }
                }
                else if ("Mid-Tier Server Name".equals(configurationType)) {
                    String parameterValue = configProperties.get("midtierServer");
                    if (StringUtils.isNotBlank(parameterValue)) {
                        entry.put(536870913, new Value(parameterValue));
                    }
                }
                else if ("Web CSRF Protection".equals(configurationType)) {
                   // Disable the CSRF Protection if this is an upgrade.
                   if ("upgrade".equals(setupAction)) {
                      // On an upgrade, CSRF protection is always written as "DISABLED", whatever
                      // the data file holds; on any other action the file value is kept.
                      entry.put(536870913, new Value("DISABLED"));
                   }
                }
                else if ("Request License Key".equals(configurationType)) {
                    String parameterValue = configProperties.get("licenseRequest");
                    if (StringUtils.isNotBlank(parameterValue)) {
                        entry.put(536870913, new Value(parameterValue));
                    }
                }
                else if ("Survey License Key".equals(configurationType)) {
                    String parameterValue = configProperties.get("licenseSurvey");
                    if (StringUtils.isNotBlank(parameterValue)) {
                        entry.put(536870913, new Value(parameterValue));
                    }
                }
                else if ("Manager License Key".equals(configurationType)) {
                    String parameterValue = configProperties.get("licenseManager");
                    if (StringUtils.isNotBlank(parameterValue)) {
                        entry.put(536870913, new Value(parameterValue));
                    }
                }
            }
            
            // Create the entry.
            try {
                adminUser.createEntry(data.getFormName(), entry);
                logger.info("  Imported data record to form \"" + data.getFormName() + "\".");
            }
            catch(ARException e) {
                throw new DataMigrationException(e);
            }
        }
    }


    /**
     * Creates a schedule record unless a duplicate exists, and sets its next run time to now.
     */
    @SuppressWarnings("unchecked")
    public void processScheduleData(Data data)
        throws DataMigrationException
    {
        String qualification = buildQualification(data, data.getDuplicateRecordQualifierFieldNames());
        boolean recordExists = false;
        
        // Check if data record exists and set marker if it does.
        if (qualification != null) {
            try {
                List<Entry> existingEntries = adminUser.getListEntryObjects(
                    data.getFormName(), 
                    (qualification != null)?
                        adminUser.parseQualification(data.getFormName(), qualification):null, 
                            0, 1, null, null, false, null);

                if (existingEntries != null && !existingEntries.isEmpty()) {
                    recordExists = true;
                }
            }
            catch(ARException e) {
                throw new DataMigrationException(e);
            }
        }
        
        // If the data file has specified that this purported duplicate record should be ignored 
        // then do so.
        if (recordExists) {
            logger.info("  Data record already exists on form \"" + data.getFormName() + "\" " + 
                "for qualification \"" + qualification + "\".");
        }
        // Otherwise let's iterate through the base list.
        else {
            // Build an entry with all of the specified values.
            Entry entry = new Entry();
            for (Map.Entry<String,Object> fieldNameValue : data.getRecord().entrySet()) {
                String fieldName = fieldNameValue.getKey();
                Field field = data.getFieldMap().get(fieldName);
                if (field == null) {
                    throw new DataMigrationException("Specified data field name " + fieldName + 
                        " does not exist on form: " + data.getFormName());
                }
                entry.put(field.getFieldID(), data.getFieldValue(field, fieldNameValue.getValue()));
            }
            
            // Set the Next Run date to the current date.
            entry.put(700004078, new Value(new Timestamp(System.currentTimeMillis()/1000)));
            
            // Create the entry.
            try {
                adminUser.createEntry(data.getFormName(), entry);
                logger.info("  Imported data record to form \"" + data.getFormName() + "\".");
            }
            catch(ARException e) {
                throw new DataMigrationException(e);
            }
        }
    }


    /**
     * Always creates a new Version record, with no duplicate check, stamped with the version and
     * release date from the Version class.
     */
    @SuppressWarnings("unchecked")
    private void processVersionData(Data data)
        throws DataMigrationException
    {        
        // Build an entry with all of the specified values.
        Entry entry = new Entry();
        for (Map.Entry<String,Object> fieldNameValue : data.getRecord().entrySet()) {
            String fieldName = fieldNameValue.getKey();
            Field field = data.getFieldMap().get(fieldName);
            if (field == null) {
                throw new DataMigrationException("Specified data field name " + fieldName + 
                    " does not exist on form: " + data.getFormName());
            }
            entry.put(field.getFieldID(), data.getFieldValue(field, fieldNameValue.getValue()));
        }

        // Add the release date, version and build it into a Name string.
        entry.put(700000002, new Value(Version.getReleaseDate()));
        entry.put(700000001, new Value(Version.getVersion()));
        
        // Field 8 combines the version and release date as "<version>, <release date>".
        String description = Version.getVersion() + ", " + Version.getReleaseDate();
        entry.put(8, new Value(description));

        // Create the entry.
        try {
            adminUser.createEntry(data.getFormName(), entry);
            logger.info("  Imported data record to form \"" + data.getFormName() + "\".");
        }
        catch(ARException e) {
            throw new DataMigrationException(e);
        }
    }
    
    
    /**
     * Counts the number of records in an external data file.
     * @param dataFileName - the name of the external data file to be counted in its entirety
     * @return Integer
     * @throws DataMigrationException 
     */
    public static Integer countDataRecords(String dataFileName)
        throws DataMigrationException
    {
        // A file with no "data" key counts as zero records; a missing file raises
        // DataMigrationException.
        Integer dataRecordCount = 0;

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(new File(dataFileName));
            JSONObject dataObject = (JSONObject)JSONValue.parse(fileReader);
                
            List<Object> data = (List<Object>) dataObject.get("data");
            if (data != null) {
                dataRecordCount = data.size();
            }
        }
        catch (FileNotFoundException e) {
            throw new DataMigrationException(
                "Data file \"" + dataFileName + "\" could not be found.", e);
        }
        finally {
            try { 
                if (fileReader != null) { fileReader.close(); }
            } 
            catch (IOException e) {}
        }
        
        return dataRecordCount;
    }
    
    
    /**
     * Loads a data file that has been specified in the list of files to load.
     * @param dataFileName
     * @return the data objects loaded from the file
     * @throws DataMigrationException 
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static List<Data> loadDataFile(
        ARServerUser adminUser, String dataFileName,
        Map<String,String> applicationConfigurationMap
    ) 
        throws DataMigrationException
    {
        ArrayList<Data> results = new ArrayList<>();
        
        // Open the file reader
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(new File(dataFileName));
            JSONObject dataObject = (JSONObject) JSONValue.parse(fileReader);

            // The form name to modify is that which is specified at the base level of the file.
            String formName = (String) dataObject.get("form");
            // A blank or missing "form" name aborts loading, because every field lookup and entry
            // depends on it.
            if (StringUtils.isBlank(formName)) {
                throw new DataMigrationException("The form name was not provided in the data " +
                    "file \"" + dataFileName + "\".");
            }
            
            // Access the list of field names to qualify the duplicate records.
            List<String> duplicateRecordQualifierFieldNames =
                (List<String>)dataObject.get("duplicateRecordQualifierFieldNames");
            if (duplicateRecordQualifierFieldNames == null) {
                duplicateRecordQualifierFieldNames = new ArrayList<>();
            }
            
            // Access this form definition and use this to generate the map of field names to 
            //  field objects.
            Map<String,Field> fieldMap = new LinkedHashMap<>();
            FieldCriteria fieldCriteria = new FieldCriteria();            
            // Field definitions are fetched without the change diary and owner properties.
            fieldCriteria.setPropertiesToRetrieve(~FieldCriteria.CHANGE_DIARY & ~FieldCriteria.OWNER);
            
            List<Field> fieldList = 
                adminUser.getListFieldObjects(formName, 1, 0L, fieldCriteria);
            for (Field field : fieldList) {
                // Fields are keyed by name, so record keys and qualifier names in the data file
                // must match the field names exactly.
                fieldMap.put(field.getName(), field);
            }
            
            // A data object should be generated from a JSON respresentation of the data.
            List<Map<String,Object>> list = (List<Map<String,Object>>)dataObject.get("data");
            
            for (Map<String,Object> record : list) {
                results.add(new Data(formName, duplicateRecordQualifierFieldNames, fieldMap, record));
            }
            
        }
        catch (FileNotFoundException e) {
            throw new DataMigrationException(
                "Data file \"" + dataFileName + "\" could not be found.", e);
        }
        catch (ARException e) {
            // Skip loading of the data when the server reports message number 303.
            boolean ignoreARException = false;
            // If any status carries message number 303, the file is skipped and an empty list is
            // returned instead of failing the install.
            for (Iterator it = e.getLastStatus().iterator(); it.hasNext();) {
                StatusInfo statusInfo = (StatusInfo)it.next();
                if (statusInfo.getMessageNum() == 303) {
                    ignoreARException = true;
                    break;
                }
            }
            
            if (!ignoreARException) {
                throw new DataMigrationException("Exception loading data file " + 
                   "\"" + dataFileName + "\".", e);
            }
        }
        finally {
            try{ if (fileReader != null) { fileReader.close(); }} catch (IOException e) {}
        }
        
        // Pass the array list of data objects back.
        return results;
    }


    /*----------------------------------------------------------------------------------------------
	 * ACCESSOR METHODS
	 *--------------------------------------------------------------------------------------------*/

    public List<Group> getGroupObjects() {
        return this.groupObjects;
    }
    
    public List<Data> getDataObjects() {
        return this.dataObjects;
    }
    
    
    /*----------------------------------------------------------------------------------------------
	 * HELPER METHODS
	 *--------------------------------------------------------------------------------------------*/

    private String buildQualification(Data data, List<String> duplicateFieldNames) throws DataMigrationException {
        String qualification = null;

        // Generate qualification to find if this record already exists.
        if (!duplicateFieldNames.isEmpty()) {
            qualification = "";
            int i = 0;
            for (String fieldName : duplicateFieldNames) {
                Field field = data.getFieldMap().get(fieldName);
                if (field == null) {
                    throw new DataMigrationException("Specified duplicate record qualifier field " +
                        "name \"" + fieldName + "\" does not exist on form \"" + data.getFormName() + "\".");
                }
                else {
                    // Since the record field value may be null assign it a true null value.
                    Object dataRecordFieldValue = 
                        (data.getRecord().get(fieldName) == null)?"$\\NULL$":data.getRecord().get(fieldName);
                    
                    // If this is not the first duplicate record qualifier field we need to 
                    //  separate it with an "AND" operator before building the rest of the 
                    //  qualification for this field.
                    if (i > 0) { qualification += " AND "; }
                    
                    // Values of data types 10, 12, 2, 3 and 40 are compared without quotes.
                    if (field.getDataType() != 10 &&
                        field.getDataType() != 12 &&
                        field.getDataType() != 2 &&
                        field.getDataType() != 3 &&
                        field.getDataType() != 40)
                    {                    
                        // Values of other data types are quoted, and every double quote inside is
                        // replaced by four double quotes before the value goes into the search.
                        qualification += "'" + field.getFieldID() + "'=" + "\"" +
                            String.valueOf(dataRecordFieldValue).replaceAll("\\\"","\\\"\\\"\\\"\\\"") + "\"";
                    }
                    else {
                        qualification += "'" + field.getFieldID() + "'=" + 
                            String.valueOf(dataRecordFieldValue);
                    }
                    i++;
                }
            }
        }
        
        return qualification;
    }
}

/*
 * Converts one record of the KS_SRV_ConfigurationValue form between three shapes: an Entry keyed
 * by numeric field ids, a Map keyed by field display labels, and a bean with getters and chained
 * setters. Fields holds the ids, FieldNames holds the labels, and FIELD_NAME_MAP pairs each label
 * with its id. The two constructors read a record in, and toEntry, toEntrySystemIndependent and
 * toJsonObjectSystemIndependent write it out again. The two "SystemIndependent" exports leave out
 * the entry id, submitter and assignee, so their output is not tied to one existing record. The
 * three Integer fields that toEntry and toEntrySystemIndependent unbox must be set before either
 * of those methods is called.
 */
package com.norlelio.ksr.installer.models;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable holder for one form record. Fields that the source Entry or Map did not supply stay
 * null, and the export methods treat such a null field as absent, give it a default, or fail,
 * depending on the field.
 */
public class KS_SRV_ConfigurationValue {
    /**
     * Form name that callers pair with the Entry values built here. No method in this class reads
     * it.
     */
    public static final String FORM_NAME = "KS_SRV_ConfigurationValue";


    /**
     * Numeric field ids used as keys in Entry.get and Entry.put. Each id matches the label with
     * the same constant name in FieldNames.
     */
    public static class Fields {
        /**
         * ENTRY_ID and REQUESTID share id 1, so reading either one returns the same Entry value.
         */
        public static final int ENTRY_ID = 1;
        public static final int REQUESTID = 1;
        public static final int SUBMITTER = 2;
        public static final int CREATEDATE = 3;
        public static final int ASSIGNEDTO = 4;
        public static final int LASTMODIFIEDBY = 5;
        public static final int MODIFIEDDATE = 6;
        public static final int STATUS = 7;
        public static final int CONFIGURATIONTYPE = 8;
        public static final int STATUSHISTORY = 15;
        public static final int LOCALE = 160;
        /**
         * The ids of the application fields sit in the high ranges (536870913, 600000042 and up,
         * 700000000 and up), separate from the small ids 1 to 160 used for the core record
         * columns.
         */
        public static final int CONFIGURATIONVALUE = 536870913;
        public static final int _ACTIONONE = 600000042;
        public static final int _MULTIPURPOSE = 600000090;
        public static final int _MESSAGE_NUMBER = 600000098;
        public static final int _MULTIPURPOSEINTEGER2 = 600000099;
        public static final int _MESSAGE_TEXT = 600000325;
        public static final int _MESSAGE_TYPE = 600000326;
        public static final int _MESSAGE_DIALOG = 600000327;
        public static final int _MESSAGE_VIEW = 600000328;
        public static final int _MSGTEXTAPPEND = 700000000;
        public static final int VERSION = 700001600;
        public static final int APPLICATIONNAME = 700036000;
        public static final int CONFIGURATIONVALUE_VIEWER = 700038710;
        public static final int PROPERTY = 700038715;
        public static final int APPLIEDMANAGERUSECOUNT = 700038720;
        public static final int LICENSEDMANAGERCOUNT = 700038721;

    }

    /**
     * Display labels used as keys by the Map constructor and by toJsonObjectSystemIndependent.
     * Each label mirrors the id with the same constant name in Fields.
     */
    public static class FieldNames {
        /**
         * ENTRY_ID and REQUESTID both use the label "Request ID", so the Map constructor fills
         * entryId and requestID from the same key.
         */
        public static final String ENTRY_ID = "Request ID";
        public static final String REQUESTID = "Request ID";
        public static final String SUBMITTER = "Submitter";
        public static final String CREATEDATE = "Create Date";
        public static final String ASSIGNEDTO = "Assigned To";
        public static final String LASTMODIFIEDBY = "Last Modified By";
        public static final String MODIFIEDDATE = "Modified Date";
        public static final String STATUS = "Status";
        public static final String CONFIGURATIONTYPE = "ConfigurationType";
        public static final String STATUSHISTORY = "Status History";
        public static final String LOCALE = "Locale";
        public static final String CONFIGURATIONVALUE = "ConfigurationValue";
        public static final String _ACTIONONE = "_ActionOne";
        public static final String _MULTIPURPOSE = "_Multi-Purpose";
        public static final String _MESSAGE_NUMBER = "_Message_Number";
        public static final String _MULTIPURPOSEINTEGER2 = "_Multi-Purpose Integer2";
        public static final String _MESSAGE_TEXT = "_Message_Text";
        public static final String _MESSAGE_TYPE = "_Message_Type";
        public static final String _MESSAGE_DIALOG = "_Message_Dialog";
        public static final String _MESSAGE_VIEW = "_Message_View";
        public static final String _MSGTEXTAPPEND = "_msgtextappend";
        public static final String VERSION = "Version";
        public static final String APPLICATIONNAME = "ApplicationName";
        public static final String CONFIGURATIONVALUE_VIEWER = "ConfigurationValue_Viewer";
        public static final String PROPERTY = "Property";
        public static final String APPLIEDMANAGERUSECOUNT = "appliedManagerUseCount";
        public static final String LICENSEDMANAGERCOUNT = "licensedManagerCount";

    }

    /**
     * Label-to-id lookup built in a double-brace initializer. The LinkedHashMap keeps the order in
     * which keys were first inserted. "Request ID" is put twice with the value 1, so the second
     * put only overwrites the value and the map ends up with 26 keys for 27 constants. The field
     * is neither final nor wrapped, so any code that can reach it can change it.
     */
    public static Map<String, Integer> FIELD_NAME_MAP = new LinkedHashMap<String, Integer>() {{
        put(FieldNames.ENTRY_ID, Fields.ENTRY_ID);
        put(FieldNames.REQUESTID, Fields.REQUESTID);
        put(FieldNames.SUBMITTER, Fields.SUBMITTER);
        put(FieldNames.CREATEDATE, Fields.CREATEDATE);
        put(FieldNames.ASSIGNEDTO, Fields.ASSIGNEDTO);
        put(FieldNames.LASTMODIFIEDBY, Fields.LASTMODIFIEDBY);
        put(FieldNames.MODIFIEDDATE, Fields.MODIFIEDDATE);
        put(FieldNames.STATUS, Fields.STATUS);
        put(FieldNames.CONFIGURATIONTYPE, Fields.CONFIGURATIONTYPE);
        put(FieldNames.STATUSHISTORY, Fields.STATUSHISTORY);
        put(FieldNames.LOCALE, Fields.LOCALE);
        put(FieldNames.CONFIGURATIONVALUE, Fields.CONFIGURATIONVALUE);
        put(FieldNames._ACTIONONE, Fields._ACTIONONE);
        put(FieldNames._MULTIPURPOSE, Fields._MULTIPURPOSE);
        put(FieldNames._MESSAGE_NUMBER, Fields._MESSAGE_NUMBER);
        put(FieldNames._MULTIPURPOSEINTEGER2, Fields._MULTIPURPOSEINTEGER2);
        put(FieldNames._MESSAGE_TEXT, Fields._MESSAGE_TEXT);
        put(FieldNames._MESSAGE_TYPE, Fields._MESSAGE_TYPE);
        put(FieldNames._MESSAGE_DIALOG, Fields._MESSAGE_DIALOG);
        put(FieldNames._MESSAGE_VIEW, Fields._MESSAGE_VIEW);
        put(FieldNames._MSGTEXTAPPEND, Fields._MSGTEXTAPPEND);
        put(FieldNames.VERSION, Fields.VERSION);
        put(FieldNames.APPLICATIONNAME, Fields.APPLICATIONNAME);
        put(FieldNames.CONFIGURATIONVALUE_VIEWER, Fields.CONFIGURATIONVALUE_VIEWER);
        put(FieldNames.PROPERTY, Fields.PROPERTY);
        put(FieldNames.APPLIEDMANAGERUSECOUNT, Fields.APPLIEDMANAGERUSECOUNT);
        put(FieldNames.LICENSEDMANAGERCOUNT, Fields.LICENSEDMANAGERCOUNT);
    }};

    /**
     * Status labels accepted by the STATUS field. toJsonObjectSystemIndependent writes "0" instead
     * of one of these labels when status is null.
     */
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String INACTIVE = "Inactive";
        public static final String DELETE = "Delete";


        /**
         * Builds a new list on every call, so a caller that changes the returned list does not
         * affect other callers. The order is ACTIVE, INACTIVE, DELETE.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ACTIVE);
                add(INACTIVE);
                add(DELETE);
            }};
        }
    }

    /**
     * Labels accepted by the _Message_Type field.
     */
    public static class _Message_Type {
        public static final String NOTE = "Note";
        public static final String WARNING = "Warning";
        public static final String ERROR = "Error";
        public static final String PROMPT = "Prompt";
        public static final String ACCESSIBLE = "Accessible";
        public static final String DIALOG = "Dialog";


        /**
         * Returns a new list on every call, in declaration order from NOTE to DIALOG.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(NOTE);
                add(WARNING);
                add(ERROR);
                add(PROMPT);
                add(ACCESSIBLE);
                add(DIALOG);
            }};
        }
    }

    /**
     * Labels accepted by the PROPERTY field, which separates web settings from server settings.
     */
    public static class Property {
        public static final String WEBPROPERTY = "Web Property";
        public static final String REMEDYPROPERTY = "Remedy Property";

        /**
         * Returns a new two-element list on every call: WEBPROPERTY first, then REMEDYPROPERTY.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(WEBPROPERTY);
                add(REMEDYPROPERTY);
            }};
        }
    }

    /**
     * Holds the id returned by Entry.getEntryId, or the "Request ID" value when the object comes
     * from a Map. toEntry copies it back only when it is not null.
     */
    private String entryId;
    private String requestID;
    private String submitter;
    private String createDate;
    private String assignedTo;
    private String lastModifiedBy;
    private String modifiedDate;
    private String status;
    private String configurationType;
    private String statusHistory;
    private String locale;
    private String configurationValue;
    private String actionOne;
    private String multiPurpose;
    /**
     * The four Integer fields can be null. The Entry constructor fills them through getIntValue,
     * and the Map constructor parses them from Strings.
     */
    private Integer messageNumber;
    private Integer multiPurposeInteger2;
    private String messageText;
    private String messageType;
    private String messageDialog;
    private String messageView;
    private String msgtextappend;
    private String version;
    private String applicationName;
    private String configurationValueViewer;
    private String property;
    private Integer appliedManagerUseCount;
    private Integer licensedManagerCount;


    /**
     * Copies each known field out of an Entry. Each field is set only when the Entry contains its
     * id and the stored Value wraps a non-null object, so a missing field leaves the matching
     * member null instead of throwing. Text fields take the toString of the wrapped object, so
     * dates and enum values arrive as their string form.
     */
    public KS_SRV_ConfigurationValue(Entry entry) {
        // The entry id comes from the Entry itself and not from field 1, so it is set even when
        // field 1 is absent.
        this.entryId = entry.getEntryId();
        // Each field is looked up three times: twice for the null checks and once for the read. A
        // change to this pattern has to keep the getValue null check, because calling toString on
        // a null payload would throw.
        if (entry.get(Fields.REQUESTID) != null && entry.get(Fields.REQUESTID).getValue() != null) {
            this.requestID = entry.get(Fields.REQUESTID).getValue().toString();
        }
        if (entry.get(Fields.SUBMITTER) != null && entry.get(Fields.SUBMITTER).getValue() != null) {
            this.submitter = entry.get(Fields.SUBMITTER).getValue().toString();
        }
        if (entry.get(Fields.CREATEDATE) != null && entry.get(Fields.CREATEDATE).getValue() != null) {
            this.createDate = entry.get(Fields.CREATEDATE).getValue().toString();
        }
        if (entry.get(Fields.ASSIGNEDTO) != null && entry.get(Fields.ASSIGNEDTO).getValue() != null) {
            this.assignedTo = entry.get(Fields.ASSIGNEDTO).getValue().toString();
        }
        if (entry.get(Fields.LASTMODIFIEDBY) != null && entry.get(Fields.LASTMODIFIEDBY).getValue() != null) {
            this.lastModifiedBy = entry.get(Fields.LASTMODIFIEDBY).getValue().toString();
        }
        if (entry.get(Fields.MODIFIEDDATE) != null && entry.get(Fields.MODIFIEDDATE).getValue() != null) {
            this.modifiedDate = entry.get(Fields.MODIFIEDDATE).getValue().toString();
        }
        if (entry.get(Fields.STATUS) != null && entry.get(Fields.STATUS).getValue() != null) {
            this.status = entry.get(Fields.STATUS).getValue().toString();
        }
        if (entry.get(Fields.CONFIGURATIONTYPE) != null && entry.get(Fields.CONFIGURATIONTYPE).getValue() != null) {
            this.configurationType = entry.get(Fields.CONFIGURATIONTYPE).getValue().toString();
        }
        if (entry.get(Fields.STATUSHISTORY) != null && entry.get(Fields.STATUSHISTORY).getValue() != null) {
            this.statusHistory = entry.get(Fields.STATUSHISTORY).getValue().toString();
        }
        if (entry.get(Fields.LOCALE) != null && entry.get(Fields.LOCALE).getValue() != null) {
            this.locale = entry.get(Fields.LOCALE).getValue().toString();
        }
        if (entry.get(Fields.CONFIGURATIONVALUE) != null && entry.get(Fields.CONFIGURATIONVALUE).getValue() != null) {
            this.configurationValue = entry.get(Fields.CONFIGURATIONVALUE).getValue().toString();
        }
        if (entry.get(Fields._ACTIONONE) != null && entry.get(Fields._ACTIONONE).getValue() != null) {
            this.actionOne = entry.get(Fields._ACTIONONE).getValue().toString();
        }
        if (entry.get(Fields._MULTIPURPOSE) != null && entry.get(Fields._MULTIPURPOSE).getValue() != null) {
            this.multiPurpose = entry.get(Fields._MULTIPURPOSE).getValue().toString();
        }
        // Integer fields use getIntValue instead of toString, so messageNumber holds the numeric
        // payload of the Value, such as 42, rather than the text "42".
        if (entry.get(Fields._MESSAGE_NUMBER) != null && entry.get(Fields._MESSAGE_NUMBER).getValue() != null) {
            this.messageNumber = entry.get(Fields._MESSAGE_NUMBER).getIntValue();
        }
        if (entry.get(Fields._MULTIPURPOSEINTEGER2) != null && entry.get(Fields._MULTIPURPOSEINTEGER2).getValue() != null) {
            this.multiPurposeInteger2 = entry.get(Fields._MULTIPURPOSEINTEGER2).getIntValue();
        }
        if (entry.get(Fields._MESSAGE_TEXT) != null && entry.get(Fields._MESSAGE_TEXT).getValue() != null) {
            this.messageText = entry.get(Fields._MESSAGE_TEXT).getValue().toString();
        }
        if (entry.get(Fields._MESSAGE_TYPE) != null && entry.get(Fields._MESSAGE_TYPE).getValue() != null) {
            this.messageType = entry.get(Fields._MESSAGE_TYPE).getValue().toString();
        }
        if (entry.get(Fields._MESSAGE_DIALOG) != null && entry.get(Fields._MESSAGE_DIALOG).getValue() != null) {
            this.messageDialog = entry.get(Fields._MESSAGE_DIALOG).getValue().toString();
        }
        if (entry.get(Fields._MESSAGE_VIEW) != null && entry.get(Fields._MESSAGE_VIEW).getValue() != null) {
            this.messageView = entry.get(Fields._MESSAGE_VIEW).getValue().toString();
        }
        if (entry.get(Fields._MSGTEXTAPPEND) != null && entry.get(Fields._MSGTEXTAPPEND).getValue() != null) {
            this.msgtextappend = entry.get(Fields._MSGTEXTAPPEND).getValue().toString();
        }
        if (entry.get(Fields.VERSION) != null && entry.get(Fields.VERSION).getValue() != null) {
            this.version = entry.get(Fields.VERSION).getValue().toString();
        }
        if (entry.get(Fields.APPLICATIONNAME) != null && entry.get(Fields.APPLICATIONNAME).getValue() != null) {
            this.applicationName = entry.get(Fields.APPLICATIONNAME).getValue().toString();
        }
        if (entry.get(Fields.CONFIGURATIONVALUE_VIEWER) != null && entry.get(Fields.CONFIGURATIONVALUE_VIEWER).getValue() != null) {
            this.configurationValueViewer = entry.get(Fields.CONFIGURATIONVALUE_VIEWER).getValue().toString();
        }
        if (entry.get(Fields.PROPERTY) != null && entry.get(Fields.PROPERTY).getValue() != null) {
            this.property = entry.get(Fields.PROPERTY).getValue().toString();
        }
        if (entry.get(Fields.APPLIEDMANAGERUSECOUNT) != null && entry.get(Fields.APPLIEDMANAGERUSECOUNT).getValue() != null) {
            this.appliedManagerUseCount = entry.get(Fields.APPLIEDMANAGERUSECOUNT).getIntValue();
        }
        if (entry.get(Fields.LICENSEDMANAGERCOUNT) != null && entry.get(Fields.LICENSEDMANAGERCOUNT).getValue() != null) {
            this.licensedManagerCount = entry.get(Fields.LICENSEDMANAGERCOUNT).getIntValue();
        }

    }

    /**
     * Builds the object from a label-keyed map, for example a parsed JSON document. Every present
     * value is cast to String, so a value of any other type throws ClassCastException. A null or
     * absent key leaves the member null.
     */
    public KS_SRV_ConfigurationValue(Map<String, Object> mappedObject) {
        // This line has no null guard: a missing "Request ID" key simply gives a null entryId.
        // Because ENTRY_ID and REQUESTID share the same label, requestID on the next line gets the
        // same value.
        this.entryId = (String) mappedObject.get(FieldNames.ENTRY_ID);
        if (mappedObject.get(FieldNames.REQUESTID) != null) {
            this.requestID = (String) mappedObject.get(FieldNames.REQUESTID);
        }
        if (mappedObject.get(FieldNames.SUBMITTER) != null) {
            this.submitter = (String) mappedObject.get(FieldNames.SUBMITTER);
        }
        if (mappedObject.get(FieldNames.CREATEDATE) != null) {
            this.createDate = (String) mappedObject.get(FieldNames.CREATEDATE);
        }
        if (mappedObject.get(FieldNames.ASSIGNEDTO) != null) {
            this.assignedTo = (String) mappedObject.get(FieldNames.ASSIGNEDTO);
        }
        if (mappedObject.get(FieldNames.LASTMODIFIEDBY) != null) {
            this.lastModifiedBy = (String) mappedObject.get(FieldNames.LASTMODIFIEDBY);
        }
        if (mappedObject.get(FieldNames.MODIFIEDDATE) != null) {
            this.modifiedDate = (String) mappedObject.get(FieldNames.MODIFIEDDATE);
        }
        if (mappedObject.get(FieldNames.STATUS) != null) {
            this.status = (String) mappedObject.get(FieldNames.STATUS);
        }
        if (mappedObject.get(FieldNames.CONFIGURATIONTYPE) != null) {
            this.configurationType = (String) mappedObject.get(FieldNames.CONFIGURATIONTYPE);
        }
        if (mappedObject.get(FieldNames.STATUSHISTORY) != null) {
            this.statusHistory = (String) mappedObject.get(FieldNames.STATUSHISTORY);
        }
        if (mappedObject.get(FieldNames.LOCALE) != null) {
            this.locale = (String) mappedObject.get(FieldNames.LOCALE);
        }
        if (mappedObject.get(FieldNames.CONFIGURATIONVALUE) != null) {
            this.configurationValue = (String) mappedObject.get(FieldNames.CONFIGURATIONVALUE);
        }
        if (mappedObject.get(FieldNames._ACTIONONE) != null) {
            this.actionOne = (String) mappedObject.get(FieldNames._ACTIONONE);
        }
        if (mappedObject.get(FieldNames._MULTIPURPOSE) != null) {
            this.multiPurpose = (String) mappedObject.get(FieldNames._MULTIPURPOSE);
        }
        if (mappedObject.get(FieldNames._MESSAGE_NUMBER) != null) {
            // A present value must be a String holding a decimal integer. For example, "42"
            // becomes 42, an Integer object throws ClassCastException, and text such as "4x"
            // throws NumberFormatException, which stops the construction.
            this.messageNumber = mappedObject.containsKey(FieldNames._MESSAGE_NUMBER) ? Integer.valueOf((String) mappedObject.get(FieldNames._MESSAGE_NUMBER)) : 0;
        }
        if (mappedObject.get(FieldNames._MULTIPURPOSEINTEGER2) != null) {
            this.multiPurposeInteger2 = mappedObject.containsKey(FieldNames._MULTIPURPOSEINTEGER2) ? Integer.valueOf((String) mappedObject.get(FieldNames._MULTIPURPOSEINTEGER2)) : 0;
        }
        if (mappedObject.get(FieldNames._MESSAGE_TEXT) != null) {
            this.messageText = (String) mappedObject.get(FieldNames._MESSAGE_TEXT);
        }
        if (mappedObject.get(FieldNames._MESSAGE_TYPE) != null) {
            this.messageType = (String) mappedObject.get(FieldNames._MESSAGE_TYPE);
        }
        if (mappedObject.get(FieldNames._MESSAGE_DIALOG) != null) {
            this.messageDialog = (String) mappedObject.get(FieldNames._MESSAGE_DIALOG);
        }
        if (mappedObject.get(FieldNames._MESSAGE_VIEW) != null) {
            this.messageView = (String) mappedObject.get(FieldNames._MESSAGE_VIEW);
        }
        if (mappedObject.get(FieldNames._MSGTEXTAPPEND) != null) {
            this.msgtextappend = (String) mappedObject.get(FieldNames._MSGTEXTAPPEND);
        }
        if (mappedObject.get(FieldNames.VERSION) != null) {
            this.version = (String) mappedObject.get(FieldNames.VERSION);
        }
        if (mappedObject.get(FieldNames.APPLICATIONNAME) != null) {
            this.applicationName = (String) mappedObject.get(FieldNames.APPLICATIONNAME);
        }
        if (mappedObject.get(FieldNames.CONFIGURATIONVALUE_VIEWER) != null) {
            this.configurationValueViewer = (String) mappedObject.get(FieldNames.CONFIGURATIONVALUE_VIEWER);
        }
        if (mappedObject.get(FieldNames.PROPERTY) != null) {
            this.property = (String) mappedObject.get(FieldNames.PROPERTY);
        }
        if (mappedObject.get(FieldNames.APPLIEDMANAGERUSECOUNT) != null) {
            // Parsed in the same way as messageNumber. A map produced by
            // toJsonObjectSystemIndependent stores this count as an Integer, and that Integer
            // would hit the String cast here.
            this.appliedManagerUseCount = mappedObject.containsKey(FieldNames.APPLIEDMANAGERUSECOUNT) ? Integer.valueOf((String) mappedObject.get(FieldNames.APPLIEDMANAGERUSECOUNT)) : 0;
        }
        if (mappedObject.get(FieldNames.LICENSEDMANAGERCOUNT) != null) {
            this.licensedManagerCount = mappedObject.containsKey(FieldNames.LICENSEDMANAGERCOUNT) ? Integer.valueOf((String) mappedObject.get(FieldNames.LICENSEDMANAGERCOUNT)) : 0;
        }
    }

    public String getEntryId() {
        return entryId;
    }

    /**
     * Every setter returns this, so calls can be chained, as in new
     * KS_SRV_ConfigurationValue(map).setStatus(Status.ACTIVE).setVersion(v). None of the setters
     * checks its value against the label lists.
     */
    public KS_SRV_ConfigurationValue setEntryId(String entryId) {
        this.entryId = entryId;
        return this;
    }

    public String getRequestID() {
        return requestID;
    }

    public KS_SRV_ConfigurationValue setRequestID(String requestID) {
        this.requestID = requestID;
        return this;
    }

    public String getSubmitter() {
        return submitter;
    }

    public KS_SRV_ConfigurationValue setSubmitter(String submitter) {
        this.submitter = submitter;
        return this;
    }

    public String getCreateDate() {
        return createDate;
    }

    public KS_SRV_ConfigurationValue setCreateDate(String createDate) {
        this.createDate = createDate;
        return this;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public KS_SRV_ConfigurationValue setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
        return this;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public KS_SRV_ConfigurationValue setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
        return this;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public KS_SRV_ConfigurationValue setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public KS_SRV_ConfigurationValue setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getConfigurationType() {
        return configurationType;
    }

    public KS_SRV_ConfigurationValue setConfigurationType(String configurationType) {
        this.configurationType = configurationType;
        return this;
    }

    public String getStatusHistory() {
        return statusHistory;
    }

    public KS_SRV_ConfigurationValue setStatusHistory(String statusHistory) {
        this.statusHistory = statusHistory;
        return this;
    }

    public String getLocale() {
        return locale;
    }

    public KS_SRV_ConfigurationValue setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public String getConfigurationValue() {
        return configurationValue;
    }

    public KS_SRV_ConfigurationValue setConfigurationValue(String configurationValue) {
        this.configurationValue = configurationValue;
        return this;
    }

    public String getActionOne() {
        return actionOne;
    }

    public KS_SRV_ConfigurationValue setActionOne(String actionOne) {
        this.actionOne = actionOne;
        return this;
    }

    public String getMultiPurpose() {
        return multiPurpose;
    }

    public KS_SRV_ConfigurationValue setMultiPurpose(String multiPurpose) {
        this.multiPurpose = multiPurpose;
        return this;
    }

    public Integer getMessageNumber() {
        return messageNumber;
    }

    public KS_SRV_ConfigurationValue setMessageNumber(Integer messageNumber) {
        this.messageNumber = messageNumber;
        return this;
    }

    public Integer getMultiPurposeInteger2() {
        return multiPurposeInteger2;
    }

    public KS_SRV_ConfigurationValue setMultiPurposeInteger2(Integer multiPurposeInteger2) {
        this.multiPurposeInteger2 = multiPurposeInteger2;
        return this;
    }

    public String getMessageText() {
        return messageText;
    }

    public KS_SRV_ConfigurationValue setMessageText(String messageText) {
        this.messageText = messageText;
        return this;
    }

    public String getMessageType() {
        return messageType;
    }

    public KS_SRV_ConfigurationValue setMessageType(String messageType) {
        this.messageType = messageType;
        return this;
    }

    public String getMessageDialog() {
        return messageDialog;
    }

    public KS_SRV_ConfigurationValue setMessageDialog(String messageDialog) {
        this.messageDialog = messageDialog;
        return this;
    }

    public String getMessageView() {
        return messageView;
    }

    public KS_SRV_ConfigurationValue setMessageView(String messageView) {
        this.messageView = messageView;
        return this;
    }

    public String getMsgtextappend() {
        return msgtextappend;
    }

    public KS_SRV_ConfigurationValue setMsgtextappend(String msgtextappend) {
        this.msgtextappend = msgtextappend;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public KS_SRV_ConfigurationValue setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public KS_SRV_ConfigurationValue setApplicationName(String applicationName) {
        this.applicationName = applicationName;
        return this;
    }

    public String getConfigurationValueViewer() {
        return configurationValueViewer;
    }

    public KS_SRV_ConfigurationValue setConfigurationValueViewer(String configurationValueViewer) {
        this.configurationValueViewer = configurationValueViewer;
        return this;
    }

    public String getProperty() {
        return property;
    }

    public KS_SRV_ConfigurationValue setProperty(String property) {
        this.property = property;
        return this;
    }

    public Integer getAppliedManagerUseCount() {
        return appliedManagerUseCount;
    }

    public KS_SRV_ConfigurationValue setAppliedManagerUseCount(Integer appliedManagerUseCount) {
        this.appliedManagerUseCount = appliedManagerUseCount;
        return this;
    }

    public Integer getLicensedManagerCount() {
        return licensedManagerCount;
    }

    public KS_SRV_ConfigurationValue setLicensedManagerCount(Integer licensedManagerCount) {
        this.licensedManagerCount = licensedManagerCount;
        return this;
    }

    /**
     * Builds an Entry for an existing record. It writes the entry id, submitter and assignee along
     * with the content fields. It does not write request id, the dates, last-modified-by, status
     * history, the message fields, _ActionOne, _msgtextappend or application name.
     */
    public Entry toEntry() {
        Entry entry = new Entry();

        // The entry id is set only when it is known. A new object built without one produces an
        // Entry with no id.
        if (this.entryId != null) {
            entry.setEntryId(this.entryId);
        }

        // Submitter, status and configuration type are put with no null check. Unlike the optional
        // fields below, these three are written even when their member is null.
        entry.put(Fields.SUBMITTER, new Value(this.submitter));

        if (this.assignedTo != null) {
            entry.put(Fields.ASSIGNEDTO, new Value(this.assignedTo));
        }

        entry.put(Fields.STATUS, new Value(this.status));

        entry.put(Fields.CONFIGURATIONTYPE, new Value(this.configurationType));

        if (this.locale != null) {
            entry.put(Fields.LOCALE, new Value(this.locale));
        }

        if (this.configurationValue != null) {
            entry.put(Fields.CONFIGURATIONVALUE, new Value(this.configurationValue));
        }

        if (this.multiPurpose != null) {
            entry.put(Fields._MULTIPURPOSE, new Value(this.multiPurpose));
        }

        // intValue() unboxes multiPurposeInteger2, so a null value throws NullPointerException
        // here. The field must be set before toEntry is called, for example through
        // setMultiPurposeInteger2(0).
        entry.put(Fields._MULTIPURPOSEINTEGER2, new Value(this.multiPurposeInteger2.intValue()));

        if (this.version != null) {
            entry.put(Fields.VERSION, new Value(this.version));
        }

        if (this.configurationValueViewer != null) {
            entry.put(Fields.CONFIGURATIONVALUE_VIEWER, new Value(this.configurationValueViewer));
        }

        if (this.property != null) {
            entry.put(Fields.PROPERTY, new Value(this.property));
        }
        // Both counts are unboxed in the same way, so appliedManagerUseCount and
        // licensedManagerCount must also be non-null, or the export stops with
        // NullPointerException.
        entry.put(Fields.APPLIEDMANAGERUSECOUNT, new Value(this.appliedManagerUseCount.intValue()));
        entry.put(Fields.LICENSEDMANAGERCOUNT, new Value(this.licensedManagerCount.intValue()));
        return entry;

    }

    /**
     * Same content as toEntry, but without the entry id, submitter and assignee. The resulting
     * Entry carries only the configuration data and is not tied to a particular existing record or
     * owner.
     */
    public Entry toEntrySystemIndependent() {
        Entry entry = new Entry();

        // Status and configuration type are written unconditionally, as in toEntry. The other text
        // fields are added only when they are not null.
        entry.put(Fields.STATUS, new Value(this.status));

        entry.put(Fields.CONFIGURATIONTYPE, new Value(this.configurationType));

        if (this.locale != null) {
            entry.put(Fields.LOCALE, new Value(this.locale));
        }

        if (this.configurationValue != null) {
            entry.put(Fields.CONFIGURATIONVALUE, new Value(this.configurationValue));
        }

        if (this.multiPurpose != null) {
            entry.put(Fields._MULTIPURPOSE, new Value(this.multiPurpose));
        }

        // The same unboxing rule as in toEntry applies: multiPurposeInteger2 and both manager
        // counts must be non-null before this method is called.
        entry.put(Fields._MULTIPURPOSEINTEGER2, new Value(this.multiPurposeInteger2.intValue()));

        if (this.version != null) {
            entry.put(Fields.VERSION, new Value(this.version));
        }

        if (this.configurationValueViewer != null) {
            entry.put(Fields.CONFIGURATIONVALUE_VIEWER, new Value(this.configurationValueViewer));
        }

        if (this.property != null) {
            entry.put(Fields.PROPERTY, new Value(this.property));
        }

        // Both counts are unboxed to int here. A null in either one throws NullPointerException,
        // and no Entry is returned.
        entry.put(Fields.APPLIEDMANAGERUSECOUNT, new Value(this.appliedManagerUseCount.intValue()));
        entry.put(Fields.LICENSEDMANAGERCOUNT, new Value(this.licensedManagerCount.intValue()));

        return entry;
    }

    /**
     * Exports the content fields as a label-keyed, insertion-ordered map, starting with Status and
     * ConfigurationType. Unlike the two Entry exports, it never unboxes, so null Integer fields
     * are skipped instead of throwing.
     */
    public Map<String, Object> toJsonObjectSystemIndependent() {
        Map<String, Object> jsonObject = new LinkedHashMap<>();

        // A null status becomes the string "0" instead of being left out, so Status is always the
        // first key in the map.
        if (this.status == null) {
            jsonObject.put(FieldNames.STATUS, "0");
        } else {
            jsonObject.put(FieldNames.STATUS, this.status);
        }

        // A null configuration type becomes "na", so ConfigurationType is always the second key in
        // the map.
        if (this.configurationType == null) {
            jsonObject.put(FieldNames.CONFIGURATIONTYPE, "na");
        } else {
            jsonObject.put(FieldNames.CONFIGURATIONTYPE, this.configurationType);
        }

        if (this.locale != null) {
            jsonObject.put(FieldNames.LOCALE, this.locale);
        }

        if (this.configurationValue != null) {
            jsonObject.put(FieldNames.CONFIGURATIONVALUE, this.configurationValue);
        }

        if (this.multiPurpose != null) {
            jsonObject.put(FieldNames._MULTIPURPOSE, this.multiPurpose);
        }

        // Integer fields go into the map as Integer objects, not Strings. For example,
        // multiPurposeInteger2 = 3 is stored as 3, and a JSON writer would emit it as a number.
        if (this.multiPurposeInteger2 != null) {
            jsonObject.put(FieldNames._MULTIPURPOSEINTEGER2, this.multiPurposeInteger2);
        }

        if (this.version != null) {
            jsonObject.put(FieldNames.VERSION, this.version);
        }

        if (this.configurationValueViewer != null) {
            jsonObject.put(FieldNames.CONFIGURATIONVALUE_VIEWER, this.configurationValueViewer);
        }

        if (this.property != null) {
            jsonObject.put(FieldNames.PROPERTY, this.property);
        }

        // The manager counts are added only when they are not null, so a record with no counts
        // produces a map without those two keys.
        if (this.appliedManagerUseCount != null) {
            jsonObject.put(FieldNames.APPLIEDMANAGERUSECOUNT, this.appliedManagerUseCount);
        }

        if (this.licensedManagerCount != null) {
            jsonObject.put(FieldNames.LICENSEDMANAGERCOUNT, this.licensedManagerCount);
        }

        return jsonObject;
    }

}

/*
 * Maps one task API call record between a SimpleEntry keyed by field id strings, a plain Java
 * object and a JSON object. The SimpleEntry constructor copies each field in and turns empty
 * values into null. toSimpleEntry writes a subset back under FORM, and toJson serializes every
 * scalar field through toJsonObject. Nested classes hold the form names, field ids, status and
 * event strings, and a sort order keyed by field id. A TaskApiCallLock can be attached through
 * setLock, but neither conversion reads or writes it.
 */
package com.norlelio.request.task;

import com.kd.arsHelpers.SimpleEntry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONValue;

/**
 * A new instance starts with status NEW and retry count 0. Loading from a SimpleEntry replaces
 * both, so a record lacking those values ends up with null rather than the defaults.
 */
public class TaskApiCall {
    /**
     * Form name passed to SimpleEntry by toSimpleEntry; the join form's name is kept separately in
     * TaskApiCallLock_join.FORM.
     */
    final public static String FORM = "KS_RQT_TaskApiCall";
    
    private String apiRequestContent;
    private String apiRequestPath;
    private String apiResponseContent;
    private String createdAt;
    private String createdBy;
    private String event;
    private String exceptionTrace;
    private String id;
    private String recordId;
    private Integer retryCount = 0;
    private String rootCauseMessage;
    private String serverIdentification;
    private String status = Status.NEW;
    private String taskServerName;
    private String updatedAt;
    private String updatedBy;
    
    /**
     * Filled only through setLock: neither constructor sets it, and neither toSimpleEntry nor
     * toJsonObject includes it.
     */
    private TaskApiCallLock lock;

    /**
     * Double-brace initialization below creates an anonymous LinkedHashMap subclass, which is what
     * the serial warning is about.
     */
    @SuppressWarnings("serial")
    public static class Order {
        
        /**
         * Pairs the updated-at field id with the direction "asc"; a LinkedHashMap keeps entries in
         * insertion order should more keys be put.
         */
        public static final LinkedHashMap<String, String> UPDATED_AT_ASCENDING = 
            new LinkedHashMap<String, String>() {{ put(Fields.UPDATED_AT, "asc"); }};
    }

    /**
     * Status values are plain strings rather than an enum, so setStatus accepts any text and
     * toSimpleEntry writes it unchanged.
     */
    public static class Status {
        
        public static final String COMPLETE = "Complete";
        public static final String DELETE = "Delete";
        public static final String FAILED = "Failed";
        public static final String NEW = "New";
        public static final String RETRY = "Retry";
    }
    
    /**
     * Event labels stored in the event field; like Status these are plain strings, and setEvent
     * does not check them.
     */
    public static class Event {
        
        public static final String TREE_LIST = "List Trees";
        public static final String TREES_CLONE = "Clone Trees";
        public static final String TREES_RENAME = "Rename Trees";
        public static final String TREE_ARCHIVE = "Archive Trees";
        public static final String TREE_RESTORE = "Restore Trees";
        public static final String TREE_IMPORT = "Import Tree";
        public static final String TREE_EXPORT = "Export Tree";
        public static final String SUBMISSION_COMPLETED = "Completed Submission";
        public static final String SUBMISSION_CREATED = "Created Submission";
    }
    
    /**
     * The SimpleEntry constructor reads the call id from API_CALL_ID here instead of Fields.ID, so
     * id is filled only when the entry carries this join field.
     */
    public static class TaskApiCallLock_join {
        public static final String FORM = "KS_RQT_TaskApiCall_TaskApiCallLock_join";
        
        public static class Fields {
            public static final String API_CALL_ID = "700000971";
            public static final String API_CALL_LOCK_ID = "700000981";
        }
    }
    
    /**
     * Field ids used as keys for every SimpleEntry read and write in this class; each constant
     * names one form field by its id string.
     */
    public static class Fields {
        
        public static final String API_REQUEST_CONTENT = "700000842";
        public static final String API_REQUEST_PATH = "700000841";
        public static final String API_RESPONSE_CONTENT = "700000843";
        public static final String CREATED_AT = "3";
        public static final String CREATED_BY = "2";
        public static final String EVENT = "700000001";
        public static final String EXCEPTION_TRACE = "700000202";
        public static final String ID = "1";
        public static final String RECORD_ID = "700000002";
        public static final String RETRY_COUNT = "700000840";
        public static final String ROOT_CAUSE_MESSAGE = "700000201";
        public static final String SERVER_IDENTIFICATION = "700000003";
        public static final String STATUS = "7";
        public static final String TASK_SERVER_NAME = "700000000";
        public static final String UPDATED_AT = "6";
        public static final String UPDATED_BY = "5";
    }
    
    /**
     * Leaves id, lock and every text field null; only status (NEW) and retryCount (0) hold values.
     */
    public TaskApiCall() {}
    
    /**
     * Reads each value twice, once to test it and once to store it. StringUtils.isEmpty treats
     * both null and "" as empty, so either becomes null, while whitespace such as " " is kept as
     * is. The lock field stays null.
     */
    public TaskApiCall(SimpleEntry entry) {
        apiRequestContent = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.API_REQUEST_CONTENT)) ? null : entry.getEntryFieldValue(Fields.API_REQUEST_CONTENT);
        apiRequestPath = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.API_REQUEST_PATH)) ? null : entry.getEntryFieldValue(Fields.API_REQUEST_PATH);
        apiResponseContent = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.API_RESPONSE_CONTENT)) ? null : entry.getEntryFieldValue(Fields.API_RESPONSE_CONTENT);
        createdAt = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.CREATED_AT)) ? null : entry.getEntryFieldValue(Fields.CREATED_AT);
        createdBy = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.CREATED_BY)) ? null : entry.getEntryFieldValue(Fields.CREATED_BY);
        event = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.EVENT)) ? null : entry.getEntryFieldValue(Fields.EVENT);
        exceptionTrace = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.EXCEPTION_TRACE)) ? null : entry.getEntryFieldValue(Fields.EXCEPTION_TRACE);
        // For example, an entry whose join field API_CALL_ID holds "42" gives getId() "42"
        // whatever the entry holds under Fields.ID.
        id = StringUtils.isEmpty(entry.getEntryFieldValue(TaskApiCallLock_join.Fields.API_CALL_ID)) ? null : entry.getEntryFieldValue(TaskApiCallLock_join.Fields.API_CALL_ID);
        recordId = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.RECORD_ID)) ? null : entry.getEntryFieldValue(Fields.RECORD_ID);
        // Integer.valueOf throws NumberFormatException on text such as "3.0" or " 2", which aborts
        // construction. "2" gives 2, and an empty value gives null rather than 0.
        retryCount = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.RETRY_COUNT)) ? null : Integer.valueOf(entry.getEntryFieldValue(Fields.RETRY_COUNT));
        rootCauseMessage = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.ROOT_CAUSE_MESSAGE)) ? null : entry.getEntryFieldValue(Fields.ROOT_CAUSE_MESSAGE);
        serverIdentification = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.SERVER_IDENTIFICATION)) ? null : entry.getEntryFieldValue(Fields.SERVER_IDENTIFICATION);
        // An entry without a status yields null, not Status.NEW.
        status = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.STATUS)) ? null : entry.getEntryFieldValue(Fields.STATUS);
        taskServerName = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.TASK_SERVER_NAME)) ? null : entry.getEntryFieldValue(Fields.TASK_SERVER_NAME);
        updatedAt = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.UPDATED_AT)) ? null : entry.getEntryFieldValue(Fields.UPDATED_AT);
        updatedBy = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.UPDATED_BY)) ? null : entry.getEntryFieldValue(Fields.UPDATED_BY);
    }
    

    /* ----------------------------------------------------------------------
       Getters & setters
       ---------------------------------------------------------------------- */

    public String getApiRequestContent() {
        return apiRequestContent;
    }

    /**
     * Each setter returns this so calls can be chained, as in new
     * TaskApiCall().setEvent(e).setRecordId(r).
     */
    public TaskApiCall setApiRequestContent(String apiRequestContent) {
        this.apiRequestContent = apiRequestContent;
        return this;
    }

    public String getApiRequestPath() {
        return apiRequestPath;
    }

    public TaskApiCall setApiRequestPath(String apiRequestPath) {
        this.apiRequestPath = apiRequestPath;
        return this;
    }

    public String getApiResponseContent() {
        return apiResponseContent;
    }

    public TaskApiCall setApiResponseContent(String apiResponseContent) {
        this.apiResponseContent = apiResponseContent;
        return this;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public TaskApiCall setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public TaskApiCall setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public String getEvent() {
        return event;
    }

    public TaskApiCall setEvent(String event) {
        this.event = event;
        return this;
    }

    public String getExceptionTrace() {
        return exceptionTrace;
    }

    public TaskApiCall setExceptionTrace(String exceptionTrace) {
        this.exceptionTrace = exceptionTrace;
        return this;
    }

    public String getId() {
        return id;
    }

    public TaskApiCall setId(String id) {
        this.id = id;
        return this;
    }

    public TaskApiCallLock getLock() {
        return lock;
    }

    public TaskApiCall setLock(TaskApiCallLock lock) {
        this.lock = lock;
        return this;
    }

    public String getRecordId() {
        return recordId;
    }

    public TaskApiCall setRecordId(String recordId) {
        this.recordId = recordId;
        return this;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    /**
     * Accepts null; toSimpleEntry then writes null for the retry count field, and toJsonObject
     * puts a null value.
     */
    public TaskApiCall setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public String getRootCauseMessage() {
        return rootCauseMessage;
    }

    public TaskApiCall setRootCauseMessage(String rootCauseMessage) {
        this.rootCauseMessage = rootCauseMessage;
        return this;
    }

    public String getServerIdentification() {
        return serverIdentification;
    }

    public TaskApiCall setServerIdentification(String serverIdentification) {
        this.serverIdentification = serverIdentification;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public TaskApiCall setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getTaskServerName() {
        return taskServerName;
    }

    public TaskApiCall setTaskServerName(String taskServerName) {
        this.taskServerName = taskServerName;
        return this;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public TaskApiCall setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public TaskApiCall setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }
    
    /**
     * Builds an entry for FORM keyed by id, so an unset id gives an entry with a null key. Only
     * eleven content fields are written: the created and updated values are not set here, and null
     * fields are passed through as null.
     */
    public SimpleEntry toSimpleEntry() {
        SimpleEntry entry = new SimpleEntry(FORM, getId());
        
        entry.setEntryFieldValue(Fields.API_REQUEST_CONTENT, apiRequestContent);
        entry.setEntryFieldValue(Fields.API_REQUEST_PATH, apiRequestPath);
        entry.setEntryFieldValue(Fields.API_RESPONSE_CONTENT, apiResponseContent);
        entry.setEntryFieldValue(Fields.EVENT, event);
        entry.setEntryFieldValue(Fields.EXCEPTION_TRACE, exceptionTrace);
        entry.setEntryFieldValue(Fields.RECORD_ID, recordId);
        // Converts the count back to text, e.g. 3 becomes "3", the inverse of the Integer.valueOf
        // parse in the constructor.
        entry.setEntryFieldValue(Fields.RETRY_COUNT, retryCount == null ? null : String.valueOf(retryCount));
        entry.setEntryFieldValue(Fields.ROOT_CAUSE_MESSAGE, rootCauseMessage);
        entry.setEntryFieldValue(Fields.SERVER_IDENTIFICATION, serverIdentification);
        entry.setEntryFieldValue(Fields.STATUS, status);
        entry.setEntryFieldValue(Fields.TASK_SERVER_NAME, taskServerName);
        
        return entry;
    }
    
    /**
     * Serializes toJsonObject with json-simple; because the map is a LinkedHashMap, keys come out
     * in the order they were put, and null fields appear as JSON null.
     */
    @SuppressWarnings("unchecked")
    public String toJson() {
        return JSONValue.toJSONString(toJsonObject());
    }
    
    /**
     * Puts every scalar field under camel-case keys, including id and the created and updated
     * values that toSimpleEntry omits. retryCount stays an Integer so it serializes as a JSON
     * number, e.g. 2 rather than "2". The lock is left out.
     */
    public Map<String,Object> toJsonObject() {
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        
        result.put("apiRequestContent", apiRequestContent);
        result.put("apiRequestPath", apiRequestPath);
        result.put("apiResponseContent", apiResponseContent);
        result.put("createdAt", createdAt);
        result.put("createdBy", createdBy);
        result.put("event", event);
        result.put("exceptionTrace", exceptionTrace);
        result.put("id", id);
        result.put("recordId", recordId);
        result.put("retryCount", retryCount);
        result.put("rootCauseMessage", rootCauseMessage);
        result.put("serverIdentification", serverIdentification);
        result.put("status", status);
        result.put("taskServerName", taskServerName);
        result.put("updatedAt", updatedAt);
        result.put("updatedBy", updatedBy);
        
        return result;
    }

}

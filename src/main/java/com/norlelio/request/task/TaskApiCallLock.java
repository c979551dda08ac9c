/*
 * Maps one lock record between a SimpleEntry keyed by field id strings and a plain Java object, in
 * the same pattern as TaskApiCall. The SimpleEntry constructor reads every field and turns empty
 * values into null. toSimpleEntry writes back only the call id, server identification and status
 * under FORM. A lock refers to a call through apiCallId, and a TaskApiCall can hold one through
 * setLock.
 */
package com.norlelio.request.task;

import com.kd.arsHelpers.SimpleEntry;

import org.apache.commons.lang3.StringUtils;

/**
 * New instances start in ACTIVE status; loading an entry that lacks a status replaces it with
 * null.
 */
public class TaskApiCallLock {
    final public static String FORM = "KS_RQT_TaskApiCallLock";
    
    private String apiCallId;
    private String createdAt;
    private String createdBy;
    private String id;
    private String serverIdentification;
    private String status = Status.ACTIVE;
    private String updatedAt;
    private String updatedBy;

    /**
     * Plain status strings; setStatus checks nothing, so any text is stored and later written by
     * toSimpleEntry.
     */
    public static class Status {
        
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
    }
    
    /**
     * Field ids used as keys for every SimpleEntry read and write in this class.
     */
    public static class Fields {
        
        public static final String API_CALL_ID = "8";
        public static final String CREATED_AT = "3";
        public static final String CREATED_BY = "2";
        public static final String ID = "1";
        public static final String SERVER_IDENTIFICATION = "700000842";
        public static final String STATUS = "7";
        public static final String UPDATED_AT = "6";
        public static final String UPDATED_BY = "5";
    }
    
    public TaskApiCallLock() {}
    
    /**
     * StringUtils.isEmpty maps both null and "" to null for each field, while " " is kept. Unlike
     * TaskApiCall, id is read from this form's own Fields.ID, so an entry holding "7" there gives
     * getId() "7".
     */
    public TaskApiCallLock(SimpleEntry entry) {
        apiCallId = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.API_CALL_ID)) ? null : entry.getEntryFieldValue(Fields.API_CALL_ID);
        createdAt = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.CREATED_AT)) ? null : entry.getEntryFieldValue(Fields.CREATED_AT);
        createdBy = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.CREATED_BY)) ? null : entry.getEntryFieldValue(Fields.CREATED_BY);
        id = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.ID)) ? null : entry.getEntryFieldValue(Fields.ID);
        serverIdentification = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.SERVER_IDENTIFICATION)) ? null : entry.getEntryFieldValue(Fields.SERVER_IDENTIFICATION);
        status = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.STATUS)) ? null : entry.getEntryFieldValue(Fields.STATUS);
        updatedAt = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.UPDATED_AT)) ? null : entry.getEntryFieldValue(Fields.UPDATED_AT);
        updatedBy = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.UPDATED_BY)) ? null : entry.getEntryFieldValue(Fields.UPDATED_BY);
    }

    public String getApiCallId() {
        return apiCallId;
    }

    /**
     * Returns this for chaining, as do the other setters.
     */
    public TaskApiCallLock setApiCallId(String apiCallId) {
        this.apiCallId = apiCallId;
        return this;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public TaskApiCallLock setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public TaskApiCallLock setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public String getId() {
        return id;
    }

    public TaskApiCallLock setId(String id) {
        this.id = id;
        return this;
    }

    public String getServerIdentification() {
        return serverIdentification;
    }

    public TaskApiCallLock setServerIdentification(String serverIdentification) {
        this.serverIdentification = serverIdentification;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public TaskApiCallLock setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public TaskApiCallLock setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public TaskApiCallLock setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }
    
    /**
     * Builds an entry for FORM keyed by id, so an unset id gives a null key. Only three fields are
     * written, so the created and updated values are not sent back, and a null field is passed
     * through as null.
     */
    public SimpleEntry toSimpleEntry() {
        SimpleEntry entry = new SimpleEntry(FORM, getId());
        
        entry.setEntryFieldValue(Fields.API_CALL_ID, apiCallId);
        entry.setEntryFieldValue(Fields.SERVER_IDENTIFICATION, serverIdentification);
        entry.setEntryFieldValue(Fields.STATUS, status);
        
        return entry;
    }

}

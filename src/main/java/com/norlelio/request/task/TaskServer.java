package com.norlelio.request.task;

import com.kd.arsHelpers.SimpleEntry;

import org.apache.commons.lang3.StringUtils;

public class TaskServer {
    /**
     * Form name used as the first argument of SimpleEntry in toSimpleEntry.
     */
    public static final String FORM = "KS_RQT_TaskServer";
    private String applicationBaseUrl;
    private String authenticationToken;
    private String createdAt;
    private String createdBy;
    private String id;
    private String name;
    /**
     * New instances default to Active; the SimpleEntry constructor overrides this, to null when
     * the field is empty.
     */
    private String status = Status.ACTIVE;
    private String updatedAt;
    private String updatedBy;

    public static class Fields {
        /**
         * Field ids as strings, matching the literals used in the entry constructor and
         * toSimpleEntry; keep both in step when changing one.
         */
        public static final String APPLICATION_BASE_URL = "700000002";
        public static final String AUTHENTICATION_TOKEN = "700000001";
        public static final String CREATED_AT = "3";
        public static final String CREATED_BY = "2";
        public static final String ID = "1";
        public static final String NAME = "700000000";
        public static final String STATUS = "7";
        public static final String UPDATED_AT = "6";
        public static final String UPDATED_BY = "5";
    }

    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
    }

    public TaskServer() {
    }

    public TaskServer(SimpleEntry entry) {
        // Empty field values are stored as null, so callers need to check only for null, not for
        // "".
        this.applicationBaseUrl = StringUtils.isEmpty(entry.getEntryFieldValue("700000002")) ? null : entry.getEntryFieldValue("700000002");
        this.authenticationToken = StringUtils.isEmpty(entry.getEntryFieldValue("700000001")) ? null : entry.getEntryFieldValue("700000001");
        this.createdAt = StringUtils.isEmpty(entry.getEntryFieldValue("3")) ? null : entry.getEntryFieldValue("3");
        this.createdBy = StringUtils.isEmpty(entry.getEntryFieldValue("2")) ? null : entry.getEntryFieldValue("2");
        this.id = StringUtils.isEmpty(entry.getEntryFieldValue("1")) ? null : entry.getEntryFieldValue("1");
        this.name = StringUtils.isEmpty(entry.getEntryFieldValue("700000000")) ? null : entry.getEntryFieldValue("700000000");
        this.status = StringUtils.isEmpty(entry.getEntryFieldValue("7")) ? null : entry.getEntryFieldValue("7");
        this.updatedAt = StringUtils.isEmpty(entry.getEntryFieldValue("6")) ? null : entry.getEntryFieldValue("6");
        this.updatedBy = StringUtils.isEmpty(entry.getEntryFieldValue("5")) ? null : entry.getEntryFieldValue("5");
    }

    public String getApplicationBaseUrl() {
        return this.applicationBaseUrl;
    }

    public TaskServer setApplicationBaseUrl(String applicationBaseUrl) {
        this.applicationBaseUrl = applicationBaseUrl;
        return this;
    }

    public String getAuthenticationToken() {
        return this.authenticationToken;
    }

    public TaskServer setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
        return this;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public TaskServer setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public TaskServer setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public String getId() {
        return this.id;
    }

    public TaskServer setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public TaskServer setName(String name) {
        this.name = name;
        return this;
    }

    public String getStatus() {
        return this.status;
    }

    public TaskServer setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getUpdatedAt() {
        return this.updatedAt;
    }

    public TaskServer setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public String getUpdatedBy() {
        return this.updatedBy;
    }

    public TaskServer setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }

    /**
     * Only the base URL, token, name and status are written; created, updated and id values are
     * not copied as fields, because the id is passed to the SimpleEntry constructor.
     */
    public SimpleEntry toSimpleEntry() {
        SimpleEntry entry = new SimpleEntry("KS_RQT_TaskServer", this.getId());
        entry.setEntryFieldValue("700000002", this.applicationBaseUrl);
        entry.setEntryFieldValue("700000001", this.authenticationToken);
        entry.setEntryFieldValue("700000000", this.name);
        entry.setEntryFieldValue("7", this.status);
        return entry;
    }
}

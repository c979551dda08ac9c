/*
 * Holds one task server record and converts it to and from a SimpleEntry whose values are keyed by
 * the string ids in Fields. The entry constructor reads all nine fields, while toSimpleEntry
 * writes back only the record id, base URL, token, name and status, so the created and updated
 * values never go back into an entry. Setters return the same instance, so a record can be built
 * in one chained expression such as new TaskServer().setName(n).setStatus(Status.ACTIVE).
 */
package com.norlelio.request.task;

import com.kd.arsHelpers.SimpleEntry;

import org.apache.commons.lang3.StringUtils;

public class TaskServer {
    /**
     * Form name passed, together with the record id, to the SimpleEntry constructor in
     * toSimpleEntry.
     */
    public static final String FORM = "KS_RQT_TaskServer";
    private String applicationBaseUrl;
    private String authenticationToken;
    private String createdAt;
    private String createdBy;
    private String id;
    private String name;
    /**
     * This Active default applies only to the no-argument constructor; the entry constructor
     * overwrites it, with null when the entry's status is empty.
     */
    private String status = Status.ACTIVE;
    private String updatedAt;
    private String updatedBy;

    public static class Fields {
        /**
         * Field ids as strings, as the entry constructor and toSimpleEntry use them.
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

    /**
     * Status values as stored in the STATUS field; the shown code itself uses only ACTIVE, as the
     * default.
     */
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
    }

    public TaskServer() {
    }

    /**
     * Each value is looked up twice, and StringUtils.isEmpty maps both null and "" to null, so for
     * example an entry with an empty NAME gives getName() == null rather than an empty string.
     */
    public TaskServer(SimpleEntry entry) {
        this.applicationBaseUrl = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.APPLICATION_BASE_URL)) ? null : entry.getEntryFieldValue(Fields.APPLICATION_BASE_URL);
        this.authenticationToken = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.AUTHENTICATION_TOKEN)) ? null : entry.getEntryFieldValue(Fields.AUTHENTICATION_TOKEN);
        this.createdAt = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.CREATED_AT)) ? null : entry.getEntryFieldValue(Fields.CREATED_AT);
        this.createdBy = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.CREATED_BY)) ? null : entry.getEntryFieldValue(Fields.CREATED_BY);
        this.id = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.ID)) ? null : entry.getEntryFieldValue(Fields.ID);
        this.name = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.NAME)) ? null : entry.getEntryFieldValue(Fields.NAME);
        // Unlike the no-argument constructor, an empty status here yields null, not Status.ACTIVE.
        this.status = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.STATUS)) ? null : entry.getEntryFieldValue(Fields.STATUS);
        this.updatedAt = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.UPDATED_AT)) ? null : entry.getEntryFieldValue(Fields.UPDATED_AT);
        this.updatedBy = StringUtils.isEmpty(entry.getEntryFieldValue(Fields.UPDATED_BY)) ? null : entry.getEntryFieldValue(Fields.UPDATED_BY);
    }

    public String getApplicationBaseUrl() {
        return this.applicationBaseUrl;
    }

    /**
     * Every setter returns this, which is what lets calls be chained on a new instance.
     */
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
     * The id goes to the SimpleEntry constructor rather than into a field value, and CREATED_AT,
     * CREATED_BY, UPDATED_AT and UPDATED_BY are left out, so only the four values set below are
     * carried into the entry.
     */
    public SimpleEntry toSimpleEntry() {
        SimpleEntry entry = new SimpleEntry(FORM, this.getId());
        entry.setEntryFieldValue(Fields.APPLICATION_BASE_URL, this.applicationBaseUrl);
        entry.setEntryFieldValue(Fields.AUTHENTICATION_TOKEN, this.authenticationToken);
        entry.setEntryFieldValue(Fields.NAME, this.name);
        entry.setEntryFieldValue(Fields.STATUS, this.status);
        return entry;
    }
}

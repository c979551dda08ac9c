/*
 * Holds one record of the KS_SRV_Version form as plain strings and converts it between server and
 * map shapes. Fields gives the numeric field ids and FieldNames the display labels, and
 * FIELD_NAME_MAP pairs them so a label can be turned into an id. Either constructor fills the
 * string fields, from a server Entry keyed by id or from a map keyed by label. The chaining
 * setters can then adjust them. toEntry, toEntrySystemIndependent and
 * toJsonObjectSystemIndependent each build their output from whichever fields are non-null at the
 * moment of the call.
 */
package com.norlelio.ksr.installer.models;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KS_SRV_Version {

    /**
     * Form name for the records that the Fields ids address.
     */
    public static final String FORM_NAME = "KS_SRV_Version";

    public static class Fields {

        /**
         * ENTRY_ID and REQUESTID share id 1, so both constants address the same slot of an Entry.
         */
        public final static int ENTRY_ID = 1;
        public final static int REQUESTID = 1;
        public final static int SUBMITTER = 2;
        public final static int CREATEDATE = 3;
        public final static int ASSIGNEDTO = 4;
        public final static int LASTMODIFIEDBY = 5;
        public final static int MODIFIEDDATE = 6;
        public final static int STATUS = 7;
        public final static int SHORTDESCRIPTION = 8;
        public final static int STATUSHISTORY = 15;
        /**
         * The three form-specific ids are 700000001 to 700000003; every output method writes these
         * only when the matching string is non-null.
         */
        public final static int VERSION = 700000001;
        public final static int RELEASEDATE = 700000002;
        public final static int BUILDDATE = 700000003;
    }

    public static class FieldNames {

        /**
         * ENTRY_ID and REQUESTID share the label "Request ID", which is also the literal key the
         * map constructor reads for entryId.
         */
        public final static String ENTRY_ID = "Request ID";
        public final static String REQUESTID = "Request ID";
        public final static String SUBMITTER = "Submitter";
        public final static String CREATEDATE = "Create Date";
        public final static String ASSIGNEDTO = "Assigned To";
        public final static String LASTMODIFIEDBY = "Last Modified By";
        public final static String MODIFIEDDATE = "Modified Date";
        public final static String STATUS = "Status";
        public final static String SHORTDESCRIPTION = "Short Description";
        public final static String STATUSHISTORY = "Status History";
        public final static String VERSION = "Version";
        public final static String RELEASEDATE = "Release Date";
        public final static String BUILDDATE = "Build Date";
    }

    /**
     * Label-to-id lookup built with an anonymous LinkedHashMap subclass, so iteration follows
     * insertion order. Because ENTRY_ID and REQUESTID share the key "Request ID", the second put
     * overwrites the first with the same value 1. The map therefore ends with 12 entries from 13
     * puts, with "Request ID" first. The field is public, static and not final, so any caller can
     * replace or modify this shared map.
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
        put(FieldNames.SHORTDESCRIPTION, Fields.SHORTDESCRIPTION);
        put(FieldNames.STATUSHISTORY, Fields.STATUSHISTORY);
        put(FieldNames.VERSION, Fields.VERSION);
        put(FieldNames.RELEASEDATE, Fields.RELEASEDATE);
        put(FieldNames.BUILDDATE, Fields.BUILDDATE);
    }};
    
    /**
     * Labels for the STATUS field.
     */
    public static class Status {

        public static final String NEW = "New";
        public static final String ASSIGNED = "Assigned";
        public static final String FIXED = "Fixed";
        public static final String REJECTED = "Rejected";
        public static final String CLOSED = "Closed";
        
        /**
         * Builds a fresh list on every call, in the order New, Assigned, Fixed, Rejected, Closed,
         * so a caller that edits the result does not change what later callers get.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(Status.NEW);
                add(Status.ASSIGNED);
                add(Status.FIXED);
                add(Status.REJECTED);
                add(Status.CLOSED);
            }};
        }
    }
    
    /**
     * Every value is kept as a string whatever type the server field has; a field absent from the
     * source stays null.
     */
    private String entryId;
    private String requestID;
    private String submitter;
    private String createDate;
    private String assignedTo;
    private String lastModifiedBy;
    private String modifiedDate;
    private String status;
    private String shortDescription;
    private String statusHistory;
    private String version;
    private String releaseDate;
    private String buildDate;
    
    /**
     * Copies each known field from a server Entry through Value.toString(). A field counts as
     * present only if both the Value and its inner object are non-null; otherwise the string stays
     * null, so a missing Status leaves status null rather than empty. entryId comes from the
     * Entry's own id, while requestID comes from field 1.
     */
    public KS_SRV_Version(Entry entry) {
        this.entryId = entry.getEntryId();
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
        if (entry.get(Fields.SHORTDESCRIPTION) != null && entry.get(Fields.SHORTDESCRIPTION).getValue() != null) {
            this.shortDescription = entry.get(Fields.SHORTDESCRIPTION).getValue().toString();
        }
        if (entry.get(Fields.STATUSHISTORY) != null && entry.get(Fields.STATUSHISTORY).getValue() != null) {
            this.statusHistory = entry.get(Fields.STATUSHISTORY).getValue().toString();
        }
        if (entry.get(Fields.VERSION) != null && entry.get(Fields.VERSION).getValue() != null) {
            this.version = entry.get(Fields.VERSION).getValue().toString();
        }
        if (entry.get(Fields.RELEASEDATE) != null && entry.get(Fields.RELEASEDATE).getValue() != null) {
            this.releaseDate = entry.get(Fields.RELEASEDATE).getValue().toString();
        }
        if (entry.get(Fields.BUILDDATE) != null && entry.get(Fields.BUILDDATE).getValue() != null) {
            this.buildDate = entry.get(Fields.BUILDDATE).getValue().toString();
        }
    }
    
    /**
     * Reads a map keyed by display labels. entryId and requestID are both read from the "Request
     * ID" key, so they end up equal. Each value is cast to String, so a non-string value such as a
     * number raises ClassCastException. Absent or null keys leave the field null.
     */
    public KS_SRV_Version(final Map<String,Object> mappedObject) {
        this.entryId = (String) mappedObject.get("Request ID");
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
        if (mappedObject.get(FieldNames.SHORTDESCRIPTION) != null) {
            this.shortDescription = (String) mappedObject.get(FieldNames.SHORTDESCRIPTION);
        }
        if (mappedObject.get(FieldNames.STATUSHISTORY) != null) {
            this.statusHistory = (String) mappedObject.get(FieldNames.STATUSHISTORY);
        }
        if (mappedObject.get(FieldNames.VERSION) != null) {
            this.version = (String) mappedObject.get(FieldNames.VERSION);
        }
        if (mappedObject.get(FieldNames.RELEASEDATE) != null) {
            this.releaseDate = (String) mappedObject.get(FieldNames.RELEASEDATE);
        }
        if (mappedObject.get(FieldNames.BUILDDATE) != null) {
            this.buildDate = (String) mappedObject.get(FieldNames.BUILDDATE);
        }
    }

    public String getEntryId() {
        return entryId;
    }

    /**
     * Setters return this so calls can be chained, e.g. new
     * KS_SRV_Version(entry).setStatus(Status.CLOSED).setVersion("2.0").
     */
    public KS_SRV_Version setEntryId(String entryId) {
        this.entryId = entryId;
        return this;
    }

    public String getRequestID() {
        return requestID;
    }

    public KS_SRV_Version setRequestID(String requestID) {
        this.requestID = requestID;
        return this;
    }

    public String getSubmitter() {
        return submitter;
    }

    public KS_SRV_Version setSubmitter(String submitter) {
        this.submitter = submitter;
        return this;
    }

    public String getCreateDate() {
        return createDate;
    }

    public KS_SRV_Version setCreateDate(String createDate) {
        this.createDate = createDate;
        return this;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public KS_SRV_Version setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
        return this;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public KS_SRV_Version setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
        return this;
    }
    
    public String getModifiedDate() {
        return modifiedDate;
    }

    public KS_SRV_Version setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public KS_SRV_Version setStatus(String status) {
        this.status = status;
        return this;
    }
    
    public String getShortDescription() {
        return shortDescription;
    }

    public KS_SRV_Version setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
        return this;
    }
    
    public String getStatusHistory() {
        return statusHistory;
    }

    public KS_SRV_Version setStatusHistory(String statusHistory) {
        this.statusHistory = statusHistory;
        return this;
    }
    
    public String getVersion() {
        return version;
    }

    public KS_SRV_Version setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public KS_SRV_Version setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
        return this;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public KS_SRV_Version setBuildDate(String buildDate) {
        this.buildDate = buildDate;
        return this;
    }
    
    /**
     * Builds a server Entry from the current fields. Submitter, Status and Short Description are
     * always put, wrapping null when the field is unset. Assigned To, Version, Release Date and
     * Build Date are added only when non-null. Request ID, Create Date, Last Modified By, Modified
     * Date and Status History are never written, so changing them through setters does not affect
     * the result.
     */
    public Entry toEntry() {
        Entry entry = new Entry();
        // The entry id is set only when known, so an object built without one yields an Entry with
        // no id.
        if (this.entryId != null) {
            entry.setEntryId(this.entryId);
        }
        entry.put(Fields.SUBMITTER, new Value(this.submitter));
        if (this.assignedTo != null) {
            entry.put(Fields.ASSIGNEDTO, new Value(this.assignedTo));
        }
        entry.put(Fields.STATUS, new Value(this.status));
        entry.put(Fields.SHORTDESCRIPTION, new Value(this.shortDescription));
        if (this.version != null) {
            entry.put(Fields.VERSION, new Value(this.version));
        }
        if (this.releaseDate != null) {
            entry.put(Fields.RELEASEDATE, new Value(this.releaseDate));
        }
        if (this.buildDate != null) {
            entry.put(Fields.BUILDDATE, new Value(this.buildDate));
        }
        return entry;
    }

    /**
     * Same as toEntry but without the entry id, Submitter and Assigned To. The result carries only
     * Status, Short Description and the three version fields, with no record id or user names.
     */
    public Entry toEntrySystemIndependent() {
        Entry entry = new Entry();

        entry.put(Fields.STATUS, new Value(this.status));
        entry.put(Fields.SHORTDESCRIPTION, new Value(this.shortDescription));
        if (this.version != null) {
            entry.put(Fields.VERSION, new Value(this.version));
        }
        if (this.releaseDate != null) {
            entry.put(Fields.RELEASEDATE, new Value(this.releaseDate));
        }
        if (this.buildDate != null) {
            entry.put(Fields.BUILDDATE, new Value(this.buildDate));
        }
        return entry;
    }

    /**
     * Builds a label-keyed map in the order Status, Short Description, Version, Release Date,
     * Build Date. The keys are literal strings equal to the matching FieldNames values, so the map
     * constructor can read the output back.
     */
    public Map<String, Object> toJsonObjectSystemIndependent() {
        Map<String, Object> jsonObject = new LinkedHashMap<>();
        // Unlike the Entry methods, this replaces a null status with "0" and a null short
        // description with "na", so both keys are always present. For example, an object with only
        // version "1.2" yields {Status=0, Short Description=na, Version=1.2}.
        if (this.status == null) {
            jsonObject.put("Status", "0");
        } else {
            jsonObject.put("Status", status);
        }
        if (this.shortDescription == null) {
            jsonObject.put("Short Description", "na");
        } else {
            jsonObject.put("Short Description", shortDescription);
        }
        // The version fields are left out entirely when null rather than given a placeholder.
        if (this.version != null) {
            jsonObject.put("Version", this.version);
        }
        if (this.releaseDate != null) {
            jsonObject.put("Release Date", this.releaseDate);
        }
        if (this.buildDate != null) {
            jsonObject.put("Build Date", this.buildDate);
        }

        return jsonObject;
    }

}

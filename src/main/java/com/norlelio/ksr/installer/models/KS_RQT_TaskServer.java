/*
 * Converts records of the KS_RQT_TaskServer form between a Remedy Entry keyed by the numeric ids
 * in Fields and a Map keyed by the display names in FieldNames, holding every value as a String.
 * Both constructors copy a value only when it is present and non-null, so missing fields leave
 * members null. Three output methods write different subsets: toEntry carries the entry id and
 * most writable fields, toEntrySystemIndependent drops the entry id, Created By, Assigned To and
 * Instance Id, and toJsonObjectSystemIndependent returns that same key set with placeholder text
 * for nulls. Setters return this so calls can be chained before an output method.
 */
package com.norlelio.ksr.installer.models;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the KS_RQT_TaskServer form.
 */
public class KS_RQT_TaskServer { 
    //Constants
    public final static String FORM_NAME = "KS_RQT_TaskServer"; 
    /**
     * ENTRY_ID and ID share the name "Id", so the Map constructor fills both entryId and id from
     * that one key.
     */
    public static class FieldNames {
        public final static String ENTRY_ID = "Id";
        
        public final static String ID =  "Id";
        public final static String CREATEDBY =  "Created By";
        public final static String CREATEDAT =  "Created At";
        public final static String ASSIGNEDTO =  "Assigned To";
        public final static String UPDATEDBY =  "Updated By";
        public final static String UPDATEDAT =  "Updated At";
        public final static String STATUS =  "Status";
        public final static String SHORTDESCRIPTION =  "Short Description";
        public final static String STATUSHISTORY =  "Status History";
        public final static String INSTANCEID =  "instanceId";
        public final static String NAME =  "Name";
        public final static String AUTHENTICATIONTOKEN =  "Authentication Token";
        public final static String APPLICATIONBASEURL =  "Application Base Url";
    }
    /**
     * ENTRY_ID and ID both name field 1; the Entry constructor still takes entryId from getEntryId
     * and id from the field 1 value, so the two are read separately.
     */
    public static class Fields {
        public final static int ENTRY_ID = 1;
        
        public final static int ID = 1;
        public final static int CREATEDBY = 2;
        public final static int CREATEDAT = 3;
        public final static int ASSIGNEDTO = 4;
        public final static int UPDATEDBY = 5;
        public final static int UPDATEDAT = 6;
        public final static int STATUS = 7;
        public final static int SHORTDESCRIPTION = 8;
        public final static int STATUSHISTORY = 15;
        public final static int INSTANCEID = 179;
        public final static int NAME = 700000000;
        public final static int AUTHENTICATIONTOKEN = 700000001;
        public final static int APPLICATIONBASEURL = 700000002;
    }
    
    /**
     * ID is put twice with the same value; the second put changes nothing, so the map holds 13
     * names in declaration order from Id to Application Base Url. There is no separate ENTRY_ID
     * key because that name equals Id.
     */
    public static Map<String, Integer> FIELD_NAME_MAP = new LinkedHashMap<String, Integer>() {{ 
        put(FieldNames.ID,Fields.ID);
        put(FieldNames.ID,Fields.ID);
        put(FieldNames.CREATEDBY,Fields.CREATEDBY);
        put(FieldNames.CREATEDAT,Fields.CREATEDAT);
        put(FieldNames.ASSIGNEDTO,Fields.ASSIGNEDTO);
        put(FieldNames.UPDATEDBY,Fields.UPDATEDBY);
        put(FieldNames.UPDATEDAT,Fields.UPDATEDAT);
        put(FieldNames.STATUS,Fields.STATUS);
        put(FieldNames.SHORTDESCRIPTION,Fields.SHORTDESCRIPTION);
        put(FieldNames.STATUSHISTORY,Fields.STATUSHISTORY);
        put(FieldNames.INSTANCEID,Fields.INSTANCEID);
        put(FieldNames.NAME,Fields.NAME);
        put(FieldNames.AUTHENTICATIONTOKEN,Fields.AUTHENTICATIONTOKEN);
        put(FieldNames.APPLICATIONBASEURL,Fields.APPLICATIONBASEURL);
        }};
    
    //Values
    public static class Status {
        
        public final static String ACTIVE = "Active";
        public final static String DELETE = "Delete";
        
        
        /**
         * Returns a new list of Active and Delete on each call, built through an anonymous
         * ArrayList subclass.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                
                add(ACTIVE);
                add(DELETE);
                }};
        }
    }
    
    /**
     * Constructor that accepts an Entry object and constructs a corresponding
     * KS_RQT_TaskServer instance.
     * @param entry
     */
    public KS_RQT_TaskServer(Entry entry) {
        // The entry id comes from the Entry's own id, not from field 1, which is copied into id
        // separately below.
        this.entryId = entry.getEntryId();
        
        // Each field is copied only if the entry holds a Value for it and that Value's content is
        // non-null; otherwise the member stays null instead of throwing. Content that is not a
        // String is stored as whatever its toString returns.
        if(entry.get(Fields.ID) != null &&
                    entry.get(Fields.ID).getValue() != null) {
            this.id = entry.get(Fields.ID).getValue().toString();
        }
        
        if(entry.get(Fields.CREATEDBY) != null &&
                    entry.get(Fields.CREATEDBY).getValue() != null) {
            this.createdBy = entry.get(Fields.CREATEDBY).getValue().toString();
        }
        
        if(entry.get(Fields.CREATEDAT) != null &&
                    entry.get(Fields.CREATEDAT).getValue() != null) {
            this.createdAt = entry.get(Fields.CREATEDAT).getValue().toString();
        }
        
        if(entry.get(Fields.ASSIGNEDTO) != null &&
                    entry.get(Fields.ASSIGNEDTO).getValue() != null) {
            this.assignedTo = entry.get(Fields.ASSIGNEDTO).getValue().toString();
        }
        
        if(entry.get(Fields.UPDATEDBY) != null &&
                    entry.get(Fields.UPDATEDBY).getValue() != null) {
            this.updatedBy = entry.get(Fields.UPDATEDBY).getValue().toString();
        }
        
        if(entry.get(Fields.UPDATEDAT) != null &&
                    entry.get(Fields.UPDATEDAT).getValue() != null) {
            this.updatedAt = entry.get(Fields.UPDATEDAT).getValue().toString();
        }
        
        if(entry.get(Fields.STATUS) != null &&
                    entry.get(Fields.STATUS).getValue() != null) {
            this.status = entry.get(Fields.STATUS).getValue().toString();
        }
        
        if(entry.get(Fields.SHORTDESCRIPTION) != null &&
                    entry.get(Fields.SHORTDESCRIPTION).getValue() != null) {
            this.shortDescription = entry.get(Fields.SHORTDESCRIPTION).getValue().toString();
        }
        
        if(entry.get(Fields.STATUSHISTORY) != null &&
                    entry.get(Fields.STATUSHISTORY).getValue() != null) {
            this.statusHistory = entry.get(Fields.STATUSHISTORY).getValue().toString();
        }
        
        if(entry.get(Fields.INSTANCEID) != null &&
                    entry.get(Fields.INSTANCEID).getValue() != null) {
            this.instanceId = entry.get(Fields.INSTANCEID).getValue().toString();
        }
        
        if(entry.get(Fields.NAME) != null &&
                    entry.get(Fields.NAME).getValue() != null) {
            this.name = entry.get(Fields.NAME).getValue().toString();
        }
        
        if(entry.get(Fields.AUTHENTICATIONTOKEN) != null &&
                    entry.get(Fields.AUTHENTICATIONTOKEN).getValue() != null) {
            this.authenticationToken = entry.get(Fields.AUTHENTICATIONTOKEN).getValue().toString();
        }
        
        if(entry.get(Fields.APPLICATIONBASEURL) != null &&
                    entry.get(Fields.APPLICATIONBASEURL).getValue() != null) {
            this.applicationBaseUrl = entry.get(Fields.APPLICATIONBASEURL).getValue().toString();
        }
        
    }
    
    /**
     * Constructor that accepts a Map of values and constructs a corresponding
     * KS_RQT_TaskServer instance.
     * @param valueMap
     */
    public KS_RQT_TaskServer(Map<String, Object> valueMap) {
        // entryId and id both come from the "Id" key, and entryId is assigned even when that key
        // is missing. Every value is cast to String, so a non-String value under any of these keys
        // throws ClassCastException.
        this.entryId = (String)valueMap.get(FieldNames.ID);
        
        // A missing key and a key mapped to null both leave the member null, the same outcome the
        // Entry constructor gives for a missing field.
        if(valueMap.get(FieldNames.ID) != null) {
            this.id = (String)valueMap.get(FieldNames.ID);
        }
        
        if(valueMap.get(FieldNames.CREATEDBY) != null) {
            this.createdBy = (String)valueMap.get(FieldNames.CREATEDBY);
        }
        
        // Created At and Updated At are kept as the raw strings from the map; no parsing or format
        // check happens.
        if(valueMap.get(FieldNames.CREATEDAT) != null) {
            this.createdAt = (String)valueMap.get(FieldNames.CREATEDAT);
        }
        
        if(valueMap.get(FieldNames.ASSIGNEDTO) != null) {
            this.assignedTo = (String)valueMap.get(FieldNames.ASSIGNEDTO);
        }
        
        if(valueMap.get(FieldNames.UPDATEDBY) != null) {
            this.updatedBy = (String)valueMap.get(FieldNames.UPDATEDBY);
        }
        
        if(valueMap.get(FieldNames.UPDATEDAT) != null) {
            this.updatedAt = (String)valueMap.get(FieldNames.UPDATEDAT);
        }
        
        if(valueMap.get(FieldNames.STATUS) != null) {
            this.status = (String)valueMap.get(FieldNames.STATUS);
        }
        
        if(valueMap.get(FieldNames.SHORTDESCRIPTION) != null) {
            this.shortDescription = (String)valueMap.get(FieldNames.SHORTDESCRIPTION);
        }
        
        if(valueMap.get(FieldNames.STATUSHISTORY) != null) {
            this.statusHistory = (String)valueMap.get(FieldNames.STATUSHISTORY);
        }
        
        if(valueMap.get(FieldNames.INSTANCEID) != null) {
            this.instanceId = (String)valueMap.get(FieldNames.INSTANCEID);
        }
        
        if(valueMap.get(FieldNames.NAME) != null) {
            // Name, token and base URL are copied as given; unlike the Group Map constructor, this
            // one requires no key and throws nothing when keys are absent.
            this.name = (String)valueMap.get(FieldNames.NAME);
        }
        
        if(valueMap.get(FieldNames.AUTHENTICATIONTOKEN) != null) {
            this.authenticationToken = (String)valueMap.get(FieldNames.AUTHENTICATIONTOKEN);
        }
        
        if(valueMap.get(FieldNames.APPLICATIONBASEURL) != null) {
            this.applicationBaseUrl = (String)valueMap.get(FieldNames.APPLICATIONBASEURL);
        }
        
    }
    
    //Fields
    private String entryId;
    
    private String id;
    private String createdBy;
    private String createdAt;
    private String assignedTo;
    private String updatedBy;
    private String updatedAt;
    private String status;
    private String shortDescription;
    private String statusHistory;
    private String instanceId;
    private String name;
    private String authenticationToken;
    private String applicationBaseUrl;
    
    /**
     * Gets the entry id.
     * @return
     */
    public String getEntryId() {
        return this.entryId;
    }
    
    /**
     * Sets the entry id.
     * @param entryId
     * @return
     */
    public KS_RQT_TaskServer setEntryId(String entryId){
        // Whether this is null decides whether toEntry sets an entry id on the Entry it builds.
        this.entryId = entryId;
        return this;
    }
    
    public String getId() {
        return this.id;
    }
    
    public KS_RQT_TaskServer setId(String id){
        this.id = id;
        return this;
    }
    
    public String getCreatedBy() {
        return this.createdBy;
    }
    
    public KS_RQT_TaskServer setCreatedBy(String createdBy){
        this.createdBy = createdBy;
        return this;
    }
    
    public String getCreatedAt() {
        return this.createdAt;
    }
    
    public KS_RQT_TaskServer setCreatedAt(String createdAt){
        this.createdAt = createdAt;
        return this;
    }
    
    public String getAssignedTo() {
        return this.assignedTo;
    }
    
    public KS_RQT_TaskServer setAssignedTo(String assignedTo){
        this.assignedTo = assignedTo;
        return this;
    }
    
    public String getUpdatedBy() {
        return this.updatedBy;
    }
    
    public KS_RQT_TaskServer setUpdatedBy(String updatedBy){
        this.updatedBy = updatedBy;
        return this;
    }
    
    public String getUpdatedAt() {
        return this.updatedAt;
    }
    
    public KS_RQT_TaskServer setUpdatedAt(String updatedAt){
        this.updatedAt = updatedAt;
        return this;
    }
    
    public String getStatus() {
        return this.status;
    }
    
    public KS_RQT_TaskServer setStatus(String status){
        this.status = status;
        return this;
    }
    
    public String getShortDescription() {
        return this.shortDescription;
    }
    
    public KS_RQT_TaskServer setShortDescription(String shortDescription){
        this.shortDescription = shortDescription;
        return this;
    }
    
    public String getStatusHistory() {
        return this.statusHistory;
    }
    
    public KS_RQT_TaskServer setStatusHistory(String statusHistory){
        this.statusHistory = statusHistory;
        return this;
    }
    
    public String getInstanceId() {
        return this.instanceId;
    }
    
    public KS_RQT_TaskServer setInstanceId(String instanceId){
        this.instanceId = instanceId;
        return this;
    }
    
    public String getName() {
        return this.name;
    }
    
    public KS_RQT_TaskServer setName(String name){
        this.name = name;
        return this;
    }
    
    public String getAuthenticationToken() {
        return this.authenticationToken;
    }
    
    public KS_RQT_TaskServer setAuthenticationToken(String authenticationToken){
        this.authenticationToken = authenticationToken;
        return this;
    }
    
    public String getApplicationBaseUrl() {
        return this.applicationBaseUrl;
    }
    
    public KS_RQT_TaskServer setApplicationBaseUrl(String applicationBaseUrl){
        this.applicationBaseUrl = applicationBaseUrl;
        return this;
    }
    
    /**
     * Generates an Entry that can be used to add or update a record in a BMC Remedy
     * form.
     * @return
     */
    public Entry toEntry() { 
        // The entry id, Assigned To, Instance Id and Authentication Token are written only when
        // non-null; Created By, Status, Short Description, Name and Application Base Url are
        // written every time, null included; Id, Created At, Updated By, Updated At and Status
        // History are never written.
        Entry entry = new Entry();
        if (this.entryId != null) { 
            entry.setEntryId(this.entryId);
        }
        
        // Created By is written even when null, unlike Assigned To just below.
        entry.put(Fields.CREATEDBY, new Value(this.createdBy));
        
        if (this.assignedTo != null) { 
            entry.put(Fields.ASSIGNEDTO, new Value(this.assignedTo));
        }
        
        entry.put(Fields.STATUS, new Value(this.status));
        
        entry.put(Fields.SHORTDESCRIPTION, new Value(this.shortDescription));
        
        if (this.instanceId != null) { 
            entry.put(Fields.INSTANCEID, new Value(this.instanceId));
        }
        
        entry.put(Fields.NAME, new Value(this.name));
        
        // A null token adds no field to the Entry at all, rather than a Value holding null.
        if (this.authenticationToken != null) { 
            entry.put(Fields.AUTHENTICATIONTOKEN, new Value(this.authenticationToken));
        }
        
        entry.put(Fields.APPLICATIONBASEURL, new Value(this.applicationBaseUrl));
        
        return entry;
    }
    
    
    /**
     * Generates an Entry without system fields that can be used to add a record
     * in a BMC Remedy form.
     * @return
     */
    public Entry toEntrySystemIndependent() { 
        // Writes no entry id and only Status, Short Description, Name, Application Base Url and,
        // when non-null, Authentication Token; compared with toEntry it drops Created By, Assigned
        // To and Instance Id. The four unconditional fields are written even when null.
        Entry entry = new Entry();
        
        entry.put(Fields.STATUS, new Value(this.status));
        
        entry.put(Fields.SHORTDESCRIPTION, new Value(this.shortDescription));
        
        entry.put(Fields.NAME, new Value(this.name));
        
        if (this.authenticationToken != null) { 
            entry.put(Fields.AUTHENTICATIONTOKEN, new Value(this.authenticationToken));
        }
        
        entry.put(Fields.APPLICATIONBASEURL, new Value(this.applicationBaseUrl));
        
        return entry;
    }
    
    /**
    * Generates a Json Map representation of the KS_RQT_TaskServer object.
    * @return
    */
    public Map<String, Object> toJsonObjectSystemIndependent() { 
        // Produces the same keys as toEntrySystemIndependent, in that order, but nulls are
        // replaced by fixed text instead of being written. An object whose only set field is Name
        // "srv1" yields Status "0", Short Description "N/A", Name "srv1" and Application Base Url
        // "na", with no Authentication Token key.
        Map<String, Object> jsonObject = new LinkedHashMap<>();
        
        // Status falls back to the string "0", not to one of the Status constants.
        if (this.status == null) { 
            jsonObject.put(FieldNames.STATUS,"0");
        } else { 
            jsonObject.put(FieldNames.STATUS,this.status);
        }
        
        if (this.shortDescription == null) { 
            jsonObject.put(FieldNames.SHORTDESCRIPTION,"N/A");
        } else { 
            jsonObject.put(FieldNames.SHORTDESCRIPTION,this.shortDescription);
        }
       
        // Name and base URL both fall back to lower-case "na", while Short Description uses "N/A".
        if (this.name == null) {
            jsonObject.put(FieldNames.NAME,"na");
        } else {
            jsonObject.put(FieldNames.NAME,this.name);
        }
        
        // The token is the only field with no placeholder: a null token omits the key entirely, so
        // readers of the map must handle its absence.
        if(this.authenticationToken != null) { 
            jsonObject.put(FieldNames.AUTHENTICATIONTOKEN,this.authenticationToken);
        }
        
        if (this.applicationBaseUrl == null) {
            jsonObject.put(FieldNames.APPLICATIONBASEURL,"na");
        } else {
            jsonObject.put(FieldNames.APPLICATIONBASEURL,this.applicationBaseUrl);
        }
        
        // Returned as a Map rather than a JSON string, unlike Group.toJson; the LinkedHashMap
        // keeps the insertion order shown above.
        return jsonObject;
    }
    
}

/*
 * Converts records of the Group form between three shapes: a Remedy Entry keyed by the numeric ids
 * in Fields, a Map keyed by the display names in FieldNames as read from the input file, and a
 * JSON string for the report. The Entry constructor copies every field without checks, while the
 * Map constructor validates Group ID and Group Name and fills defaults for long name, category,
 * type and status. toEntry and toJson write out the current field values, so changes made through
 * the chained setters, which each return this, appear in both.
 */
package com.norlelio.ksr.installer.models;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * This class represents the Group form.
 */
public class Group {
    //Constants
    public final static String FORM_NAME = "Group";
    /**
     * Display names used as keys in input row maps and in toJson output; each constant pairs with
     * the Fields constant of the same member name.
     */
    public static class FieldNames {
        public final static String ENTRY_ID = "Request ID";
        public final static String UNIQUE_IDENTIFIER = "Unique Identifier";
        public final static String CATEGORY = "Group Category";
        public final static String TYPE = "Group Type";
        public final static String GROUP_ID = "Group ID";
        public final static String GROUP_NAME = "Group Name";
        public final static String LONG_GROUP_NAME = "Long Group Name";
        public final static String STATUS = "Status";
    }
    /**
     * Numeric field ids used to read and write Entry values; ENTRY_ID is listed, but the
     * constructors and toEntry handle the entry id through getEntryId and setEntryId instead of
     * through field 1.
     */
    public static class Fields {
        public final static int ENTRY_ID = 1;
        public final static int UNIQUE_IDENTIFIER = 179;
        public final static int CATEGORY = 120;
        public final static int TYPE = 107;
        public final static int GROUP_ID = 106;
        public final static int GROUP_NAME = 105;
        public final static int LONG_GROUP_NAME = 8;
        public final static int STATUS = 7;
    }
    public static class Category {
        public final static String REGULAR = "Regular";
        public final static String DYNAMIC = "Dynamic";
        public final static String COMPUTED = "Computed";
        /**
         * Builds a new list on each call through an anonymous ArrayList subclass, so a caller that
         * changes it does not affect later calls; the order is Regular, Dynamic, Computed.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(REGULAR);
                add(DYNAMIC);
                add(COMPUTED);
            }};
        }
    }
    public static class Type {
        public final static String NONE = "None";
        public final static String VIEW = "View";
        public final static String CHANGE = "Change";
        /**
         * Same pattern as Category; CHANGE is also the type the Map constructor assigns when the
         * row has no Group Type key.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(NONE);
                add(VIEW);
                add(CHANGE);
            }};
        }
    }
    public static class Status {
        public final static String CURRENT = "Current";
        /**
         * Holds the single value Current, which the Map constructor also uses as the default
         * status.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(CURRENT);
            }};
        }
    }

    /**
     * Links each display name to its field id for all eight fields; LinkedHashMap keeps insertion
     * order, so iteration starts at Group Category and ends at Unique Identifier.
     */
    public static Map<String, Integer> FIELD_NAME_MAP = new LinkedHashMap<String, Integer>() {{
        put(FieldNames.CATEGORY, Fields.CATEGORY);
        put(FieldNames.GROUP_ID, Fields.GROUP_ID);
        put(FieldNames.GROUP_NAME, Fields.GROUP_NAME);
        put(FieldNames.TYPE, Fields.TYPE);
        put(FieldNames.LONG_GROUP_NAME, Fields.LONG_GROUP_NAME);
        put(FieldNames.ENTRY_ID, Fields.ENTRY_ID);
        put(FieldNames.STATUS, Fields.STATUS);
        put(FieldNames.UNIQUE_IDENTIFIER, Fields.UNIQUE_IDENTIFIER);
    }};

    /**
     * Contructor that takes an Entry object and generates a Group object.  It
     * saves the entry id so it can be accessed later if needed.
     * @param entry
     */
    public Group(Entry entry) {
        //Save the entry id now.
        this.entryId = entry.getEntryId();

        //Set the fields from properties.
        this.category = entry.get(Fields.CATEGORY).getValue().toString();
        // None of these get calls is checked, so every field must be present in the entry with a
        // value or a NullPointerException is thrown before the object is complete. Group ID is
        // read as an int, the rest as the toString of their value.
        this.groupId = entry.get(Fields.GROUP_ID).getIntValue();
        this.groupName = entry.get(Fields.GROUP_NAME).getValue().toString();
        this.longGroupName = entry.get(Fields.LONG_GROUP_NAME).getValue().toString();
        this.status = entry.get(Fields.STATUS).getValue().toString();
        this.type = entry.get(Fields.TYPE).getValue().toString();
        this.uniqueIdentifier = entry.get(Fields.UNIQUE_IDENTIFIER).getValue().toString();
    }

    /**
     * Constructor that takes a Map generated from data found in the input file.
     * @param rowObject
     */
    public Group(Map<String, Object> rowObject) {

        // Row values are cast to String, so a row holding another type under these keys throws
        // ClassCastException; isBlank rejects null, empty and whitespace-only ids before the regex
        // runs.
        String mappedGroupId = (String)rowObject.get(FieldNames.GROUP_ID);
        if (StringUtils.isBlank(mappedGroupId) ) {
            throw new RuntimeException("Group ID must be provided");
        }
        // Only unsigned digit strings pass: "42" is accepted, while "-5", " 42" and "4.2" are
        // rejected.
        if (!mappedGroupId.matches("^\\d+$") ) {
            throw new RuntimeException("Group ID must be an integer");
        }
        // Only Group ID and Group Name are required; every other key may be absent.
        if (StringUtils.isBlank((String)rowObject.get(FieldNames.GROUP_NAME)) ) {
            throw new RuntimeException("Group Name must be provided");
        }

        //Set the fields from properties.
        this.entryId = (String)rowObject.get(FieldNames.ENTRY_ID);
        // A digit string beyond the int range, such as "3000000000", passes the regex but makes
        // Integer.valueOf throw NumberFormatException.
        this.groupId = Integer.valueOf(mappedGroupId);
        this.groupName = (String)rowObject.get(FieldNames.GROUP_NAME);
        // Defaults depend on containsKey, not on the value, so a key present with a null value
        // keeps null; a row holding only Group ID "10" and Group Name "Ops" gets long name "Ops",
        // category Regular, type Change and status Current.
        this.longGroupName = rowObject.containsKey(FieldNames.LONG_GROUP_NAME) ?
                (String)rowObject.get(FieldNames.LONG_GROUP_NAME) : this.groupName;
        this.category = rowObject.containsKey(FieldNames.CATEGORY) ?
                (String)rowObject.get(FieldNames.CATEGORY) : Category.REGULAR;
        this.type = rowObject.containsKey(FieldNames.TYPE) ?
                (String)rowObject.get(FieldNames.TYPE) : Type.CHANGE;
        this.status = rowObject.containsKey(FieldNames.STATUS) ?
                (String)rowObject.get(FieldNames.STATUS) : Status.CURRENT;
        // No default here: Unique Identifier, like Request ID above, stays null when the row lacks
        // it.
        this.uniqueIdentifier = (String)rowObject.get(FieldNames.UNIQUE_IDENTIFIER);
    }

    //Fields
    private String entryId;
    private String category;
    private int groupId; //The unique ID
    private String groupName; //Short name
    private String longGroupName; //Defaults to group name
    private String status; //Current
    private String type; //Change is our "normal"
    private String uniqueIdentifier;

    /**
     * Gets the entry id.
     * @return
     */
    public String getEntryId() {
        return entryId;
    }

    public Group setEntryId(String entryId) {
        this.entryId = entryId;
        return this;
    }

    public Group setCategory(String category) {
        this.category = category;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public Group setGroupId(int groupId) {
        this.groupId = groupId;
        return this;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Writes groupName; the setter names (setName, setLongName) differ from the getters but change
     * the same fields that toEntry and toJson read.
     */
    public Group setName(String name) {
        this.groupName = name;
        return this;
    }

    public String getGroupName() {
        return groupName;
    }

    public Group setLongName(String longName) {
        this.longGroupName = longName;
        return this;
    }

    public String getLongGroupName() {
        return longGroupName;
    }

    public Group setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public Group setType(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    public Group setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
        return this;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /**
     * Generates an Entry that can be used to add or update a record in a BMC Remedy
     * form.
     * @return
     */
    public Entry toEntry() {
        Entry entry = new Entry();
        // The entry id is copied only when known; the seven data fields are then written every
        // time, including any that are null.
        if (this.entryId != null) {
            entry.setEntryId(this.entryId);
        }
        entry.put(Fields.CATEGORY,new Value(this.category));
        // Group ID goes in as an integer Value, matching the int read by getIntValue in the Entry
        // constructor.
        entry.put(Fields.GROUP_ID,new Value(this.groupId));
        entry.put(Fields.GROUP_NAME,new Value(this.groupName));
        entry.put(Fields.LONG_GROUP_NAME,new Value(this.longGroupName));
        entry.put(Fields.STATUS,new Value(this.status));
        entry.put(Fields.TYPE,new Value(this.type));
        entry.put(Fields.UNIQUE_IDENTIFIER,new Value(this.uniqueIdentifier));
        return entry;
    }

    /**
     * Generates a JSON representation of the Group object to be displayed as
     * part of the generated report.
     * @return
     */
    public String toJson() {
        // LinkedHashMap keeps the keys in this order in the JSON text, starting with Request ID;
        // Group ID is emitted as a number and null fields as JSON null.
        Map<String, Object> jsonObject = new LinkedHashMap<>();
        jsonObject.put(FieldNames.ENTRY_ID,this.entryId);
        jsonObject.put(FieldNames.CATEGORY,this.category);
        jsonObject.put(FieldNames.GROUP_ID,this.groupId);
        jsonObject.put(FieldNames.GROUP_NAME,this.groupName);
        jsonObject.put(FieldNames.LONG_GROUP_NAME,this.longGroupName);
        jsonObject.put(FieldNames.STATUS,this.status);
        jsonObject.put(FieldNames.TYPE,this.type);
        jsonObject.put(FieldNames.UNIQUE_IDENTIFIER,this.uniqueIdentifier);
        return JSONObject.toJSONString(jsonObject);
    }
}

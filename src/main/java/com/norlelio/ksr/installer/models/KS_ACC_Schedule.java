/*
 * Converts one record of the KS_ACC_Schedule form between three shapes: an AR System Java API
 * Entry keyed by numeric field ID, a Map keyed by field name, and this plain object with fluent
 * setters. The Fields IDs and FieldNames texts drive the two constructors, which copy only
 * non-null values and leave every other field null. The nested value classes hold the fixed texts
 * that character fields such as Status, Occurance and the weekday flags take. Going back out,
 * toEntry keeps the entry id and identity fields, toEntrySystemIndependent drops them, and
 * toJsonObjectSystemIndependent writes the same field set as the latter by name, with placeholder
 * texts for some required fields.
 */
package com.norlelio.ksr.installer.models;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * "serial" covers the double-brace initializers below: each one creates an anonymous subclass of
 * LinkedHashMap or ArrayList, which is Serializable but declares no serialVersionUID.
 */
@SuppressWarnings({ "serial", "unchecked" })
public class KS_ACC_Schedule {

    // No method in this class reads the form name; only callers can use it.
    public static final String FORM_NAME = "KS_ACC_Schedule";

    // Numeric field IDs used as Entry keys by the Entry constructor, toEntry and
    // toEntrySystemIndependent. Each constant has a partner of the same name in FieldNames, and
    // FIELD_NAME_MAP pairs the two again, so adding a field means touching all three places plus
    // the constructors and writers.
    public static class Fields {
        public static final int ENTRY_ID = 1;
        /**
         * REQUESTID and ENTRY_ID share ID 1. The Entry constructor reads field 1 into requestID,
         * while entryId comes from Entry.getEntryId() instead, so the two can differ.
         */
        public static final int REQUESTID = 1;
        public static final int SUBMITTER = 2;
        public static final int CREATEDATE = 3;
        public static final int ASSIGNEDTO = 4;
        public static final int LASTMODIFIEDBY = 5;
        public static final int MODIFIEDDATE = 6;
        public static final int STATUS = 7;
        public static final int SHORTDESCRIPTION = 8;
        public static final int STATUSHISTORY = 15;
        public static final int LOCALE = 160;
        public static final int INSTANCEID = 179;
        /**
         * toEntry and toEntrySystemIndependent write none of the underscore-prefixed IDs, so in
         * this class their values only flow in through the constructors and out through the
         * getters.
         */
        public static final int _ACTIONONE = 600000042;
        public static final int _MESSAGE_NUMBER = 600000098;
        public static final int _MESSAGE_TEXT = 600000325;
        public static final int _MESSAGE_TYPE = 600000326;
        public static final int _MESSAGE_DIALOG = 600000327;
        public static final int _MESSAGE_VIEW = 600000328;
        public static final int APPLICATION = 600000510;
        public static final int _ACTION = 700004000;
        public static final int _ACTIONVALUE = 700004002;
        public static final int _ENDINGATTIME = 700004004;
        public static final int _REQUESTID = 700004006;
        public static final int _SCHEDULEDTIMEDAY = 700004008;
        public static final int _SCHEDULEDTIMETIME = 700004010;
        public static final int _STARTINGATTIME = 700004012;
        public static final int _W_FRIDAY_VALUE = 700004014;
        public static final int _W_MONDAY_VALUE = 700004016;
        public static final int _W_NEXT_WDAY = 700004018;
        public static final int _W_ROLLOVER_VALUE = 700004020;
        public static final int _W_SATURDAY_VALUE = 700004022;
        public static final int _W_START_WDAY = 700004024;
        public static final int _W_SUNDAY_VALUE = 700004026;
        public static final int _W_THURSDAY_VALUE = 700004028;
        public static final int _W_TUESDAY_VALUE = 700004030;
        public static final int _W_WEDNESDAY_VALUE = 700004032;
        public static final int D_DAILY_EVERY = 700004050;
        public static final int DAILY_ENDING_AT = 700004054;
        public static final int DAILY_FREQUENCY = 700004056;
        public static final int DAILY_FREQUENCY_TIME = 700004058;
        public static final int DAILY_OCCURS_EVERY = 700004060;
        public static final int DAILY_OCCURS_EVERY_HM = 700004062;
        public static final int DAILY_OCCURS_EVERY_VALUE = 700004064;
        public static final int DAILY_STARTING_AT = 700004066;
        public static final int END_DATE_CHECK = 700004068;
        public static final int END_DATE_VALUE = 700004070;
        public static final int OCCURANCE = 700004074;
        public static final int RESCHEDULE = 700004076;
        public static final int SCHEDULED_TIME = 700004078;
        public static final int START_DATE = 700004080;
        /**
         * USAGE_SYSTEM and USAGE_SYSTEM_LINK_VALUE are among the few IDs that both Entry writers
         * put even when the Java field is null.
         */
        public static final int USAGE_SYSTEM = 700004102;
        public static final int USAGE_SYSTEM_LINK_VALUE = 700004104;
        public static final int W_FRIDAY = 700004106;
        public static final int W_MONDAY = 700004108;
        public static final int W_SATURDAY = 700004110;
        public static final int W_SUNDAY = 700004112;
        public static final int W_THURSDAY = 700004114;
        public static final int W_TUESDAY = 700004116;
        public static final int W_WEDNESDAY = 700004118;
        public static final int W_WEEKLY_EVERY = 700004120;
        public static final int UPDATED_BY = 700004126;
        public static final int _TMP_START_DATE = 700004127;
    }

    // Name keys for the Map constructor and toJsonObjectSystemIndependent. Map lookups are exact
    // and case-sensitive, so "_tmp_Start_Date" or "instanceId" must match character for character
    // or the value is silently skipped.
    public static class FieldNames {
        /**
         * Both constants are "Request ID", so the Map constructor reads that one key into both
         * entryId and requestID.
         */
        public static final String ENTRY_ID = "Request ID";
        public static final String REQUESTID = "Request ID";
        public static final String SUBMITTER = "Submitter";
        public static final String CREATEDATE = "Create Date";
        public static final String ASSIGNEDTO = "Assigned To";
        public static final String LASTMODIFIEDBY = "Last Modified By";
        public static final String MODIFIEDDATE = "Modified Date";
        public static final String STATUS = "Status";
        public static final String SHORTDESCRIPTION = "Short Description";
        public static final String STATUSHISTORY = "Status History";
        public static final String LOCALE = "Locale";
        public static final String INSTANCEID = "instanceId";
        public static final String _ACTIONONE = "_ActionOne";
        public static final String _MESSAGE_NUMBER = "_Message_Number";
        public static final String _MESSAGE_TEXT = "_Message_Text";
        public static final String _MESSAGE_TYPE = "_Message_Type";
        public static final String _MESSAGE_DIALOG = "_Message_Dialog";
        public static final String _MESSAGE_VIEW = "_Message_View";
        public static final String APPLICATION = "Application";
        public static final String _ACTION = "_Action";
        public static final String _ACTIONVALUE = "_ActionValue";
        public static final String _ENDINGATTIME = "_EndingAtTime";
        public static final String _REQUESTID = "_RequestID";
        public static final String _SCHEDULEDTIMEDAY = "_ScheduledTimeDay";
        public static final String _SCHEDULEDTIMETIME = "_ScheduledTimeTime";
        public static final String _STARTINGATTIME = "_StartingAtTime";
        public static final String _W_FRIDAY_VALUE = "_W_Friday_Value";
        public static final String _W_MONDAY_VALUE = "_W_Monday_Value";
        public static final String _W_NEXT_WDAY = "_W_Next_WDay";
        public static final String _W_ROLLOVER_VALUE = "_W_Rollover_Value";
        public static final String _W_SATURDAY_VALUE = "_W_Saturday_Value";
        public static final String _W_START_WDAY = "_W_Start_WDay";
        public static final String _W_SUNDAY_VALUE = "_W_Sunday_Value";
        public static final String _W_THURSDAY_VALUE = "_W_Thursday_Value";
        public static final String _W_TUESDAY_VALUE = "_W_Tuesday_Value";
        public static final String _W_WEDNESDAY_VALUE = "_W_Wednesday_Value";
        public static final String D_DAILY_EVERY = "D_Daily_Every";
        public static final String DAILY_ENDING_AT = "Daily_Ending_At";
        public static final String DAILY_FREQUENCY = "Daily_Frequency";
        public static final String DAILY_FREQUENCY_TIME = "Daily_Frequency_Time";
        public static final String DAILY_OCCURS_EVERY = "Daily_Occurs_Every";
        public static final String DAILY_OCCURS_EVERY_HM = "Daily_Occurs_Every_HM";
        public static final String DAILY_OCCURS_EVERY_VALUE = "Daily_Occurs_Every_Value";
        public static final String DAILY_STARTING_AT = "Daily_Starting_At";
        public static final String END_DATE_CHECK = "End_Date_Check";
        public static final String END_DATE_VALUE = "End_Date_Value";
        public static final String OCCURANCE = "Occurance";
        public static final String RESCHEDULE = "Reschedule";
        public static final String SCHEDULED_TIME = "Scheduled_Time";
        public static final String START_DATE = "Start_Date";
        public static final String USAGE_SYSTEM = "Usage_System";
        public static final String USAGE_SYSTEM_LINK_VALUE = "Usage_System_Link_Value";
        public static final String W_FRIDAY = "W_Friday";
        public static final String W_MONDAY = "W_Monday";
        public static final String W_SATURDAY = "W_Saturday";
        public static final String W_SUNDAY = "W_Sunday";
        public static final String W_THURSDAY = "W_Thursday";
        public static final String W_TUESDAY = "W_Tuesday";
        public static final String W_WEDNESDAY = "W_Wednesday";
        public static final String W_WEEKLY_EVERY = "W_Weekly_Every";
        public static final String UPDATED_BY = "Updated_By";
        public static final String _TMP_START_DATE = "_tmp_Start_Date";
    }

    // Name-to-ID lookup that repeats the FieldNames/Fields pairs; LinkedHashMap keeps them in
    // insertion order, so iterating yields the same order as the Fields class. Nothing in this
    // class reads it.
    public static Map<String, Integer> FIELD_NAME_MAP = new LinkedHashMap<String, Integer>() {
        {
           put("Request ID",1);
           // The second "Request ID" put replaces the first with the same value, so the key
           // appears once and keeps its first position in the iteration order.
           put("Request ID",1);
           put("Submitter",2);
           put("Create Date",3);
           put("Assigned To",4);
           put("Last Modified By",5);
           put("Modified Date",6);
           put("Status",7);
           put("Short Description",8);
           put("Status History",15);
           put("Locale",160);
           put("instanceId",179);
           put("_ActionOne",600000042);
           put("_Message_Number",600000098);
           put("_Message_Text",600000325);
           put("_Message_Type",600000326);
           put("_Message_Dialog",600000327);
           put("_Message_View",600000328);
           put("Application",600000510);
           put("_Action",700004000);
           put("_ActionValue",700004002);
           put("_EndingAtTime",700004004);
           put("_RequestID",700004006);
           put("_ScheduledTimeDay",700004008);
           put("_ScheduledTimeTime",700004010);
           put("_StartingAtTime",700004012);
           put("_W_Friday_Value",700004014);
           put("_W_Monday_Value",700004016);
           put("_W_Next_WDay",700004018);
           put("_W_Rollover_Value",700004020);
           put("_W_Saturday_Value",700004022);
           put("_W_Start_WDay",700004024);
           put("_W_Sunday_Value",700004026);
           put("_W_Thursday_Value",700004028);
           put("_W_Tuesday_Value",700004030);
           put("_W_Wednesday_Value",700004032);
           put("D_Daily_Every",700004050);
           put("Daily_Ending_At",700004054);
           put("Daily_Frequency",700004056);
           put("Daily_Frequency_Time",700004058);
           put("Daily_Occurs_Every",700004060);
           put("Daily_Occurs_Every_HM",700004062);
           put("Daily_Occurs_Every_Value",700004064);
           put("Daily_Starting_At",700004066);
           put("End_Date_Check",700004068);
           put("End_Date_Value",700004070);
           put("Occurance",700004074);
           put("Reschedule",700004076);
           put("Scheduled_Time",700004078);
           put("Start_Date",700004080);
           put("Usage_System",700004102);
           put("Usage_System_Link_Value",700004104);
           put("W_Friday",700004106);
           put("W_Monday",700004108);
           put("W_Saturday",700004110);
           put("W_Sunday",700004112);
           put("W_Thursday",700004114);
           put("W_Tuesday",700004116);
           put("W_Wednesday",700004118);
           put("W_Weekly_Every",700004120);
           put("Updated_By",700004126);
           put("_tmp_Start_Date",700004127);
        }
    };

    // Fixed texts for the Status field. getValues() builds a new ArrayList on every call, in
    // declaration order, so a caller can change the list it gets without affecting later calls.
    // The list repeats the literal texts rather than the constants, so editing a constant also
    // means editing getValues().
    public static class Status {
        public static final String ACTIVE = "Active";
        /**
         * Comparisons are plain string equality, so the exact casing "InActive" must be used;
         * "Inactive" would not match.
         */
        public static final String INACTIVE = "InActive";
        public static final String DELETE = "Delete";
        public static final String EXPIRED = "Expired";

        /**
         * Returns the four texts in the order Active, InActive, Delete, Expired; order is the
         * declaration order, not sorted.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("Active");
                add("InActive");
                add("Delete");
                add("Expired");
            }};
        }
    }
    // Fixed texts for the _Message_Type field, read by the constructors into messageType. No
    // writer sends messageType, so these texts only matter to callers inspecting a loaded record.
    public static class _Message_Type {
        public static final String NOTE = "Note";
        public static final String WARNING = "Warning";
        public static final String ERROR = "Error";
        public static final String PROMPT = "Prompt";
        public static final String ACCESSIBLE = "Accessible";
        public static final String DIALOG = "Dialog";

        /**
         * Returns a fresh six-element list in declaration order, Note first and Dialog last.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("Note");
                add("Warning");
                add("Error");
                add("Prompt");
                add("Accessible");
                add("Dialog");
            }};
        }
    }
    // Fixed texts for Daily_Frequency. Both end in a space and a colon, so a comparison must use
    // the whole text, e.g. "Occurs every :" and not "Occurs every".
    public static class Daily_Frequency {
        public static final String OCCURSONCEAT = "Occurs once at :";
        public static final String OCCURSEVERY = "Occurs every :";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("Occurs once at :");
                add("Occurs every :");
            }};
        }
    }
    // Fixed texts for Daily_Occurs_Every_HM; the parentheses are part of each value, e.g.
    // "Minute(s)".
    public static class Daily_Occurs_Every_HM {
        public static final String MINUTES = "Minute(s)";
        public static final String HOURS = "Hour(s)";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("Minute(s)");
                add("Hour(s)");
            }};
        }
    }
    // Fixed texts for End_Date_Check. Only "End Date :" carries the trailing space and colon; "No
    // End Date" does not.
    public static class End_Date_Check {
        public static final String ENDDATE = "End Date :";
        public static final String NOENDDATE = "No End Date";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("End Date :");
                add("No End Date");
            }};
        }
    }
    // Fixed texts for Occurance. Both Entry writers always put the occurance field, and the JSON
    // writer falls back to "0" when it is null, so a value outside this list is sent unchanged.
    public static class Occurance {
        public static final String DAILY = "Daily";
        public static final String WEEKLY = "Weekly";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("Daily");
                add("Weekly");
            }};
        }
    }
    // Single fixed text for the Reschedule field; the writers send reschedule only when it is
    // non-null.
    public static class Reschedule {
        public static final String RESCHEDULE = "Reschedule";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("Reschedule");
            }};
        }
    }
    // Yes/No texts for the W_Friday flag, listed with "No" first. Each of the seven weekday
    // classes carries its own copy of the same two texts, so editing one leaves the other six
    // unchanged.
    public static class W_Friday {
        public static final String NO = "No";
        public static final String YES = "Yes";

        /**
         * Returns a fresh list ["No", "Yes"] each call.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("No");
                add("Yes");
            }};
        }
    }
    public static class W_Monday {
        public static final String NO = "No";
        public static final String YES = "Yes";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("No");
                add("Yes");
            }};
        }
    }
    public static class W_Saturday {
        public static final String NO = "No";
        public static final String YES = "Yes";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("No");
                add("Yes");
            }};
        }
    }
    // Same two texts as the other weekday classes; the writers send wSunday only when it is
    // non-null, so an unset flag is left out rather than sent as "No".
    public static class W_Sunday {
        public static final String NO = "No";
        public static final String YES = "Yes";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("No");
                add("Yes");
            }};
        }
    }
    public static class W_Thursday {
        public static final String NO = "No";
        public static final String YES = "Yes";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("No");
                add("Yes");
            }};
        }
    }
    public static class W_Tuesday {
        public static final String NO = "No";
        public static final String YES = "Yes";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("No");
                add("Yes");
            }};
        }
    }
    public static class W_Wednesday {
        public static final String NO = "No";
        public static final String YES = "Yes";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("No");
                add("Yes");
            }};
        }
    }
    // Fixed texts for Updated_By. The constructors read updatedBy, but none of the three writers
    // sends it.
    public static class Updated_By {
        public static final String USER = "User";
        public static final String ESCALATION = "Escalation";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add("User");
                add("Escalation");
            }};
        }
    }

	// Request IDs
    private String entryId; // Default field for each form, includes request ID
    // Filled from field 1 or the "Request ID" key. None of the writers sends it; toEntry
    // identifies the record through entryId instead.
    private String requestID;
    // Comes from the separate _RequestID field (ID 700004006, name "_RequestID"), not from field
    // 1; it is only read and returned.
    private String requestIDZ;
    // toEntry writes instanceId only when it is non-null; toEntrySystemIndependent and the JSON
    // map never include it.
    private String instanceId;
    private String submitter;
    // Holds the text form of whatever object the Entry value carries; no writer sends it back.
    private String createDate;
    
    // operation control fields
    private String application;
    private String actionOne;
    // Integer, so it can stay null when the field is absent; the Entry constructor fills it with
    // getIntValue() and the Map constructor parses it from a String.
    private Integer messageNumber;
    private String messageText;
    private String messageType;
    private String messageDialog;
    private String messageView;
    
    // Workflow Fields
    private String assignedTo;
    private String lastModifiedBy;
    private String modifiedDate;
    // Both Entry writers always put status, even when it is null; the JSON map uses "0" in that
    // case.
    private String status;
    private String statusHistory;
    // Read by both constructors but never written out.
    private String updatedBy;
    
    // Business Logic fields
    private String action;
    // action and actionValue are read by both constructors and only exposed through getters.
    private String actionValue;
    private String locale;
    // Kept as a String; the Entry constructor stores the held object's toString() text, and the
    // Map constructor expects a String value.
    private String endDateValue;
    // The integer fields stay null until they are read, and the Entry serializers skip the
    // null ones listed there.
    private Integer endingAtTime;
    private Integer scheduledTimeDay;
    private Integer scheduledTimeTime;
    private Integer startingAtTime;
    private Integer dDailyEvery;
    private Integer dailyOccursEvery;
    private Integer dailyOccursEveryValue;
    private String  shortDescription;
    private String  tmpStartDate;
    private String  usageSystem;
    private String  usageSystemLinkValue;
    // The seven _W_*_Value integers, wNextWDay, wRolloverValue and wStartWDay are only read in; no
    // writer sends them.
    private Integer wFridayValue;
    private Integer wMondayValue;
    private Integer wNextWDay;
    private Integer wRolloverValue;
    private Integer wSaturdayValue;
    private Integer wStartWDay;
    private Integer wSundayValue;
    private Integer wThursdayValue;
    private Integer wTuesdayValue;
    private Integer wWednesdayValue;
    // One of the four integer fields that the Map constructor reads from a Long and that all three
    // writers send only when non-null.
    private Integer wWeeklyEvery;
    // The seven weekday strings hold the W_Friday-style texts "Yes" or "No" when set; each is
    // written only when non-null.
    private String  wFriday;
    private String  wMonday;
    private String  wSaturday;
    private String  wSunday;
    private String  wThursday;
    private String  wTuesday;
    private String  wWednesday;
    private String  dailyEndingAt;
    private String  dailyFrequency;
    private String  dailyFrequencyTime;
    private String  dailyOccursEveryHM;
    private String  dailyStartingAt;
    private String  endDateCheck;
    // Written by both Entry writers even when null, with "0" as the JSON placeholder.
    private String  occurance;
    private String  reschedule;
    private String  scheduledTime;
    private String  startDate;

    // Reads every field in Fields from an AR System Entry. Each block skips a field when its Value
    // is absent or wraps a null object, so such fields stay null rather than becoming "" or 0;
    // text fields take the held object's toString() and integer fields take getIntValue(). A null
    // entry fails at the first line with a NullPointerException. Each block calls entry.get() up
    // to three times for the same ID.
    public KS_ACC_Schedule(Entry entry) {
        // The entry id comes from the Entry itself, not from field 1, and is copied even when
        // null.
        this.entryId = entry.getEntryId();
        if (entry.get(Fields.REQUESTID) != null &&( entry.get(Fields.REQUESTID)).getValue() != null) {
            this.requestID = ((Value) entry.get(Fields.REQUESTID)).getValue().toString();
        }
        if (entry.get(Fields.SUBMITTER) != null &&( entry.get(Fields.SUBMITTER)).getValue() != null) {
            this.submitter = ((Value) entry.get(Fields.SUBMITTER)).getValue().toString();
        }
        // createDate is the toString() of whatever object the date Value holds, so its format is
        // decided by that object's class, not here.
        if (entry.get(Fields.CREATEDATE) != null &&( entry.get(Fields.CREATEDATE)).getValue() != null) {
            this.createDate = ((Value) entry.get(Fields.CREATEDATE)).getValue().toString();
        }


         if (entry.get(Fields.ASSIGNEDTO) != null && ( entry.get(Fields.ASSIGNEDTO)).getValue() != null) {
            this.assignedTo = ((Value) entry.get(Fields.ASSIGNEDTO)).getValue().toString();
        }
        if (entry.get(Fields.LASTMODIFIEDBY) != null && ( entry.get(Fields.LASTMODIFIEDBY)).getValue() != null) {
            this.lastModifiedBy = ((Value) entry.get(Fields.LASTMODIFIEDBY)).getValue().toString();
        }
        if (entry.get(Fields.MODIFIEDDATE) != null && ( entry.get(Fields.MODIFIEDDATE)).getValue() != null) {
            this.modifiedDate = ((Value) entry.get(Fields.MODIFIEDDATE)).getValue().toString();
        }
        if (entry.get(Fields.STATUS) != null && ( entry.get(Fields.STATUS)).getValue() != null) {
            this.status = ((Value) entry.get(Fields.STATUS)).getValue().toString();
        }
        if (entry.get(Fields.SHORTDESCRIPTION) != null && ( entry.get(Fields.SHORTDESCRIPTION)).getValue() != null) {
            this.shortDescription = ((Value) entry.get(Fields.SHORTDESCRIPTION)).getValue().toString();
        }



        if (entry.get(Fields.STATUSHISTORY) != null && ( entry.get(Fields.STATUSHISTORY)).getValue() != null) {
            this.statusHistory = ((Value) entry.get(Fields.STATUSHISTORY)).getValue().toString();
        }
        if (entry.get(Fields.LOCALE) != null && ( entry.get(Fields.LOCALE)).getValue() != null) {
            this.locale = ((Value) entry.get(Fields.LOCALE)).getValue().toString();
        }
        if (entry.get(Fields.INSTANCEID) != null && ( entry.get(Fields.INSTANCEID)).getValue() != null) {
            this.instanceId = ((Value) entry.get(Fields.INSTANCEID)).getValue().toString();
        }
        if (entry.get(Fields._ACTIONONE) != null && ( entry.get(Fields._ACTIONONE)).getValue() != null) {
            this.actionOne = ((Value) entry.get(Fields._ACTIONONE)).getValue().toString();
        }
        // getIntValue() is only reached after getValue() was checked non-null, and its int result
        // is boxed into messageNumber.
        if (entry.get(Fields._MESSAGE_NUMBER) != null && ( entry.get(Fields._MESSAGE_NUMBER)).getValue() != null) {
            this.messageNumber = ((Value) entry.get(Fields._MESSAGE_NUMBER)).getIntValue();
        }
        if (entry.get(Fields._MESSAGE_TEXT) != null && ( entry.get(Fields._MESSAGE_TEXT)).getValue() != null) {
            this.messageText = ((Value) entry.get(Fields._MESSAGE_TEXT)).getValue().toString();
        }
        if (entry.get(Fields._MESSAGE_TYPE) != null && ( entry.get(Fields._MESSAGE_TYPE)).getValue() != null) {
            this.messageType = ((Value) entry.get(Fields._MESSAGE_TYPE)).getValue().toString();
        }
        if (entry.get(Fields._MESSAGE_DIALOG) != null && ( entry.get(Fields._MESSAGE_DIALOG)).getValue() != null) {
            this.messageDialog = ((Value) entry.get(Fields._MESSAGE_DIALOG)).getValue().toString();
        }
        if (entry.get(Fields._MESSAGE_VIEW) != null && ( entry.get(Fields._MESSAGE_VIEW)).getValue() != null) {
            this.messageView = ((Value) entry.get(Fields._MESSAGE_VIEW)).getValue().toString();
        }
        if (entry.get(Fields.APPLICATION) != null && ( entry.get(Fields.APPLICATION)).getValue() != null) {
            this.application = ((Value) entry.get(Fields.APPLICATION)).getValue().toString();
        }
        if (entry.get(Fields._ACTION) != null && ( entry.get(Fields._ACTION)).getValue() != null) {
            this.action = ((Value) entry.get(Fields._ACTION)).getValue().toString();
        }
        if (entry.get(Fields._ACTIONVALUE) != null && ( entry.get(Fields._ACTIONVALUE)).getValue() != null) {
            this.actionValue = ((Value) entry.get(Fields._ACTIONVALUE)).getValue().toString();
        }
        // The underscore time and day fields are read as ints through getIntValue(); they are not
        // written back by any writer.
        if (entry.get(Fields._ENDINGATTIME) != null && ( entry.get(Fields._ENDINGATTIME)).getValue() != null) {
            this.endingAtTime = ((Value) entry.get(Fields._ENDINGATTIME)).getIntValue();
        }
        // _RequestID goes into requestIDZ, separate from requestID read from field 1 above.
        if (entry.get(Fields._REQUESTID) != null && ( entry.get(Fields._REQUESTID)).getValue() != null) {
            this.requestIDZ = ((Value) entry.get(Fields._REQUESTID)).getValue().toString();
        }
        if (entry.get(Fields._SCHEDULEDTIMEDAY) != null && ( entry.get(Fields._SCHEDULEDTIMEDAY)).getValue() != null) {
            this.scheduledTimeDay = ((Value) entry.get(Fields._SCHEDULEDTIMEDAY)).getIntValue();
        }
        if (entry.get(Fields._SCHEDULEDTIMETIME) != null && ( entry.get(Fields._SCHEDULEDTIMETIME)).getValue() != null) {
            this.scheduledTimeTime = ((Value) entry.get(Fields._SCHEDULEDTIMETIME)).getIntValue();
        }
        if (entry.get(Fields._STARTINGATTIME) != null && ( entry.get(Fields._STARTINGATTIME)).getValue() != null) {
            this.startingAtTime = ((Value) entry.get(Fields._STARTINGATTIME)).getIntValue();
        }
        if (entry.get(Fields._W_FRIDAY_VALUE) != null && ( entry.get(Fields._W_FRIDAY_VALUE)).getValue() != null) {
            this.wFridayValue = ((Value) entry.get(Fields._W_FRIDAY_VALUE)).getIntValue();
        }
        if (entry.get(Fields._W_MONDAY_VALUE) != null && ( entry.get(Fields._W_MONDAY_VALUE)).getValue() != null) {
            this.wMondayValue = ((Value) entry.get(Fields._W_MONDAY_VALUE)).getIntValue();
        }
        if (entry.get(Fields._W_NEXT_WDAY) != null && ( entry.get(Fields._W_NEXT_WDAY)).getValue() != null) {
            this.wNextWDay = ((Value) entry.get(Fields._W_NEXT_WDAY)).getIntValue();
        }
        if (entry.get(Fields._W_ROLLOVER_VALUE) != null && ( entry.get(Fields._W_ROLLOVER_VALUE)).getValue() != null) {
            this.wRolloverValue = ((Value) entry.get(Fields._W_ROLLOVER_VALUE)).getIntValue();
        }
        if (entry.get(Fields._W_SATURDAY_VALUE) != null && ( entry.get(Fields._W_SATURDAY_VALUE)).getValue() != null) {
            this.wSaturdayValue = ((Value) entry.get(Fields._W_SATURDAY_VALUE)).getIntValue();
        }
        if (entry.get(Fields._W_START_WDAY) != null && ( entry.get(Fields._W_START_WDAY)).getValue() != null) {
            this.wStartWDay = ((Value) entry.get(Fields._W_START_WDAY)).getIntValue();
        }
        if (entry.get(Fields._W_SUNDAY_VALUE) != null && ( entry.get(Fields._W_SUNDAY_VALUE)).getValue() != null) {
            this.wSundayValue = ((Value) entry.get(Fields._W_SUNDAY_VALUE)).getIntValue();
        }
        if (entry.get(Fields._W_THURSDAY_VALUE) != null && ( entry.get(Fields._W_THURSDAY_VALUE)).getValue() != null) {
            this.wThursdayValue = ((Value) entry.get(Fields._W_THURSDAY_VALUE)).getIntValue();
        }
        if (entry.get(Fields._W_TUESDAY_VALUE) != null && ( entry.get(Fields._W_TUESDAY_VALUE)).getValue() != null) {
            this.wTuesdayValue = ((Value) entry.get(Fields._W_TUESDAY_VALUE)).getIntValue();
        }
        if (entry.get(Fields._W_WEDNESDAY_VALUE) != null && ( entry.get(Fields._W_WEDNESDAY_VALUE)).getValue() != null) {
            this.wWednesdayValue = ((Value) entry.get(Fields._W_WEDNESDAY_VALUE)).getIntValue();
        }
        // D_Daily_Every is read as an int; toEntry and toEntrySystemIndependent later send it back
        // as an int Value when set.
        if (entry.get(Fields.D_DAILY_EVERY) != null && ( entry.get(Fields.D_DAILY_EVERY)).getValue() != null) {
            this.dDailyEvery = ((Value) entry.get(Fields.D_DAILY_EVERY)).getIntValue();
        }
        if (entry.get(Fields.DAILY_ENDING_AT) != null && ( entry.get(Fields.DAILY_ENDING_AT)).getValue() != null) {
            this.dailyEndingAt = ((Value) entry.get(Fields.DAILY_ENDING_AT)).getValue().toString();
        }
        if (entry.get(Fields.DAILY_FREQUENCY) != null && ( entry.get(Fields.DAILY_FREQUENCY)).getValue() != null) {
            this.dailyFrequency = ((Value) entry.get(Fields.DAILY_FREQUENCY)).getValue().toString();
        }
        if (entry.get(Fields.DAILY_FREQUENCY_TIME) != null && ( entry.get(Fields.DAILY_FREQUENCY_TIME)).getValue() != null) {
            this.dailyFrequencyTime = ((Value) entry.get(Fields.DAILY_FREQUENCY_TIME)).getValue().toString();
        }
        // dailyOccursEvery and dailyOccursEveryValue are read as ints; their text partner
        // Daily_Occurs_Every_HM is read as a String just below.
        if (entry.get(Fields.DAILY_OCCURS_EVERY) != null && ( entry.get(Fields.DAILY_OCCURS_EVERY)).getValue() != null) {
            this.dailyOccursEvery = ((Value) entry.get(Fields.DAILY_OCCURS_EVERY)).getIntValue();
        }
        if (entry.get(Fields.DAILY_OCCURS_EVERY_HM) != null && ( entry.get(Fields.DAILY_OCCURS_EVERY_HM)).getValue() != null) {
            this.dailyOccursEveryHM = ((Value) entry.get(Fields.DAILY_OCCURS_EVERY_HM)).getValue().toString();
        }
        if (entry.get(Fields.DAILY_OCCURS_EVERY_VALUE) != null && ( entry.get(Fields.DAILY_OCCURS_EVERY_VALUE)).getValue() != null) {
            this.dailyOccursEveryValue = ((Value) entry.get(Fields.DAILY_OCCURS_EVERY_VALUE)).getIntValue();
        }
        if (entry.get(Fields.DAILY_STARTING_AT) != null && ( entry.get(Fields.DAILY_STARTING_AT)).getValue() != null) {
            this.dailyStartingAt = ((Value) entry.get(Fields.DAILY_STARTING_AT)).getValue().toString();
        }
        if (entry.get(Fields.END_DATE_CHECK) != null && ( entry.get(Fields.END_DATE_CHECK)).getValue() != null) {
            this.endDateCheck = ((Value) entry.get(Fields.END_DATE_CHECK)).getValue().toString();
        }
        if (entry.get(Fields.END_DATE_VALUE) != null && ( entry.get(Fields.END_DATE_VALUE)).getValue() != null) {
            this.endDateValue = ((Value) entry.get(Fields.END_DATE_VALUE)).getValue().toString();
        }
        // Occurance is stored as the held object's toString() text.
        if (entry.get(Fields.OCCURANCE) != null && ( entry.get(Fields.OCCURANCE)).getValue() != null) {
            this.occurance = ((Value) entry.get(Fields.OCCURANCE)).getValue().toString();
        }
        if (entry.get(Fields.RESCHEDULE) != null && ( entry.get(Fields.RESCHEDULE)).getValue() != null) {
            this.reschedule = ((Value) entry.get(Fields.RESCHEDULE)).getValue().toString();
        }
        if (entry.get(Fields.SCHEDULED_TIME) != null && ( entry.get(Fields.SCHEDULED_TIME)).getValue() != null) {
            this.scheduledTime = ((Value) entry.get(Fields.SCHEDULED_TIME)).getValue().toString();
        }
        if (entry.get(Fields.START_DATE) != null && ( entry.get(Fields.START_DATE)).getValue() != null) {
            this.startDate = ((Value) entry.get(Fields.START_DATE)).getValue().toString();
        }
        if (entry.get(Fields.USAGE_SYSTEM) != null && ( entry.get(Fields.USAGE_SYSTEM)).getValue() != null) {
            this.usageSystem = ((Value) entry.get(Fields.USAGE_SYSTEM)).getValue().toString();
        }
        if (entry.get(Fields.USAGE_SYSTEM_LINK_VALUE) != null && ( entry.get(Fields.USAGE_SYSTEM_LINK_VALUE)).getValue() != null) {
            this.usageSystemLinkValue = ((Value) entry.get(Fields.USAGE_SYSTEM_LINK_VALUE)).getValue().toString();
        }
        // The seven weekday flags are read as strings, e.g. "Yes" or "No", each only when its
        // Value is present and non-null.
        if (entry.get(Fields.W_FRIDAY) != null && ( entry.get(Fields.W_FRIDAY)).getValue() != null) {
            this.wFriday = ((Value) entry.get(Fields.W_FRIDAY)).getValue().toString();
        }
        if (entry.get(Fields.W_MONDAY) != null && ( entry.get(Fields.W_MONDAY)).getValue() != null) {
            this.wMonday = ((Value) entry.get(Fields.W_MONDAY)).getValue().toString();
        }
        if (entry.get(Fields.W_SATURDAY) != null && ( entry.get(Fields.W_SATURDAY)).getValue() != null) {
            this.wSaturday = ((Value) entry.get(Fields.W_SATURDAY)).getValue().toString();
        }
        if (entry.get(Fields.W_SUNDAY) != null && ( entry.get(Fields.W_SUNDAY)).getValue() != null) {
            this.wSunday = ((Value) entry.get(Fields.W_SUNDAY)).getValue().toString();
        }
        if (entry.get(Fields.W_THURSDAY) != null && ( entry.get(Fields.W_THURSDAY)).getValue() != null) {
            this.wThursday = ((Value) entry.get(Fields.W_THURSDAY)).getValue().toString();
        }
        if (entry.get(Fields.W_TUESDAY) != null && ( entry.get(Fields.W_TUESDAY)).getValue() != null) {
            this.wTuesday = ((Value) entry.get(Fields.W_TUESDAY)).getValue().toString();
        }
        if (entry.get(Fields.W_WEDNESDAY) != null && ( entry.get(Fields.W_WEDNESDAY)).getValue() != null) {
            this.wWednesday = ((Value) entry.get(Fields.W_WEDNESDAY)).getValue().toString();
        }
        // W_Weekly_Every is the last schedule integer read; the blocks after it fill fields that
        // are never written back.
        if (entry.get(Fields.W_WEEKLY_EVERY) != null && ( entry.get(Fields.W_WEEKLY_EVERY)).getValue() != null) {
            this.wWeeklyEvery = ((Value) entry.get(Fields.W_WEEKLY_EVERY)).getIntValue();
        }
        if (entry.get(Fields.UPDATED_BY) != null && ( entry.get(Fields.UPDATED_BY)).getValue() != null) {
            this.updatedBy = ((Value) entry.get(Fields.UPDATED_BY)).getValue().toString();
        }
        if (entry.get(Fields._TMP_START_DATE) != null && ( entry.get(Fields._TMP_START_DATE)).getValue() != null) {
            this.tmpStartDate = ((Value) entry.get(Fields._TMP_START_DATE)).getValue().toString();
        }
    }

    // Builds the object from a name-keyed map, such as one shaped like
    // toJsonObjectSystemIndependent's output. Text fields must hold Strings, most integer fields
    // must hold numeric Strings, and four integer fields must hold Longs; any other type throws
    // ClassCastException. An empty map yields an object whose fields are all null; a null map
    // throws NullPointerException.
    public KS_ACC_Schedule(Map<String, Object> mappedObject) {
        // Assigned without a null check: an absent "Request ID" key leaves entryId null, and a
        // non-String value throws ClassCastException.
        this.entryId = ((String) mappedObject.get("Request ID"));
        // Reads the same "Request ID" key as entryId, so when present the two fields hold the same
        // text.
        if (mappedObject.get(FieldNames.REQUESTID) != null ) {
            this.requestID = ((String) mappedObject.get(FieldNames.REQUESTID));
        }
        if (mappedObject.get(FieldNames.SUBMITTER) != null ) {
            this.submitter = ((String) mappedObject.get(FieldNames.SUBMITTER));
        }
        if (mappedObject.get(FieldNames.CREATEDATE) != null ) {
            this.createDate = ((String) mappedObject.get(FieldNames.CREATEDATE));
        }


         if (mappedObject.get(FieldNames.ASSIGNEDTO) != null) {
            this.assignedTo = ((String) mappedObject.get(FieldNames.ASSIGNEDTO));
        }
        if (mappedObject.get(FieldNames.LASTMODIFIEDBY) != null) {
            this.lastModifiedBy = ((String) mappedObject.get(FieldNames.LASTMODIFIEDBY));
        }
        if (mappedObject.get(FieldNames.MODIFIEDDATE) != null) {
            this.modifiedDate = ((String) mappedObject.get(FieldNames.MODIFIEDDATE));
        }
        if (mappedObject.get(FieldNames.STATUS) != null) {
            this.status = ((String) mappedObject.get(FieldNames.STATUS));
        }
        if (mappedObject.get(FieldNames.SHORTDESCRIPTION) != null) {
            this.shortDescription = ((String) mappedObject.get(FieldNames.SHORTDESCRIPTION));
        }



        if (mappedObject.get(FieldNames.STATUSHISTORY) != null) {
            this.statusHistory = ((String) mappedObject.get(FieldNames.STATUSHISTORY));
        }
        if (mappedObject.get(FieldNames.LOCALE) != null) {
            this.locale = ((String) mappedObject.get(FieldNames.LOCALE));
        }
        if (mappedObject.get(FieldNames.INSTANCEID) != null) {
            this.instanceId = ((String) mappedObject.get(FieldNames.INSTANCEID));
        }
        if (mappedObject.get(FieldNames._ACTIONONE) != null) {
            this.actionOne = ((String) mappedObject.get(FieldNames._ACTIONONE));
        }
        // The value must be a numeric String: "42" becomes 42, while "abc" throws
        // NumberFormatException and an Integer value throws ClassCastException.
        if (mappedObject.get(FieldNames._MESSAGE_NUMBER) != null) {
            this.messageNumber = mappedObject.containsKey(FieldNames._MESSAGE_NUMBER) ? Integer.valueOf((String) mappedObject.get(FieldNames._MESSAGE_NUMBER)) : 0;
        }
        if (mappedObject.get(FieldNames._MESSAGE_TEXT) != null) {
            this.messageText = ((String) mappedObject.get(FieldNames._MESSAGE_TEXT));
        }
        if (mappedObject.get(FieldNames._MESSAGE_TYPE) != null) {
            this.messageType = ((String) mappedObject.get(FieldNames._MESSAGE_TYPE));
        }
        if (mappedObject.get(FieldNames._MESSAGE_DIALOG) != null) {
            this.messageDialog = ((String) mappedObject.get(FieldNames._MESSAGE_DIALOG));
        }
        if (mappedObject.get(FieldNames._MESSAGE_VIEW) != null) {
            this.messageView = ((String) mappedObject.get(FieldNames._MESSAGE_VIEW));
        }
        if (mappedObject.get(FieldNames.APPLICATION) != null) {
            this.application = ((String) mappedObject.get(FieldNames.APPLICATION));
        }
        if (mappedObject.get(FieldNames._ACTION) != null) {
            this.action = ((String) mappedObject.get(FieldNames._ACTION));
        }
        if (mappedObject.get(FieldNames._ACTIONVALUE) != null) {
            this.actionValue = ((String) mappedObject.get(FieldNames._ACTIONVALUE));
        }
        // The underscore integers from here down to _W_Wednesday_Value follow the same
        // String-parsing rule as _Message_Number; for example "1800" becomes 1800.
        if (mappedObject.get(FieldNames._ENDINGATTIME) != null) {
            this.endingAtTime = mappedObject.containsKey(FieldNames._ENDINGATTIME) ? Integer.valueOf((String) mappedObject.get(FieldNames._ENDINGATTIME)) : 0;
        }
        if (mappedObject.get(FieldNames._REQUESTID) != null) {
            this.requestIDZ = ((String) mappedObject.get(FieldNames._REQUESTID));
        }
        if (mappedObject.get(FieldNames._SCHEDULEDTIMEDAY) != null) {
            this.scheduledTimeDay = mappedObject.containsKey(FieldNames._SCHEDULEDTIMEDAY) ? Integer.valueOf((String) mappedObject.get(FieldNames._SCHEDULEDTIMEDAY)) : 0;
        }
        if (mappedObject.get(FieldNames._SCHEDULEDTIMETIME) != null) {
            this.scheduledTimeTime = mappedObject.containsKey(FieldNames._SCHEDULEDTIMETIME) ? Integer.valueOf((String) mappedObject.get(FieldNames._SCHEDULEDTIMETIME)) : 0;
        }
        if (mappedObject.get(FieldNames._STARTINGATTIME) != null) {
            this.startingAtTime = mappedObject.containsKey(FieldNames._STARTINGATTIME) ? Integer.valueOf((String) mappedObject.get(FieldNames._STARTINGATTIME)) : 0;
        }
        if (mappedObject.get(FieldNames._W_FRIDAY_VALUE) != null) {
            this.wFridayValue = mappedObject.containsKey(FieldNames._W_FRIDAY_VALUE) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_FRIDAY_VALUE)) : 0;
        }
        if (mappedObject.get(FieldNames._W_MONDAY_VALUE) != null) {
            this.wMondayValue = mappedObject.containsKey(FieldNames._W_MONDAY_VALUE) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_MONDAY_VALUE)) : 0;
        }
        if (mappedObject.get(FieldNames._W_NEXT_WDAY) != null) {
            this.wNextWDay = mappedObject.containsKey(FieldNames._W_NEXT_WDAY) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_NEXT_WDAY)) : 0;
        }
        if (mappedObject.get(FieldNames._W_ROLLOVER_VALUE) != null) {
            this.wRolloverValue = mappedObject.containsKey(FieldNames._W_ROLLOVER_VALUE) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_ROLLOVER_VALUE)) : 0;
        }
        if (mappedObject.get(FieldNames._W_SATURDAY_VALUE) != null) {
            this.wSaturdayValue = mappedObject.containsKey(FieldNames._W_SATURDAY_VALUE) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_SATURDAY_VALUE)) : 0;
        }
        if (mappedObject.get(FieldNames._W_START_WDAY) != null) {
            this.wStartWDay = mappedObject.containsKey(FieldNames._W_START_WDAY) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_START_WDAY)) : 0;
        }
        if (mappedObject.get(FieldNames._W_SUNDAY_VALUE) != null) {
            this.wSundayValue = mappedObject.containsKey(FieldNames._W_SUNDAY_VALUE) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_SUNDAY_VALUE)) : 0;
        }
        if (mappedObject.get(FieldNames._W_THURSDAY_VALUE) != null) {
            this.wThursdayValue = mappedObject.containsKey(FieldNames._W_THURSDAY_VALUE) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_THURSDAY_VALUE)) : 0;
        }
        if (mappedObject.get(FieldNames._W_TUESDAY_VALUE) != null) {
            this.wTuesdayValue = mappedObject.containsKey(FieldNames._W_TUESDAY_VALUE) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_TUESDAY_VALUE)) : 0;
        }
        if (mappedObject.get(FieldNames._W_WEDNESDAY_VALUE) != null) {
            this.wWednesdayValue = mappedObject.containsKey(FieldNames._W_WEDNESDAY_VALUE) ? Integer.valueOf((String) mappedObject.get(FieldNames._W_WEDNESDAY_VALUE)) : 0;
        }
        // This key is cast to Long, turned into text and parsed as an int: 5L gives "5" and then
        // 5. A Long outside the int range, such as 3000000000L, throws NumberFormatException, and
        // a String or Integer value throws ClassCastException.
        if (mappedObject.get(FieldNames.D_DAILY_EVERY) != null) {
            this.dDailyEvery = mappedObject.containsKey(FieldNames.D_DAILY_EVERY) ? Integer.valueOf(String.valueOf((Long) mappedObject.get(FieldNames.D_DAILY_EVERY))) : 0;
        }
        if (mappedObject.get(FieldNames.DAILY_ENDING_AT) != null) {
            this.dailyEndingAt = ((String) mappedObject.get(FieldNames.DAILY_ENDING_AT));
        }
        if (mappedObject.get(FieldNames.DAILY_FREQUENCY) != null) {
            this.dailyFrequency = ((String) mappedObject.get(FieldNames.DAILY_FREQUENCY));
        }
        if (mappedObject.get(FieldNames.DAILY_FREQUENCY_TIME) != null) {
            this.dailyFrequencyTime = ((String) mappedObject.get(FieldNames.DAILY_FREQUENCY_TIME));
        }
        // Same Long-to-int conversion as D_Daily_Every, with the same range limit.
        if (mappedObject.get(FieldNames.DAILY_OCCURS_EVERY) != null) {
            this.dailyOccursEvery = mappedObject.containsKey(FieldNames.DAILY_OCCURS_EVERY) ? Integer.valueOf(String.valueOf((Long) mappedObject.get(FieldNames.DAILY_OCCURS_EVERY))) : 0;
        }
        if (mappedObject.get(FieldNames.DAILY_OCCURS_EVERY_HM) != null) {
            this.dailyOccursEveryHM = ((String) mappedObject.get(FieldNames.DAILY_OCCURS_EVERY_HM));
        }
        // Same Long-to-int conversion; a value of 0L becomes 0, which the writers then send
        // because it is non-null.
        if (mappedObject.get(FieldNames.DAILY_OCCURS_EVERY_VALUE) != null) {
            this.dailyOccursEveryValue = mappedObject.containsKey(FieldNames.DAILY_OCCURS_EVERY_VALUE) ? Integer.valueOf(String.valueOf((Long) mappedObject.get(FieldNames.DAILY_OCCURS_EVERY_VALUE))) : 0;
        }
        if (mappedObject.get(FieldNames.DAILY_STARTING_AT) != null) {
            this.dailyStartingAt = ((String) mappedObject.get(FieldNames.DAILY_STARTING_AT));
        }
        if (mappedObject.get(FieldNames.END_DATE_CHECK) != null) {
            this.endDateCheck = ((String) mappedObject.get(FieldNames.END_DATE_CHECK));
        }
        if (mappedObject.get(FieldNames.END_DATE_VALUE) != null) {
            this.endDateValue = ((String) mappedObject.get(FieldNames.END_DATE_VALUE));
        }
        if (mappedObject.get(FieldNames.OCCURANCE) != null) {
            this.occurance = ((String) mappedObject.get(FieldNames.OCCURANCE));
        }
        if (mappedObject.get(FieldNames.RESCHEDULE) != null) {
            this.reschedule = ((String) mappedObject.get(FieldNames.RESCHEDULE));
        }
        if (mappedObject.get(FieldNames.SCHEDULED_TIME) != null) {
            this.scheduledTime = ((String) mappedObject.get(FieldNames.SCHEDULED_TIME));
        }
        if (mappedObject.get(FieldNames.START_DATE) != null) {
            this.startDate = ((String) mappedObject.get(FieldNames.START_DATE));
        }
        if (mappedObject.get(FieldNames.USAGE_SYSTEM) != null) {
            this.usageSystem = ((String) mappedObject.get(FieldNames.USAGE_SYSTEM));
        }
        if (mappedObject.get(FieldNames.USAGE_SYSTEM_LINK_VALUE) != null) {
            this.usageSystemLinkValue = ((String) mappedObject.get(FieldNames.USAGE_SYSTEM_LINK_VALUE));
        }
        if (mappedObject.get(FieldNames.W_FRIDAY) != null) {
            this.wFriday = ((String) mappedObject.get(FieldNames.W_FRIDAY));
        }
        if (mappedObject.get(FieldNames.W_MONDAY) != null) {
            this.wMonday = ((String) mappedObject.get(FieldNames.W_MONDAY));
        }
        if (mappedObject.get(FieldNames.W_SATURDAY) != null) {
            this.wSaturday = ((String) mappedObject.get(FieldNames.W_SATURDAY));
        }
        if (mappedObject.get(FieldNames.W_SUNDAY) != null) {
            this.wSunday = ((String) mappedObject.get(FieldNames.W_SUNDAY));
        }
        if (mappedObject.get(FieldNames.W_THURSDAY) != null) {
            this.wThursday = ((String) mappedObject.get(FieldNames.W_THURSDAY));
        }
        if (mappedObject.get(FieldNames.W_TUESDAY) != null) {
            this.wTuesday = ((String) mappedObject.get(FieldNames.W_TUESDAY));
        }
        if (mappedObject.get(FieldNames.W_WEDNESDAY) != null) {
            this.wWednesday = ((String) mappedObject.get(FieldNames.W_WEDNESDAY));
        }
        // W_Weekly_Every is the fourth Long-cast field; the remaining integer fields in this
        // constructor are read from Strings.
        if (mappedObject.get(FieldNames.W_WEEKLY_EVERY) != null) {
            this.wWeeklyEvery = mappedObject.containsKey(FieldNames.W_WEEKLY_EVERY) ? Integer.valueOf(String.valueOf((Long) mappedObject.get(FieldNames.W_WEEKLY_EVERY))) : 0;
        }
        if (mappedObject.get(FieldNames.UPDATED_BY) != null) {
            this.updatedBy = ((String) mappedObject.get(FieldNames.UPDATED_BY));
        }
        // _tmp_Start_Date is read as a String and, like updatedBy, is only returned by its getter.
        if (mappedObject.get(FieldNames._TMP_START_DATE) != null) {
            this.tmpStartDate = ((String) mappedObject.get(FieldNames._TMP_START_DATE));
        }
    }

    // Null when the object came from a map without a "Request ID" key; toEntry then leaves the
    // Entry's id unset.
    public String getEntryId() {
        return entryId;
    }

    // Every setter returns this so calls can chain on an existing instance, e.g.
    // schedule.setStatus(Status.ACTIVE).setOccurance(Occurance.WEEKLY).toEntry(). There is no
    // no-argument constructor, so the instance must first come from an Entry or a Map.
    public KS_ACC_Schedule setEntryId(String entryId) {
        this.entryId = entryId;
        return this;
    }

    public String getRequestID() {
        return requestID;
    }

    // requestID is not sent by any writer, so changing it here does not change what toEntry
    // produces.
    public KS_ACC_Schedule setRequestID(String requestID) {
        this.requestID = requestID;
        return this;
    }

    public String getSubmitter() {
        return submitter;
    }

    public KS_ACC_Schedule setSubmitter(String submitter) {
        this.submitter = submitter;
        return this;
    }

    public String getCreateDate() {
        return createDate;
    }

    public KS_ACC_Schedule setCreateDate(String createDate) {
        this.createDate = createDate;
        return this;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public KS_ACC_Schedule setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
        return this;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public KS_ACC_Schedule setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
        return this;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public KS_ACC_Schedule setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
        return this;
    }

    public String getStatus() {
        return status;
    }

    // Accepts any text, including null; nothing checks it against Status.getValues(), and a null
    // still reaches both Entry writers and becomes "0" in the JSON map.
    public KS_ACC_Schedule setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public KS_ACC_Schedule setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
        return this;
    }

    public String getStatusHistory() {
        return statusHistory;
    }

    public KS_ACC_Schedule setStatusHistory(String statusHistory) {
        this.statusHistory = statusHistory;
        return this;
    }

    public String getLocale() {
        return locale;
    }

    public KS_ACC_Schedule setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    // Only toEntry sends instanceId, and only when it is non-null.
    public KS_ACC_Schedule setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public String getActionOne() {
        return actionOne;
    }

    public KS_ACC_Schedule setActionOne(String actionOne) {
        this.actionOne = actionOne;
        return this;
    }

    public Integer getMessageNumber() {
        return messageNumber;
    }

    // Stored as given; no writer sends messageNumber.
    public KS_ACC_Schedule setMessageNumber(Integer messageNumber) {
        this.messageNumber = messageNumber;
        return this;
    }

    public String getMessageText() {
        return messageText;
    }

    public KS_ACC_Schedule setMessageText(String messageText) {
        this.messageText = messageText;
        return this;
    }

    public String getMessageType() {
        return messageType;
    }

    public KS_ACC_Schedule setMessageType(String messageType) {
        this.messageType = messageType;
        return this;
    }

    public String getMessageDialog() {
        return messageDialog;
    }

    public KS_ACC_Schedule setMessageDialog(String messageDialog) {
        this.messageDialog = messageDialog;
        return this;
    }

    public String getMessageView() {
        return messageView;
    }

    public KS_ACC_Schedule setMessageView(String messageView) {
        this.messageView = messageView;
        return this;
    }

    public String getApplication() {
        return application;
    }

    public KS_ACC_Schedule setApplication(String application) {
        this.application = application;
        return this;
    }

    public String getAction() {
        return action;
    }

    public KS_ACC_Schedule setAction(String action) {
        this.action = action;
        return this;
    }

    public String getActionValue() {
        return actionValue;
    }

    public KS_ACC_Schedule setActionValue(String actionValue) {
        this.actionValue = actionValue;
        return this;
    }

    public Integer getEndingAtTime() {
        return endingAtTime;
    }

    // endingAtTime is not written by any writer, so a value set here is only visible through the
    // getter.
    public KS_ACC_Schedule setEndingAtTime(Integer endingAtTime) {
        this.endingAtTime = endingAtTime;
        return this;
    }

    public String getRequestIDZ() {
        return requestIDZ;
    }

    // requestIDZ is independent of requestID and is not written out.
    public KS_ACC_Schedule setRequestIDZ(String requestIDZ) {
        this.requestIDZ = requestIDZ;
        return this;
    }

    public Integer getScheduledTimeDay() {
        return scheduledTimeDay;
    }

    public KS_ACC_Schedule setScheduledTimeDay(Integer scheduledTimeDay) {
        this.scheduledTimeDay = scheduledTimeDay;
        return this;
    }

    public Integer getScheduledTimeTime() {
        return scheduledTimeTime;
    }

    public KS_ACC_Schedule setScheduledTimeTime(Integer scheduledTimeTime) {
        this.scheduledTimeTime = scheduledTimeTime;
        return this;
    }

    public Integer getStartingAtTime() {
        return startingAtTime;
    }

    public KS_ACC_Schedule setStartingAtTime(Integer startingAtTime) {
        this.startingAtTime = startingAtTime;
        return this;
    }

    public Integer getWFridayValue() {
        return wFridayValue;
    }

    public KS_ACC_Schedule setWFridayValue(Integer wFridayValue) {
        this.wFridayValue = wFridayValue;
        return this;
    }

    public Integer getWMondayValue() {
        return wMondayValue;
    }

    public KS_ACC_Schedule setWMondayValue(Integer wMondayValue) {
        this.wMondayValue = wMondayValue;
        return this;
    }

    public Integer getWNextWDay() {
        return wNextWDay;
    }

    public KS_ACC_Schedule setWNextWDay(Integer wNextWDay) {
        this.wNextWDay = wNextWDay;
        return this;
    }

    public Integer getWRolloverValue() {
        return wRolloverValue;
    }

    public KS_ACC_Schedule setWRolloverValue(Integer wRolloverValue) {
        this.wRolloverValue = wRolloverValue;
        return this;
    }

    public Integer getWSaturdayValue() {
        return wSaturdayValue;
    }

    public KS_ACC_Schedule setWSaturdayValue(Integer wSaturdayValue) {
        this.wSaturdayValue = wSaturdayValue;
        return this;
    }

    public Integer getWStartWDay() {
        return wStartWDay;
    }

    public KS_ACC_Schedule setWStartWDay(Integer wStartWDay) {
        this.wStartWDay = wStartWDay;
        return this;
    }

    public Integer getWSundayValue() {
        return wSundayValue;
    }

    public KS_ACC_Schedule setWSundayValue(Integer wSundayValue) {
        this.wSundayValue = wSundayValue;
        return this;
    }

    public Integer getWThursdayValue() {
        return wThursdayValue;
    }

    public KS_ACC_Schedule setWThursdayValue(Integer wThursdayValue) {
        this.wThursdayValue = wThursdayValue;
        return this;
    }

    public Integer getWTuesdayValue() {
        return wTuesdayValue;
    }

    public KS_ACC_Schedule setWTuesdayValue(Integer wTuesdayValue) {
        this.wTuesdayValue = wTuesdayValue;
        return this;
    }

    public Integer getWWednesdayValue() {
        return wWednesdayValue;
    }

    public KS_ACC_Schedule setWWednesdayValue(Integer wWednesdayValue) {
        this.wWednesdayValue = wWednesdayValue;
        return this;
    }

    public Integer getDDailyEvery() {
        return dDailyEvery;
    }

    // Setting null removes D_Daily_Every from all three outputs, because each writer checks this
    // field for null before putting it.
    public KS_ACC_Schedule setDDailyEvery(Integer dDailyEvery) {
        this.dDailyEvery = dDailyEvery;
        return this;
    }

    public String getDailyEndingAt() {
        return dailyEndingAt;
    }

    public KS_ACC_Schedule setDailyEndingAt(String dailyEndingAt) {
        this.dailyEndingAt = dailyEndingAt;
        return this;
    }

    public String getDailyFrequency() {
        return dailyFrequency;
    }

    public KS_ACC_Schedule setDailyFrequency(String dailyFrequency) {
        this.dailyFrequency = dailyFrequency;
        return this;
    }

    public String getDailyFrequencyTime() {
        return dailyFrequencyTime;
    }

    public KS_ACC_Schedule setDailyFrequencyTime(String dailyFrequencyTime) {
        this.dailyFrequencyTime = dailyFrequencyTime;
        return this;
    }

    public Integer getDailyOccursEvery() {
        return dailyOccursEvery;
    }

    public KS_ACC_Schedule setDailyOccursEvery(Integer dailyOccursEvery) {
        this.dailyOccursEvery = dailyOccursEvery;
        return this;
    }

    public String getDailyOccursEveryHM() {
        return dailyOccursEveryHM;
    }

    // Takes the Daily_Occurs_Every_HM text, e.g. Daily_Occurs_Every_HM.HOURS, and is written only
    // when non-null.
    public KS_ACC_Schedule setDailyOccursEveryHM(String dailyOccursEveryHM) {
        this.dailyOccursEveryHM = dailyOccursEveryHM;
        return this;
    }

    public Integer getDailyOccursEveryValue() {
        return dailyOccursEveryValue;
    }

    public KS_ACC_Schedule setDailyOccursEveryValue(Integer dailyOccursEveryValue) {
        this.dailyOccursEveryValue = dailyOccursEveryValue;
        return this;
    }

    public String getDailyStartingAt() {
        return dailyStartingAt;
    }

    public KS_ACC_Schedule setDailyStartingAt(String dailyStartingAt) {
        this.dailyStartingAt = dailyStartingAt;
        return this;
    }

    public String getEndDateCheck() {
        return endDateCheck;
    }

    public KS_ACC_Schedule setEndDateCheck(String endDateCheck) {
        this.endDateCheck = endDateCheck;
        return this;
    }

    public String getEndDateValue() {
        return endDateValue;
    }

    public KS_ACC_Schedule setEndDateValue(String endDateValue) {
        this.endDateValue = endDateValue;
        return this;
    }

    public String getOccurance() {
        return occurance;
    }

    // Unlike most schedule fields, a null here is still put into both Entries, and becomes "0" in
    // the JSON map.
    public KS_ACC_Schedule setOccurance(String occurance) {
        this.occurance = occurance;
        return this;
    }

    public String getReschedule() {
        return reschedule;
    }

    public KS_ACC_Schedule setReschedule(String reschedule) {
        this.reschedule = reschedule;
        return this;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }

    public KS_ACC_Schedule setScheduledTime(String scheduledTime) {
        this.scheduledTime = scheduledTime;
        return this;
    }

    public String getStartDate() {
        return startDate;
    }

    public KS_ACC_Schedule setStartDate(String startDate) {
        this.startDate = startDate;
        return this;
    }

    public String getUsageSystem() {
        return usageSystem;
    }

    // A null usage system is still put into both Entries and becomes "na" in the JSON map.
    public KS_ACC_Schedule setUsageSystem(String usageSystem) {
        this.usageSystem = usageSystem;
        return this;
    }

    public String getUsageSystemLinkValue() {
        return usageSystemLinkValue;
    }

    public KS_ACC_Schedule setUsageSystemLinkValue(String usageSystemLinkValue) {
        this.usageSystemLinkValue = usageSystemLinkValue;
        return this;
    }

    public String getWFriday() {
        return wFriday;
    }

    // Setting null leaves W_Friday out of every writer's output rather than sending "No".
    public KS_ACC_Schedule setWFriday(String wFriday) {
        this.wFriday = wFriday;
        return this;
    }

    public String getWMonday() {
        return wMonday;
    }

    public KS_ACC_Schedule setWMonday(String wMonday) {
        this.wMonday = wMonday;
        return this;
    }

    public String getWSaturday() {
        return wSaturday;
    }

    public KS_ACC_Schedule setWSaturday(String wSaturday) {
        this.wSaturday = wSaturday;
        return this;
    }

    public String getWSunday() {
        return wSunday;
    }

    public KS_ACC_Schedule setWSunday(String wSunday) {
        this.wSunday = wSunday;
        return this;
    }

    public String getWThursday() {
        return wThursday;
    }

    public KS_ACC_Schedule setWThursday(String wThursday) {
        this.wThursday = wThursday;
        return this;
    }

    public String getWTuesday() {
        return wTuesday;
    }

    public KS_ACC_Schedule setWTuesday(String wTuesday) {
        this.wTuesday = wTuesday;
        return this;
    }

    public String getWWednesday() {
        return wWednesday;
    }

    public KS_ACC_Schedule setWWednesday(String wWednesday) {
        this.wWednesday = wWednesday;
        return this;
    }

    public Integer getWWeeklyEvery() {
        return wWeeklyEvery;
    }

    // Setting null leaves W_Weekly_Every out of all three outputs; any int, including 0, is sent
    // as an int Value.
    public KS_ACC_Schedule setWWeeklyEvery(Integer wWeeklyEvery) {
        this.wWeeklyEvery = wWeeklyEvery;
        return this;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    // updatedBy is only read and returned; no writer sends it.
    public KS_ACC_Schedule setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
        return this;
    }

    public String getTmpStartDate() {
        return tmpStartDate;
    }

    // tmpStartDate is only read and returned; no writer sends it.
    public KS_ACC_Schedule setTmpStartDate(String tmpStartDate) {
        this.tmpStartDate = tmpStartDate;
        return this;
    }

    // Builds a new Entry on each call, keyed by field ID. It keeps the record's identity (entry
    // id, Submitter, Assigned To, instanceId) on top of the field set of toEntrySystemIndependent.
    // Several fields the constructors read, such as Create Date, the message fields and updatedBy,
    // are not written here.
    public Entry toEntry() {
        Entry entry = new Entry();
        // The entry id is set only when known; otherwise the Entry carries no id.
        if (this.entryId != null) {
            entry.setEntryId(this.entryId);
        }
        // Submitter is put unconditionally, so a null submitter still produces a Value for field
        // 2.
        entry.put(Fields.SUBMITTER, new Value(submitter));
        if (this.assignedTo != null) {
            entry.put(Fields.ASSIGNEDTO, new Value(assignedTo));
        }
        // Status and Short Description are put even when null, in contrast to the guarded fields
        // that follow.
        entry.put(Fields.STATUS, new Value(status));
        entry.put(Fields.SHORTDESCRIPTION, new Value(shortDescription));
        if (this.locale != null) {
            entry.put(Fields.LOCALE, new Value(locale));
        }
        if (this.instanceId != null) {
            entry.put(Fields.INSTANCEID, new Value(instanceId));
        }
        // Application is always put, like Status and Short Description.
        entry.put(Fields.APPLICATION, new Value(application));
        // dDailyEvery is written only when set. The Map constructor sets it only when the
        // "D_Daily_Every" key holds a non-null Long.
        if (this.dDailyEvery != null) {
            entry.put(Fields.D_DAILY_EVERY, new Value(dDailyEvery.intValue()));
        }
        if (this.dailyEndingAt != null) {
            entry.put(Fields.DAILY_ENDING_AT, new Value(dailyEndingAt));
        }
        if (this.dailyFrequency != null) {
            entry.put(Fields.DAILY_FREQUENCY, new Value(dailyFrequency));
        }
        if (this.dailyFrequencyTime != null) {
            entry.put(Fields.DAILY_FREQUENCY_TIME, new Value(dailyFrequencyTime));
        }
        // dailyOccursEvery is written only when set, as with dDailyEvery above. The integer fields
        // in this method are null-guarded like the string fields around them.
        if (this.dailyOccursEvery != null) {
            entry.put(Fields.DAILY_OCCURS_EVERY, new Value(dailyOccursEvery.intValue()));
        }
        if (this.dailyOccursEveryHM != null) {
            entry.put(Fields.DAILY_OCCURS_EVERY_HM, new Value(dailyOccursEveryHM));
        }
        // dailyOccursEveryValue is written only when set.
        if (this.dailyOccursEveryValue != null) {
            entry.put(Fields.DAILY_OCCURS_EVERY_VALUE, new Value(dailyOccursEveryValue.intValue()));
        }
        if (this.dailyStartingAt != null) {
            entry.put(Fields.DAILY_STARTING_AT, new Value(dailyStartingAt));
        }
        if (this.endDateCheck != null) {
            entry.put(Fields.END_DATE_CHECK, new Value(endDateCheck));
        }
        if (this.endDateValue != null) {
            entry.put(Fields.END_DATE_VALUE, new Value(endDateValue));
        }
        // Occurance is always put, so every Entry from this method carries it, null or not.
        entry.put(Fields.OCCURANCE, new Value(occurance));
        if (this.reschedule != null) {
            entry.put(Fields.RESCHEDULE, new Value(reschedule));
        }
        if (this.scheduledTime != null) {
            entry.put(Fields.SCHEDULED_TIME, new Value(scheduledTime));
        }
        if (this.startDate != null) {
            entry.put(Fields.START_DATE, new Value(startDate));
        }
        // Usage_System and Usage_System_Link_Value are put even when null.
        entry.put(Fields.USAGE_SYSTEM, new Value(usageSystem));
        entry.put(Fields.USAGE_SYSTEM_LINK_VALUE, new Value(usageSystemLinkValue));
        if (this.wFriday != null) {
            entry.put(Fields.W_FRIDAY, new Value(wFriday));
        }
        if (this.wMonday != null) {
            entry.put(Fields.W_MONDAY, new Value(wMonday));
        }
        if (this.wSaturday != null) {
            entry.put(Fields.W_SATURDAY, new Value(wSaturday));
        }
        if (this.wSunday != null) {
            entry.put(Fields.W_SUNDAY, new Value(wSunday));
        }
        if (this.wThursday != null) {
            entry.put(Fields.W_THURSDAY, new Value(wThursday));
        }
        if (this.wTuesday != null) {
            entry.put(Fields.W_TUESDAY, new Value(wTuesday));
        }
        if (this.wWednesday != null) {
            entry.put(Fields.W_WEDNESDAY, new Value(wWednesday));
        }
        // wWeeklyEvery is written only when set, so an entry built from a map without
        // "W_Weekly_Every" leaves the field out.
        if (this.wWeeklyEvery != null) {
            entry.put(Fields.W_WEEKLY_EVERY, new Value(wWeeklyEvery.intValue()));
        }


        // Fields whose guards failed above are simply absent from the returned Entry.
        return entry;
    }

    // Builds a new Entry with the same field set as toEntry minus the entry id, Submitter,
    // Assigned To and instanceId. Status, Short Description, Application, Occurance and both
    // Usage_System fields are always put, even when null; every other field is put only when
    // non-null.
    public Entry toEntrySystemIndependent() {
        Entry entry = new Entry();
        // Status and Short Description are written even when null.
        entry.put(Fields.STATUS, new Value(status));
        entry.put(Fields.SHORTDESCRIPTION, new Value(shortDescription));
        if (this.locale != null) {
            entry.put(Fields.LOCALE, new Value(locale));
        }
        // Application is always written, like Status and Short Description.
        entry.put(Fields.APPLICATION, new Value(application));
        // As in toEntry(), a null value is left out, like the JSON form below.
        if (this.dDailyEvery != null) {
            entry.put(Fields.D_DAILY_EVERY, new Value(dDailyEvery.intValue()));
        }
        if (this.dailyEndingAt != null) {
            entry.put(Fields.DAILY_ENDING_AT, new Value(dailyEndingAt));
        }
        if (this.dailyFrequency != null) {
            entry.put(Fields.DAILY_FREQUENCY, new Value(dailyFrequency));
        }
        if (this.dailyFrequencyTime != null) {
            entry.put(Fields.DAILY_FREQUENCY_TIME, new Value(dailyFrequencyTime));
        }
        // dailyOccursEvery is written only when set.
        if (this.dailyOccursEvery != null) {
            entry.put(Fields.DAILY_OCCURS_EVERY, new Value(dailyOccursEvery.intValue()));
        }
        if (this.dailyOccursEveryHM != null) {
            entry.put(Fields.DAILY_OCCURS_EVERY_HM, new Value(dailyOccursEveryHM));
        }
        // dailyOccursEveryValue is written only when set.
        if (this.dailyOccursEveryValue != null) {
            entry.put(Fields.DAILY_OCCURS_EVERY_VALUE, new Value(dailyOccursEveryValue.intValue()));
        }
        if (this.dailyStartingAt != null) {
            entry.put(Fields.DAILY_STARTING_AT, new Value(dailyStartingAt));
        }
        if (this.endDateCheck != null) {
            entry.put(Fields.END_DATE_CHECK, new Value(endDateCheck));
        }
        if (this.endDateValue != null) {
            entry.put(Fields.END_DATE_VALUE, new Value(endDateValue));
        }
        // Occurance is written regardless of null, matching toEntry.
        entry.put(Fields.OCCURANCE, new Value(occurance));
        if (this.reschedule != null) {
            entry.put(Fields.RESCHEDULE, new Value(reschedule));
        }
        if (this.scheduledTime != null) {
            entry.put(Fields.SCHEDULED_TIME, new Value(scheduledTime));
        }
        if (this.startDate != null) {
            entry.put(Fields.START_DATE, new Value(startDate));
        }
        // Both Usage_System fields are written even when null, as in toEntry.
        entry.put(Fields.USAGE_SYSTEM, new Value(usageSystem));
        entry.put(Fields.USAGE_SYSTEM_LINK_VALUE, new Value(usageSystemLinkValue));
        if (this.wFriday != null) {
            entry.put(Fields.W_FRIDAY, new Value(wFriday));
        }
        if (this.wMonday != null) {
            entry.put(Fields.W_MONDAY, new Value(wMonday));
        }
        if (this.wSaturday != null) {
            entry.put(Fields.W_SATURDAY, new Value(wSaturday));
        }
        if (this.wSunday != null) {
            entry.put(Fields.W_SUNDAY, new Value(wSunday));
        }
        if (this.wThursday != null) {
            entry.put(Fields.W_THURSDAY, new Value(wThursday));
        }
        if (this.wTuesday != null) {
            entry.put(Fields.W_TUESDAY, new Value(wTuesday));
        }
        if (this.wWednesday != null) {
            entry.put(Fields.W_WEDNESDAY, new Value(wWednesday));
        }
        // wWeeklyEvery is written only when set.
        if (this.wWeeklyEvery != null) {
            entry.put(Fields.W_WEEKLY_EVERY, new Value(wWeeklyEvery.intValue()));
        }


        // The returned Entry has no entry id, since this method never calls setEntryId.
        return entry;
    }

    // This builds a name-keyed map with the same field set as toEntrySystemIndependent(). Here,
    // too, a null integer field is skipped. Some required fields get
    // placeholders: Status and Occurance fall back to "0", and Short Description, Application,
    // Usage_System and Usage_System_Link_Value fall back to "na".
    public Map<String, Object> toJsonObjectSystemIndependent() {
        // LinkedHashMap keeps put order, so keys come out as Status, Short Description, Locale,
        // Application and then the schedule fields, the same order as toEntrySystemIndependent.
        Map<String, Object> jsonObject = new LinkedHashMap<>();
        // Example: with status null and occurance "Weekly", the map starts {"Status": "0", ...}
        // and later holds "Occurance": "Weekly".
        if (status == null)  {
            jsonObject.put(FieldNames.STATUS, "0");
        }
        else {
            jsonObject.put(FieldNames.STATUS, status);
        }
        if (shortDescription == null)  {
            jsonObject.put(FieldNames.SHORTDESCRIPTION, "na");
        }
        else {
            jsonObject.put(FieldNames.SHORTDESCRIPTION, shortDescription);
        }
        // Locale gets no placeholder; a null locale leaves the key out entirely.
        if (locale != null) {
            jsonObject.put(FieldNames.LOCALE, locale);
        }
        if (application == null)  {
            jsonObject.put(FieldNames.APPLICATION, "na");
        }
        else {
            jsonObject.put(FieldNames.APPLICATION, application);
        }
        // Integer fields go in as Integer objects, not Strings, so D_Daily_Every set to 5 appears
        // as 5 while the placeholders are the Strings "0" and "na".
        if (dDailyEvery != null ) {
            jsonObject.put(FieldNames.D_DAILY_EVERY, dDailyEvery);
        }
        if (dailyEndingAt != null ) {
            jsonObject.put(FieldNames.DAILY_ENDING_AT, dailyEndingAt);
        }
        if (dailyFrequency != null ) {
            jsonObject.put(FieldNames.DAILY_FREQUENCY, dailyFrequency);
        }
        if (dailyFrequencyTime != null ) {
            jsonObject.put(FieldNames.DAILY_FREQUENCY_TIME, dailyFrequencyTime);
        }
        if (dailyOccursEvery != null ) {
            jsonObject.put(FieldNames.DAILY_OCCURS_EVERY, dailyOccursEvery);
        }
        if (dailyOccursEveryHM != null ) {
            jsonObject.put(FieldNames.DAILY_OCCURS_EVERY_HM, dailyOccursEveryHM);
        }
        if (dailyOccursEveryValue != null ) {
            jsonObject.put(FieldNames.DAILY_OCCURS_EVERY_VALUE, dailyOccursEveryValue);
        }
        if (dailyStartingAt != null ) {
            jsonObject.put(FieldNames.DAILY_STARTING_AT, dailyStartingAt);
        }
        if (endDateCheck != null ) {
            jsonObject.put(FieldNames.END_DATE_CHECK, endDateCheck);
        }
        if (endDateValue != null ) {
            jsonObject.put(FieldNames.END_DATE_VALUE, endDateValue);
        }
        // Occurance shares Status's "0" placeholder when null.
        if (occurance == null)  {
            jsonObject.put(FieldNames.OCCURANCE, "0");
        }
        else {
            jsonObject.put(FieldNames.OCCURANCE, occurance);
        }
        if (reschedule != null ) {
            jsonObject.put(FieldNames.RESCHEDULE, reschedule);
        }
        if (scheduledTime != null ) {
            jsonObject.put(FieldNames.SCHEDULED_TIME, scheduledTime);
        }
        if (startDate != null ) {
            jsonObject.put(FieldNames.START_DATE, startDate);
        }
        // Usage_System and its link value both fall back to "na".
        if (usageSystem == null)  {
            jsonObject.put(FieldNames.USAGE_SYSTEM, "na");
        }
        else {
            jsonObject.put(FieldNames.USAGE_SYSTEM, usageSystem);
        }
        if (usageSystemLinkValue == null)  {
            jsonObject.put(FieldNames.USAGE_SYSTEM_LINK_VALUE, "na");
        }
        else {
            jsonObject.put(FieldNames.USAGE_SYSTEM_LINK_VALUE, usageSystemLinkValue);
        }
        if (wFriday != null ) {
            jsonObject.put(FieldNames.W_FRIDAY, wFriday);
        }
        if (wMonday != null ) {
            jsonObject.put(FieldNames.W_MONDAY, wMonday);
        }
        if (wSaturday != null ) {
            jsonObject.put(FieldNames.W_SATURDAY, wSaturday);
        }
        if (wSunday != null ) {
            jsonObject.put(FieldNames.W_SUNDAY, wSunday);
        }
        if (wThursday != null ) {
            jsonObject.put(FieldNames.W_THURSDAY, wThursday);
        }
        if (wTuesday != null ) {
            jsonObject.put(FieldNames.W_TUESDAY, wTuesday);
        }
        if (wWednesday != null ) {
            jsonObject.put(FieldNames.W_WEDNESDAY, wWednesday);
        }
        // W_Weekly_Every is the last key, present only when set.
        if (wWeeklyEvery != null ) {
            jsonObject.put(FieldNames.W_WEEKLY_EVERY, wWeeklyEvery);
        }
        // Returns a new map holding the current field values; later changes to the map do not
        // change this object.
        return jsonObject;

    }

}

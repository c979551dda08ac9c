/*
 * Reads and writes records of one AR System form, turning server Entry objects into SimpleEntry
 * objects whose items are keyed by field id strings and turning them back for create or update.
 * Field metadata comes first from a FormCache (the local one before the global one) and otherwise
 * from two static maps that buildFieldInfo fills from the server. The read, transform and id-array
 * paths all consult this metadata. List reads run getListEntry for ids and then one getEntry per
 * id; writes go through saveEntry, which creates or updates depending on whether an entry id is
 * set. Server calls for field loading, qualifier parsing, reads and writes sit between
 * HelperContext.updateLoggingConfig and logLastMessages, and most are timed by a Profiler call.
 */
package com.kd.arsHelpers;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.CoreFieldId;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.EntryListFieldInfo;
import com.bmc.arsys.api.EntryListInfo;
import com.bmc.arsys.api.EnumItem;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldCriteria;
import com.bmc.arsys.api.Keyword;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.SelectionFieldLimit;
import com.bmc.arsys.api.SortInfo;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.caching.Form;
import com.kd.arsHelpers.caching.FormCache;
import com.kd.arsHelpers.utils.Utils;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * ArsHelper is a general class that adds on top of the APIs ability to easily
 * connect to and communicate action request forms.
 */
public class ArsHelper {
    
    private static final Logger logger = Logger.getLogger(ArsHelper.class);
    
    /**
     * Consulted only in buildFieldInfo, where trace must be enabled on both this logger and the
     * class logger before the request message is built.
     */
    private static final Logger arapiLogger = 
        Logger.getLogger("com.norlelio.arapi");
        
    /**
     * Static, so one cache is shared by every helper; getCache uses it only when the instance has
     * no local cache.
     */
    public static FormCache globalCache = null;
    /**
     * Per-instance cache that takes priority over globalCache in getCache.
     */
    public FormCache localCache = null;
    
    /**
     * The pattern used to format TIME values on read and to parse them on write, unless it is
     * replaced with setSimpleDateFormat.
     */
    public static final String DEFAULT_SIMPLE_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";


    /**
     * Maps a form name to its Field array in the order the server returned it. It is static and
     * concurrent, so all helpers and threads share it, and an entry is replaced only by a later
     * buildFieldInfo for the same form.
     */
    private static Map schemaFieldList = new ConcurrentHashMap();
    /**
     * Maps a form name to a Hashtable from field id string to Field. buildFieldInfo fills it
     * together with schemaFieldList, so both maps describe the same fetch.
     */
    private static Map schemaFieldMap = new ConcurrentHashMap();
    private String formName = null;
    private String simpleDateFormat = DEFAULT_SIMPLE_DATE_FORMAT;
    private HelperContext helperContext;
    /**
     * When false, getFieldList drops field "15", so reads neither request nor return that field.
     */
    private boolean includeStatusHistory = false;
    /**
     * Passed as the maximum-entries argument of getListEntry in doGetEntries.
     */
    private int maxRecords = 0;
    /**
     * Sort order for every sort field after the first, and the order used by the shorter
     * doGetSimpleEntryList overloads.
     */
    private int defaultOrder = 1;

    public ArsHelper(HelperContext helperContext, String formName)
        throws ARException {
        // Keeps the caller's HelperContext rather than copying it, so timezone offset changes made
        // here are visible to every other holder of that context.
        this.helperContext = helperContext;
        this.formName = formName;
    }

    public ArsHelper(String user, String pwd, String serverName, String formName)
        throws ARException {
        // Builds a HelperContext of its own from the credentials; the two zero arguments are
        // passed as they stand.
        this.helperContext = new HelperContext(user, pwd, serverName, 0, 0);
        this.formName = formName;
    }

    public ArsHelper(ARServerUser context, String formName)
        throws ARException {
        // Wraps an existing ARServerUser in a new HelperContext.
        this.helperContext = new HelperContext(context);
        this.formName = formName;
    }

    /**
     * Builds field and field type information for the specific schema.
     */
    public void buildFieldInfo() throws ARException {
        // Benchmarking
        long start = System.currentTimeMillis();
        
        // Logging
        if (arapiLogger.isTraceEnabled() && logger.isTraceEnabled()) {
            // The user description names the impersonated user when there is one; it is built only
            // when the trace message will be written.
            String userString = helperContext.getImpersonatedUser() == null ?
                helperContext.getContext().getUser() :
                helperContext.getContext().getUser() + " impersonating " +
                helperContext.getImpersonatedUser();
            logger.trace("{DB} Retrieving all "+formName+" fields as "+userString+".");
        }
        HelperContext.updateLoggingConfig(helperContext.getContext());
        FieldCriteria criteria = new FieldCriteria();
        // Clearing two bits from an all-ones mask asks for every field property except the change
        // diary and help text.
        criteria.setPropertiesToRetrieve(~FieldCriteria.CHANGE_DIARY & ~FieldCriteria.HELP_TEXT);
        // Fetches all field objects of the form in one call, and both static maps are filled from
        // this single result.
        List<Field> fields = helperContext.getContext().getListFieldObjects(formName, 1, 0L, criteria);
        HelperContext.logLastMessages(helperContext.getContext());
        // Keys are field id strings, so field 8 is stored under "8"; callers such as
        // transformToSimpleEntries must look fields up by string.
        Hashtable ht = new Hashtable();
        Field[] fieldList = new Field[fields.size()];
        for (int i = 0 ; i < fields.size() ; i++) {
            Field field = fields.get(i);
            ht.put(String.valueOf(field.getFieldID()), field);
            fieldList[i] = field;
        }
        // Both puts replace any earlier entry for this form name, so a rebuild refreshes the
        // metadata for every helper working on the same form.
        schemaFieldMap.put(getFormName(), ht);
        schemaFieldList.put(getFormName(), fieldList);
        
        // Benchmarking
        if (logger.isTraceEnabled()) {
            String userString = helperContext.getImpersonatedUser() == null ?
                helperContext.getContext().getUser() :
                helperContext.getContext().getUser() + " impersonating " +
                helperContext.getImpersonatedUser();
            logger.trace("{DB} Retrieved "+fields.size()+" "+formName+" "+
                "fields as "+userString+" ("+(System.currentTimeMillis()-start)+"ms).");
        }
    }

    /**
     * Returns the field map from the cached Form when one exists. Otherwise it uses the static
     * map, loading it from the server on the first miss. When a FormCache holds the form, the
     * static map is never read, even after a rebuild.
     */
    private Map<String, Field> getFieldHash()
        throws ARException {
        Map<String, Field> result = null;
        FormCache formCache = getCache();
        if (formCache != null) {
            Form form = formCache.getForm(formName);
            if (form != null) {
                result = form.getFieldMap();
            }
        }
        // This is also reached when the cache holds the form but its field map is null.
        if (result == null) {
            //  see if it is in local cache
            result = (Hashtable)schemaFieldMap.get(getFormName());
            if (result == null) {
                //  if not, get it from the server
                buildFieldInfo();
                result =
                    (Hashtable)schemaFieldMap.get(getFormName());
            }
        }
        
        return result;
    }

    /**
     * Returns the form's fields from the cached Form if present, else from the static list,
     * fetching from the server when neither is loaded. Field "15" is dropped unless
     * includeStatusHistory is set, so for fields 1, 2 and 15 the result is fields 1 and 2 by
     * default. With a cache the order follows the map's iteration; otherwise it is the server's
     * order.
     */
    public Field[] getFieldList() throws Exception {
        ArrayList<Field> results = null;
        FormCache formCache = getCache();
        if (formCache != null) {
            Form form = formCache.getForm(formName);
            if (form != null) {
                results = new ArrayList();
                Collection<Field> fields = form.getFieldMap().values();
                for (Field field : fields) {
                    if (!includeStatusHistory && (String.valueOf(field.getFieldID()).equals("15"))) {
                        continue;
                    }
                    results.add(field);
                }
            }
        }
        // A missing cache, or a cache without this form, leaves results null and falls back to the
        // static list.
        if (results == null) {
            //  see if it is in local cache
            Field[] fields = (Field[])schemaFieldList.get(getFormName());
            if (fields == null) {
                //  if not, get it from the server
                buildFieldInfo();
                fields =
                    (Field[])schemaFieldList.get(getFormName());
            }
            results = new ArrayList();
            for (Field field : fields) {
                if (!includeStatusHistory && (String.valueOf(field.getFieldID()).equals("15"))) {
                    continue;
                }
                results.add(field);
            }
        }
        return results.toArray(new Field[0]);
    }

    public HelperContext getHelperContext() {
        return helperContext;
    }

    public void setHelperContext(HelperContext hc) {
        helperContext = hc;
    }   
    
    public List doGetSimpleEntryList(String qualifier,
        String[] sortByFields, 
        int order)
        throws Exception {
        // Passes the helper context's own offset back to it, so the offset used later in the call
        // is the context's current one.
        setTimezoneOffset(getHelperContext().getTimezoneOffset());
        Entry[] entries = null;
        try {
            // Any exception from the read is logged and swallowed here, so a failing query does
            // not propagate to the caller.
            entries = doGetEntries(qualifier, sortByFields, order);
        } catch (ARException are) {
            logger.error("Caught an error retrieving simple entry list", 
                are);
        } catch (Exception e) {
            logger.error("Caught an error retrieving simple entry list", 
                e);
        }
        // Returns null both after a swallowed error and when nothing matched, because doGetEntries
        // returns null rather than an empty array. Callers can't tell these cases apart.
        if (entries != null) {
            List simpleEntryList = transformToSimpleEntries(entries);
            return simpleEntryList;
        }
        return null;
    }
    
    public List doGetSimpleEntryList(
        String qualifier,
        String[] sortByFields) throws Exception {
        // Uses defaultOrder for the first sort field.
        return doGetSimpleEntryList(qualifier, sortByFields, defaultOrder);
    }
    
    public List doGetSimpleEntryList(String qualifier) throws Exception {
        // A null sort array means doGetEntries sends no sort list at all.
        return doGetSimpleEntryList(qualifier, null);
    }
    
    /**
     * Fetches one record by id and converts it, returning null when getEntry yields no entry.
     * Unlike the list read, server errors propagate to the caller.
     */
    public SimpleEntry doGetSimpleEntry(
        String entryID) throws Exception {
        SimpleEntry result = null;
        
        // Benchmarking
        long start = System.currentTimeMillis();
        
        // Log
        if (logger.isTraceEnabled()) {
            String userString = !helperContext.isImpersonating() ? 
                helperContext.getContext().getUser() : 
                helperContext.getContext().getUser() + " impersonating " + 
                helperContext.getImpersonatedUser();
            logger.trace("{DB} Retrieving "+getFormName()+" record as "+
                userString+":\n    [ID]: "+entryID);
        }
        
        ARServerUser user = helperContext.getContext();
        // Computing the field ids may itself trigger a buildFieldInfo server call on the first use
        // of a form.
        int[] fieldIds = buildFieldIdArray();
        HelperContext.updateLoggingConfig(user);
        
        // The profiler times only the getEntry call, not the field lookup or the transformation.
        Call call = Profiler.start("Database Read");
        call.setAttribute("Schema", formName);
        Entry entry = user.getEntry(
            getFormName(),
            entryID,
            fieldIds);
        call.stop();
        HelperContext.logLastMessages(user);
        if (entry != null) {
            result = transformToSimpleEntry(entry);
        }

        // Log
        if (logger.isTraceEnabled()) {
            logger.trace("{DB} Retrieved "+getFormName()+" "+
                "record ("+(System.currentTimeMillis()-start)+"ms).");
        }

        return result;
    }
    
    /**
     * Always returns true; failures surface only as exceptions. The field metadata comes from this
     * helper's form, while the save targets the form named on the entry.
     */
    public boolean doSetSimpleEntry(SimpleEntry entry) throws Exception {
        // Transform
        Entry arsEntry = transformToArsEntry(entry, getContext());
        
        //  Make the call
        saveEntry(arsEntry, entry.getFormName());
        return true;
    }
    
    /**
     * Returns the id from saveEntry: the server-assigned id on create, or the existing id on
     * update. The flag does not change the behaviour.
     */
    public String doSetSimpleEntry(SimpleEntry entry,
        boolean returnEntryID) throws Exception {
        // Transform
        Entry arsEntry = transformToArsEntry(entry, getContext());
        
        //  Make the call
        return saveEntry(arsEntry, entry.getFormName());
    }
        
    private String saveEntry(Entry arsEntry, String formName) throws Exception {
        String entryID = arsEntry.getEntryId();
        // A null or empty entry id means the record is new; any other id makes this an update of
        // that record.
        if (entryID == null || entryID.length() == 0) {
            return createEntry(arsEntry, formName);
        } else {
            return updateEntry(arsEntry, formName);
        }
    }
    
    /**
     * Writes a new record and returns the id the server assigns to it.
     */
    private String createEntry(Entry arsEntry, String formName) throws Exception {
        // Benchmarking
        long start = System.currentTimeMillis();

        // Logging
        if (logger.isTraceEnabled()) {
            String userString = helperContext.getImpersonatedUser() == null ?
                helperContext.getContext().getUser() :
                helperContext.getContext().getUser() + " impersonating " +
                helperContext.getImpersonatedUser();
            logger.trace("{DB} Creating new "+formName+" record "+
                "as "+userString+".");
        }

        ARServerUser user = helperContext.getContext();
        HelperContext.updateLoggingConfig(user);
        Call call = Profiler.start("Database Write");
        call.setAttribute("Schema", formName);
        String entryId = user.createEntry(formName, arsEntry);
        call.stop();
        HelperContext.logLastMessages(user);

        // Logging
        if (logger.isTraceEnabled()) {
            logger.trace("{DB} Saved "+formName+" record "+entryId+" "+
                "("+(System.currentTimeMillis()-start)+"ms).");
        }
        
        return entryId;
    }
    
    /**
     * Updates an existing record and returns its id. This method removes keys from the caller's
     * Entry, so the same object can't be reused afterwards with the full field set.
     */
    private String updateEntry(Entry arsEntry, String formName) throws ARException {
        // Benchmarking
        long start = System.currentTimeMillis();
        
        // Logging
        if (logger.isTraceEnabled()) {
            String userString = helperContext.getImpersonatedUser() == null ?
                helperContext.getContext().getUser() :
                helperContext.getContext().getUser() + " impersonating " +
                helperContext.getImpersonatedUser();
            logger.trace("{DB} Updating "+formName+" record as "+userString+".");
        }

        // Take the request id out and drop the core fields that cannot be set
        Value requestIdValue = arsEntry.remove(1);
        // The value of field 1, when present, takes precedence over the Entry's own id as the
        // record to update.
        String entryId = requestIdValue != null ? requestIdValue.toString() : arsEntry.getEntryId();
        arsEntry.remove(3);
        arsEntry.remove(5);
        arsEntry.remove(6);
        ARServerUser user = helperContext.getContext();

        Timestamp timestamp = new Timestamp();
        HelperContext.updateLoggingConfig(user);
        Call call = Profiler.start("Database Write");
        call.setAttribute("Schema", formName);
        // The new Timestamp and the zero option are passed to setEntry as they stand.
        user.setEntry(formName, entryId, arsEntry, timestamp, 0);
        call.stop();
        HelperContext.logLastMessages(user);
        
        // Puts the id back on the Entry because field 1 was removed above, so the caller still
        // sees which record was written.
        arsEntry.setEntryId(entryId);
        
        // Logging
        if (logger.isTraceEnabled()) {
            logger.trace("{DB} Saved "+formName+" record "+entryId+" "+
                "("+(System.currentTimeMillis()-start)+"ms).");
        }
        
        return entryId;
    }
    
    /**
     * Parses a qualification string against this helper's form. Syntax errors come back from the
     * server as ARException, and the result feeds getListEntry in doGetEntries.
     */
    public QualifierInfo buildQualifier(String qualifier) throws Exception {
        // Build Qualifier
        ARServerUser user = helperContext.getContext();
        HelperContext.updateLoggingConfig(user);
        QualifierInfo qualifierInfo = user.parseQualification(
            getFormName(), qualifier);
        HelperContext.logLastMessages(user);
        return qualifierInfo;
    }

    /**
     * Two-phase read: getListEntry gives only ids, then each id is fetched with getEntry and the
     * full field id array. A query matching N records therefore makes N+1 data calls. The method
     * returns null, not an empty array, when nothing is found.
     */
    private Entry[] doGetEntries(
        String qualification,
        String[] sortByFields,
        int order)
        throws Exception {
        // Benchmarking
        long start = System.currentTimeMillis();
        
        // Log
        if (logger.isTraceEnabled()) {
            String userString = !helperContext.isImpersonating() ?
                helperContext.getContext().getUser() :
                helperContext.getContext().getUser() + " impersonating " +
                helperContext.getImpersonatedUser();
            logger.trace("{DB} Retrieving "+formName+" records using get "+
                "entry "+userString+":\n    ["+formName+"]: "+
                qualification);
        }
        // Start profiler
        Call call = Profiler.start("Database Read");
        call.setAttribute("Schema", formName);
        QualifierInfo qualifier = buildQualifier(qualification);
        
        List<SortInfo> sortList = null;
        // Without sort fields, sortList stays null and the list call gets no sort order.
        if (sortByFields != null) {
            sortList = buildSortInfo(sortByFields, order);
        }
        int[] fieldIds = buildFieldIdArray();
                
        ARServerUser user = helperContext.getContext();
        HelperContext.updateLoggingConfig(user);
        List<EntryListInfo> entryInfos = user.getListEntry(
            formName, qualifier, 0, getMaxRecords(), sortList, Collections.EMPTY_LIST, false, null );
        HelperContext.logLastMessages(user);

        List<Entry> entryList = new ArrayList();
        for (EntryListInfo entryInfo : entryInfos) {
            // Get the entryId from the returned entryInfo
            String entryId = entryInfo.getEntryID();
            
            // Use the getEntry call to grab the data
            HelperContext.updateLoggingConfig(user);
            Call getEntryCall = Profiler.start("Get Entry");
            getEntryCall.setAttribute("Schema", formName);
            Entry entry = user.getEntry(getFormName(), entryId, fieldIds);
            getEntryCall.stop();
            HelperContext.logLastMessages(user);
            if (entry != null) {
                entryList.add(entry);
            } else {
                // A record deleted between the two calls is skipped with a warning instead of
                // failing the read.
                logger.warn("{DB} The "+getFormName()+" entry "+entryId+" matched "+
                    "the initial getListEntry() call, but was not found when the "+
                    "subsequent getEntry() call was made.");
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("{DB} Retrieved "+entryList.size()+" "+formName+" "+
                "records using get entry ("+(System.currentTimeMillis()-start)+"ms).");
        }
        
        Entry[] entries = null;
        if (entryList.size() > 0) {
            entries = entryList.toArray(new Entry[entryList.size()]);
        }
        call.stop();
        return entries;
    }
    
    /**
     * Field ids in getFieldList order, so the status-history filter also decides whether field 15
     * is requested from the server.
     */
    private int[] buildFieldIdArray() throws Exception {
        Field[] fields = getFieldList();
        int[] fieldIds = new int[fields.length];
        for (int i = 0 ; i < fields.length ; i++) {
            fieldIds[i] = fields[i].getFieldID();
        }
        return fieldIds;
    }
        
    /**
     * Only the first field gets the given order, because the loop resets order to defaultOrder
     * after it. With {"8","3"}, order 2 and defaultOrder 1, this yields (8,2),(3,1). A non-numeric
     * id throws NumberFormatException.
     */
    private List<SortInfo> buildSortInfo(
        String[] sortByFields,
        int order) {
        List<SortInfo> si = new ArrayList();
        for (String fieldId : sortByFields) {
            si.add(new SortInfo(Integer.valueOf(fieldId).intValue(), order));
            order = defaultOrder;
        }
        return si;
    }
    
    /**
     * Builds one EntryListFieldInfo per field returned by getFieldList, in the same order.
     */
    private List<EntryListFieldInfo> buildEntryListFieldInfo() throws Exception {
        List<EntryListFieldInfo> entryListFieldInfo = new ArrayList();
        Field[] fields = getFieldList();
        for (Field field : fields) {
            entryListFieldInfo.add(new EntryListFieldInfo(field.getFieldID()));
        }
        return entryListFieldInfo;
    }
    
    // TRANSFORMERS
    public SimpleEntry transformToSimpleEntry(Entry entry) throws ARException {
        // Converts through the array method and returns its only element.
        Entry[] entries = { entry };
        List simpleEntryList = transformToSimpleEntries(entries);
        return (SimpleEntry)simpleEntryList.get(0);
    }

    /**
     * Each Entry becomes a SimpleEntry holding a Hashtable from field id string to
     * SimpleEntryItems, with each value converted according to the field's data type. A null array
     * gives an empty Vector.
     */
    public List transformToSimpleEntries(Entry[] entries) throws ARException {
        List simpleEntryList = new Vector();
        if (entries != null) {
            for (Entry entry : entries) {
                SimpleEntry simpleEntry = new SimpleEntry();
                Hashtable simpleEntryItemList = new Hashtable();
                for (Map.Entry<Integer, Value> pair : entry.entrySet()) {
                    String fieldId = pair.getKey().toString();
                    Value value = pair.getValue();
                    
                    SimpleEntryItems simpleEntryItem = new SimpleEntryItems();
                    // Field 0 is skipped before any metadata lookup.
                    if ("0".equals(fieldId)) {
                        continue;
                    }
                    // getFieldHash is called for every value, but only the first call on a form
                    // without loaded metadata reaches the server.
                    Field field = (Field)getFieldHash().get(fieldId);
                    // Thrown when the record carries a field the loaded metadata lacks; unlike the
                    // write path, no rebuild is tried.
                    if (field == null) {
                        throw new TransformationException("Could not retrieve field '"+fieldId+"' on '"+
                            getFormName()+"'.");
                    }
                    DataType dataType = DataType.toDataType(field.getDataType());
                    simpleEntryItem.setFieldID(fieldId);
                    simpleEntryItem.setFieldType(
                        Utils.decodeDataType(dataType.toInt()));
                    String fieldValueString = null;
                    // A value whose string form is null is stored as a null item value.
                    if (value.toString() == null) {
                        simpleEntryItem.setValue(fieldValueString);
                    } else if (dataType.equals(DataType.DATE)) {
                        DateInfo di = (DateInfo)value.getValue();
                        GregorianCalendar gCal = di.GetDate();
                        SimpleDateFormat formatter = new SimpleDateFormat(
                            "yyyy-MM-dd");
                        // BC years are written in signed form. Year 1 BC formats as "0001-03-15";
                        // substring(4) keeps "-03-15", which gives "0000-03-15".
                        if (gCal.get(GregorianCalendar.ERA) == 
                            GregorianCalendar.BC) {
                            //  AR goes from 0001 - 9999 and back - we need to 
                            //  shift it to -last year - first year - now
                            
                            if (gCal.get(GregorianCalendar.YEAR) == 1) {
                                //  this is year 0000 - all though
                                //  Gregorian calendars do not have a year 0000,
                                //  SimpleDateFormat will format it if you tell it to
                                //  so we remove the era and add 4 0's.
                                fieldValueString =
                                        "0000" + formatter.format(gCal.getTime()).substring(4);
                            } else {
                                // For BC dates, adding one year moves toward year 1, so 5 BC
                                // becomes 4 BC and formats as "-0004-...". Year n BC is thus
                                // written as -(n-1).
                                gCal.add(GregorianCalendar.YEAR, 1);
                                fieldValueString = "-" +
                                    formatter.format(gCal.getTime());
                            }
                        } else {
                            fieldValueString =
                                    formatter.format(gCal.getTime());
                        }
                        simpleEntryItem.setValue(fieldValueString);
                    } else if (dataType.equals(DataType.TIME)) {
                        Timestamp timestamp = (Timestamp)value.getValue();
                        // Passes the timestamp's numeric value as a string to Utils.decodeTime,
                        // together with the configured pattern and the context's timezone offset.
                        // The write path reverses this with the same pattern.
                        fieldValueString = Utils.decodeTime(
                            String.valueOf(timestamp.getValue()),
                            getSimpleDateFormat(), 
                            getHelperContext().getTimezoneOffset()
                        );
                        simpleEntryItem.setValue(fieldValueString);
                    } else if (dataType.equals(DataType.TIME_OF_DAY)) {
                        Time time = (Time)value.getValue();
                        String secondsSinceMidnight = String.valueOf(time.getValue());
                        // Only the time of day is shown, so the fixed "HH:mm:ss" pattern is used
                        // and no offset is applied.
                        fieldValueString = Utils.decodeTime(
                            secondsSinceMidnight,
                            "HH:mm:ss");
                        simpleEntryItem.setValue(fieldValueString);
                    } else if (dataType.equals(DataType.DIARY)) {
                        fieldValueString = Utils.decodeDiary((DiaryListValue)value.getValue());
                        simpleEntryItem.setValue(fieldValueString);
                    } else if (dataType.equals(DataType.ENUM)) {
                        // Maps the stored number to its item name by scanning the field's
                        // selection limit. The loop does not break, so the last item with that
                        // number wins, and an unknown number leaves "". With items 0 "New" and 2
                        // "Closed", a value of 2 gives "Closed".
                        fieldValueString = "";
                        SelectionFieldLimit fieldLimit = 
                            (SelectionFieldLimit)field.getFieldLimit();
                        int enumNumber = Integer.parseInt(value.getValue().toString());
                        List<EnumItem> enumItems = fieldLimit.getValues();
                        for (EnumItem enumItem : enumItems) {
                            if (enumItem.getEnumItemNumber() == enumNumber) {
                                fieldValueString = enumItem.getEnumItemName();
                            }
                        }
                        simpleEntryItem.setValue(fieldValueString);
                    } else if (CoreFieldId.StatusHistory.equals(fieldId)) {
                        //  Ignore any status history value and set the string to "".
                        fieldValueString = "";
                        simpleEntryItem.setValue(fieldValueString);
                    } else if (dataType.equals(DataType.CURRENCY)) {
                        CurrencyValue currencyValue = (CurrencyValue)value.getValue();
                        // Joins the value string and the currency code with a space, for example
                        // "12.50 USD".
                        fieldValueString = currencyValue.getValueString()+
                            " "+currencyValue.getCurrencyCode();
                        simpleEntryItem.setValue(fieldValueString);
                    } else if (dataType.equals(DataType.ATTACHMENT)) {
                        // Attachments keep the Value object itself, so callers get it back
                        // unconverted.
                        simpleEntryItem.setValue(value);
                    } else {
                        fieldValueString = value.toString();
                        simpleEntryItem.setValue(fieldValueString);
                    }
                    simpleEntryItemList.put(
                        simpleEntryItem.getFieldID(),
                        simpleEntryItem);
                }
                simpleEntry.setEntryItems(simpleEntryItemList);
                // The entry id and this helper's form name travel with the SimpleEntry, so saving
                // it later goes down the update path of saveEntry.
                simpleEntry.setEntryId(entry.getEntryId());
                simpleEntry.setFormName(getFormName());
                simpleEntryList.add(simpleEntry);
            }
        }
        return simpleEntryList;
    }

    /**
     * Keeps the list order. Every element must be a SimpleEntry, or the cast throws
     * ClassCastException.
     */
    public Entry[] transformToArsEntryArray(List simpleEntryList, ARServerUser context) throws ARException {
        Entry entries[] = new Entry[simpleEntryList.size()];
        Iterator itr = simpleEntryList.iterator();
        int idx = 0; 
        while (itr.hasNext()) {
            SimpleEntry simpleEntry = (SimpleEntry)itr.next();
            entries[idx++] = transformToArsEntry(simpleEntry, context);
        }
        return entries;
    }

    /**
     * Builds an Entry from the SimpleEntry's items and converts each item by its field's data
     * type. Items whose fields are unknown, even after one metadata rebuild, throw
     * TransformationException. Status history is never written.
     */
    public Entry transformToArsEntry(SimpleEntry simpleEntry, ARServerUser context) throws ARException {
        Entry entry = new Entry();
        
        for (Object o : simpleEntry.getEntryItems().values()) {
            SimpleEntryItems simpleEntryItem = (SimpleEntryItems)o;

            String fieldId = simpleEntryItem.getFieldID();
            simpleEntryItem.getValue(); 

            // Items without a field id are ignored.
            if (simpleEntryItem.getFieldID() == null) continue;

            Field field =
                (Field)getFieldHash().get(simpleEntryItem.getFieldID());
            // An unknown field triggers one rebuild. When a FormCache holds the form, getFieldHash
            // keeps returning the cache's map, so the rebuild helps only when the metadata comes
            // from the static maps.
            if (field == null) {
                buildFieldInfo();
                field =
                    (Field)getFieldHash().get(simpleEntryItem.getFieldID());
            }
            if (field == null) {
                throw new
                    TransformationException("Field ["+simpleEntryItem.getFieldID()+"] does not exist on form ["+simpleEntry.getFormName()+"]");
            }
            int dataType = field.getDataType();
            if (dataType == 7 &&
                simpleEntryItem.getValue() != null) {
                try {
                    // A value that parses as a keyword is stored as a keyword Value and skips date
                    // parsing.
                    Keyword keyword = Utils.parseKeyword(simpleEntryItem.getValue());
                    if (keyword != null) {
                        simpleEntryItem.setValue(new Value(keyword));
                    } else {
                        // Parsing with a ParsePosition returns null on failure instead of throwing
                        // ParseException, which is why failures show up as the
                        // NullPointerException handled below.
                        SimpleDateFormat sdf = new SimpleDateFormat(getSimpleDateFormat());
                        Long timeStamp;
                        if (context.getTimeZone() != null) {
                            //  TODO: make sure that the format parses the tz!
                            sdf.setTimeZone(TimeZone.getTimeZone(context.getTimeZone()));
                            timeStamp = new Timestamp(
                                sdf.parse(
                                    simpleEntryItem.getValue().toString(),
                                    new ParsePosition(0)
                                )
                            ).getValue();
    
                        } else {
                            timeStamp = new Timestamp(
                                sdf.parse(
                                    simpleEntryItem.getValue().toString(),
                                    new ParsePosition(0)
                                )
                            ).getValue();
                            // Without a context time zone, the text is read in the JVM's default
                            // zone and then shifted by the offset in minutes times 60. An offset
                            // of 300 subtracts 18000, and an offset of -60 adds 3600.
                            timeStamp += -1 * getTimezoneOffset() * 60;
                        }
                        // The item now holds the numeric string, and the general branch at the end
                        // turns it into a Value of the field's data type.
                        simpleEntryItem.setValue(String.valueOf(timeStamp));
                    }
                }
                catch ( java.lang.NullPointerException npe )
                {
                    // A date that does not parse gives a null Date, and the Timestamp or toString
                    // call then throws NullPointerException. That is caught here: empty text sets
                    // the item to the string of an empty Value, other text is refused.
                    String dateText = simpleEntryItem.getValue().toString();
                    if (dateText != null && dateText.length() > 0) {
                        throw new
                            TransformationException("Date value ["+dateText+"] is not valid for FieldID:"+simpleEntryItem.getFieldID());
                    }
                    simpleEntryItem.setValue( new Value().toString() );
                }
            }
            // The item's text becomes the DiaryListValue's appended text; no earlier diary content
            // is sent. A null item writes an empty Value.
            if (dataType == DataType.DIARY.toInt()) {
                Integer id = Integer.valueOf(fieldId);
                if (simpleEntryItem.getValue() == null) {
                    entry.put(id, new Value());
                    continue;
                }
                DiaryListValue diaryListValue = new DiaryListValue();
                diaryListValue.setAppendedText(simpleEntryItem.getValue().toString());
                entry.put(id, new Value(diaryListValue));
                continue;
            } else if (dataType == DataType.CURRENCY.toInt()) {

                Value currencyValue = simpleEntryItem.getValue();
                // A null item or an empty string writes an empty Value. Any other text is handed
                // to the Value constructor with the currency data type.
                if (currencyValue == null || "".equals(currencyValue.toString())) {
                    entry.put(Integer.valueOf(fieldId), new Value());
                    continue;
                }
                entry.put(
                    Integer.valueOf(fieldId), 
                    new Value(
                        currencyValue.toString(),
                        DataType.toDataType(dataType))
                );
                continue;
            } else if (dataType == DataType.ENUM.toInt()) {
                // Accepts an empty item, a number as text, or an item name. A name is replaced by
                // its number, so "Closed" with item 2 is written as "2". An unknown name throws
                // TransformationException.
                String enumVal = null;
                if (simpleEntryItem.getValue() == null || "".equals(simpleEntryItem.getValue().toString())) {
	                enumVal = null;
	            } else {
                    try {
                        enumVal = simpleEntryItem.getValue().getValue().toString();
                    }
                    catch ( java.lang.NullPointerException npe )
                    {
                        // A Value with no inner object gives "", which then fails parseInt and
                        // goes to the name lookup.
                        enumVal = "";
                    }
                    boolean enumResolved = false;
                    try {
                        // An item holding an empty Value counts as resolved and is written as an
                        // empty Value below.
                        if (simpleEntryItem.getValue().equals(new Value())) {
                            enumResolved = true;
                        } else {
                            Integer.parseInt(enumVal);
                            enumResolved = true;
                        }
                    } catch (NumberFormatException ne) {
                        SelectionFieldLimit selectionFieldLimit =
                                (SelectionFieldLimit)field.getFieldLimit();
                        List<EnumItem> enumItems = selectionFieldLimit.getValues();
                        for (EnumItem enumItem : enumItems) {
                            if (enumItem.getEnumItemName().equals(enumVal)) {
                                enumVal = String.valueOf(enumItem.getEnumItemNumber());
                                enumResolved = true;
                                break;
                            }
                        }
                        if (!enumResolved) {
                            throw new
                                TransformationException("Selection value ["+enumVal+"] is not valid for FieldID:"+simpleEntryItem.getFieldID());
                        }
                    }
                }
                if (enumVal == null || "".equals(enumVal)) {
                    entry.put(Integer.valueOf(fieldId), new Value());
                    continue;
                }
                entry.put(
                    Integer.valueOf(fieldId),
                    new Value(enumVal, DataType.toDataType(dataType)));
                continue;
            } else if (dataType == DataType.ATTACHMENT.toInt()) {
                // Attachment Values are passed through unchanged, and a null becomes an empty
                // Value.
                entry.put(Integer.valueOf(fieldId), simpleEntryItem.getValue() == null ? new Value() : simpleEntryItem.getValue());
                continue;
            }
            
            // Skip the status history field.
            if (!simpleEntryItem.getFieldID().equals("15")) {
                try {
                    Value v;
                    if (simpleEntryItem.getValue() == null) {
                        v = new Value();
                    } else {
                        Keyword keyword = Utils.parseKeyword(simpleEntryItem.getValue());
                        if (keyword != null) {
                            v = new Value(keyword);
                        } else {
                            v = new Value(simpleEntryItem.getValue().toString(), DataType.toDataType(dataType));
                        }
                    }
                    entry.put(Integer.valueOf(fieldId), v);
                } catch (java.lang.IllegalArgumentException ei) {
                }
            }
        }
        // Copying the id is what makes saveEntry update instead of create.
        if (simpleEntry.getEntryId() != null) {
            entry.setEntryId(simpleEntry.getEntryId());
        }
        return entry;
    }

    public static FormCache getGlobalFormCache() {
        return globalCache;
    }

    /**
     * Affects every helper that has no local cache, including ones already created.
     */
    public static void setGlobalFormCache(FormCache fc) {
        globalCache = fc;
    }

    /**
     * The local cache wins over the global one; null when neither is set, which makes the metadata
     * lookups fall back to the static maps.
     */
    public FormCache getCache() {
        FormCache cache = null;
        if (localCache != null) {
            cache = localCache;
        } else if (globalCache != null) {
            cache = globalCache;
        }
        return (cache);
    }

    public int getTimezoneOffset() {
        // Read from the shared HelperContext, so all helpers using that context see the same
        // offset.
        return getHelperContext().getTimezoneOffset();
    }
    
    public void setTimezoneOffset(int tzOffset) {
        getHelperContext().setTimezoneOffset(tzOffset);
    }
    
    public boolean isIncludeStatusHistory()
    {
        return includeStatusHistory;
    }
    
    /**
     * Takes effect on the next getFieldList call, so it changes both the fields requested on read
     * and the fields returned.
     */
    public void setIncludeStatusHistory( boolean includeStatusHistory )
    {
        this.includeStatusHistory = includeStatusHistory;
    }
    
    public FormCache getLocalCache()
    {
        return localCache;
    }
    
    public void setLocalCache( FormCache formCache )
    {
        localCache = formCache;
    }
    
    public String getFormName()
    {
        return formName;
    }
    
    /**
     * Metadata for the new form name is loaded on demand, because the static maps and the caches
     * are keyed by form name.
     */
    public void setFormName(String formName) {
        this.formName = formName;
    }
    
    public String getSimpleDateFormat() {
        return simpleDateFormat;
    }
    
    /**
     * The pattern is used both to format TIME values on read and to parse them on write, so
     * changing it affects both directions.
     */
    public void setSimpleDateFormat(String simpleDateFormat) {
        this.simpleDateFormat = simpleDateFormat;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    /**
     * Passed straight to getListEntry as its maximum.
     */
    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    //----------------------------------------------------
    //  DEPRECATED
    //----------------------------------------------------

    @Deprecated
    public String getSchemaName()
    {
        return getFormName();
    }
    
    /**
     * Alias that delegates to setFormName.
     */
    @Deprecated
    public void setSchemaName(String schemaName) {
        setFormName(schemaName);
    }
    
    @Deprecated
    public void login() throws Exception {
        // Logs in through the wrapped ARServerUser directly.
        getContext().login();
    }
    
    @Deprecated
    public void logout() throws Exception {
        // Delegates logout to the HelperContext rather than to the ARServerUser.
        getHelperContext().logout();
    }
    
    @Deprecated
    public ARServerUser getContext() {
        return getHelperContext().getContext();
    }
}

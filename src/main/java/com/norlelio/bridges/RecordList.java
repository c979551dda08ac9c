/*
 * A list of records returned by a search, carrying the ordered attribute names that were requested
 * and the response metadata. It extends ArrayList, so iteration and size come from the list, while
 * first, last and get return null instead of failing when the list is empty. toJsonObject flattens
 * each record back into positional values in fields order, the reverse of the mapping done when
 * the search response was parsed.
 */
package com.norlelio.bridges;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

public class RecordList extends ArrayList<Record> {

    /*---------------------------------------------------------------------------------------------
     * LOGGING
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the Logger. */
    private static final Logger logger = Logger.getLogger(RecordList.class);
    
    
    /*---------------------------------------------------------------------------------------------
     * INSTANCE VARIABLES
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the fields in this list of Records. */
    private final String[] fields;
    
    /** Defines a Map of the connector metadata field names and values. */
    private final Map<String,String> metadata;
    
    
    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * Creates a new RecordList with the specified fields, records and metadata.
     */
    public RecordList(String[] fields, List<Record> records, Map<String,String> metadata) {
        // The ArrayList constructor copies the given records, so later changes to the source list
        // do not affect this one; a null records list throws NullPointerException.
        super(records);
        // fields and metadata are stored as given; metadata may be null and is checked by the
        // accessors, while toJsonObject reads fields directly.
        this.fields = fields;
        this.metadata = metadata;
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * ACCESSOR METHODS
     *-------------------------------------------------------------------------------------------*/
    
    public Record first() {
        Record record = null;
        if (!isEmpty()) {
            // Goes through the overridden get below, which has the same empty check.
            record = get(0);
        }
        return record;
    }
    
    /**
     * An empty list yields null for any index; a non-empty list still throws
     * IndexOutOfBoundsException for an index outside 0 to size()-1.
     */
    @Override
    public Record get(int index) {
        Record record = null;
        if (!isEmpty()) {
            record = super.get(index);
        }
        return record;
    }
    
    public Record last() {
        Record record = null;
        if (!isEmpty()) {
            // size()-1 is only reached when the list is non-empty, so the index is never negative.
            record = get(size()-1);
        }
        return record;
    }
    
    public String meta(String key) {
        String result = null;
        if (metadata != null) {
            result = metadata.get(key);
        }
        return result;
    }
    
    public String[] fields() {
        return fields;
    }
    
    public Map<String,String> metadata() {
        return metadata;
    }
    
    public List<String> metadataKeys() {
        List<String> result;
        if (metadata != null) {
            result = new ArrayList<>(metadata.keySet());
        } else {
            result = new ArrayList<>();
        }
        return result;
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * OUTPUT METHODS
     *-------------------------------------------------------------------------------------------*/
    
    public String toJson() {
        return JSONValue.toJSONString(toJsonObject());
    }
    
    public Object toJsonObject() {
        List<List<String>> records = new ArrayList<>();
        for (Record record : this) {
            List<String> recordValues = new ArrayList<>();
            // Values are read by attribute name through Record.get, so an attribute missing from a
            // record, or a not-found record, yields null in that position.
            for (String field : fields) {
                recordValues.add(record.get(field));
            }
            records.add(recordValues);
        }
        Map<String,Object> data = new LinkedHashMap<>();
        // Example: fields [id, name] and one record {id=7, name=x} give "fields":["id","name"] and
        // "records":[["7","x"]]; metadata is written even when null.
        data.put("metadata", metadata);
        data.put("fields", Arrays.asList(fields));
        data.put("records", records);
        return data;
    }
    
    public String toXml() {
        throw new UnsupportedOperationException("Not implemented.");
    }
    
}

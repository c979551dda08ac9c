/*
 * Holds the integer result of a bridge count together with the response metadata, and renders both
 * as JSON. The constructor stores whatever metadata map it is given, so metadata may be null, and
 * each reader checks for that before use.
 */
package com.norlelio.bridges;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

public class Count {

    /*---------------------------------------------------------------------------------------------
     * LOGGING
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the Logger. */
    private static final Logger logger = Logger.getLogger(Record.class);
    
    
    /*---------------------------------------------------------------------------------------------
     * INSTANCE VARIABLES
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the Count value for this object. */
    private final Integer value;
    
    /** Defines a Map of the connector metadata field names and values. */
    private Map<String,String> metadata = new LinkedHashMap<>();
    
    
    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * Creates a new Count object.
     */
    public Count(Integer value, Map<String, String> metadata) {
        this.value = value;
        // Unlike Record, a null map replaces the empty default and stays null; meta, metadataKeys
        // and toJsonObject each handle that case.
        this.metadata = metadata;
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * ACCESSOR METHODS
     *-------------------------------------------------------------------------------------------*/
    
    public String meta(String key) {
        String result = null;
        if (metadata != null) {
            result = metadata.get(key);
        }
        return result;
    }
    
    public Map<String,String> metadata() {
        // Returns the stored map itself, which may be null; changes made through it affect this
        // Count.
        return metadata;
    }
    
    public List<String> metadataKeys() {
        List<String> result;
        if (metadata != null) {
            // A copy of the keys in the map's iteration order; editing the list does not change
            // the metadata.
            result = new ArrayList<>(metadata.keySet());
        } else {
            result = new ArrayList<>();
        }
        return result;
    }
    
    public Integer value() {
        return value;
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * OUTPUT METHODS
     *-------------------------------------------------------------------------------------------*/
    
    public String toJson() {
        return JSONValue.toJSONString(toJsonObject());
    }
    
    public Object toJsonObject() {
        // Example: value 5 with metadata {size=10} gives {"value":5,"metadata":{"size":"10"}};
        // with null metadata the metadata key is left out.
        Map<String,Object> data = new LinkedHashMap<>();
        data.put("value", value);
        if (metadata != null) {
            data.put("metadata", metadata);
        }
        return data;
    }
    
    public String toXml() {
        throw new UnsupportedOperationException("Not implemented.");
    }
    
}

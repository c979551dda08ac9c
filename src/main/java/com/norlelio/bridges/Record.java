/*
 * Holds one bridge record as an attribute-name-to-value map plus response metadata. A null
 * attribute map marks a record that was not found; exists() reports this, and the read accessors
 * return null or empty results for it. Metadata is never null, because the constructors keep the
 * empty default when given null, so toJsonObject can call size() on it directly.
 */
package com.norlelio.bridges;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

public class Record {
    
    /*---------------------------------------------------------------------------------------------
     * LOGGING
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the Logger. */
    private static final Logger logger = Logger.getLogger(Record.class);
    
    
    /*---------------------------------------------------------------------------------------------
     * INSTANCE VARIABLES
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the fields for this object. */
    private Map<String,String> attributes = null;
    
    /** Defines a Map of the connector metadata field names and values. */
    private Map<String,String> metadata = new LinkedHashMap<>();
    
    
    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * Creates a new Record object.
     */
    public Record() {
        // Creates a not-found record: null attributes and empty metadata.
        this(null, null);
    }
    
    /**
     * Creates a new Record object with the specified fields.
     */
    public Record(Map<String,String> attributes) {
        this(attributes, null);
    }
    
    /**
     * Creates a new Record object with the specified fields.
     */
    public Record(Map<String,String> attributes, Map<String,String> metadata) {
        // The given map is stored, not copied, so later changes to it show through attributes()
        // and get().
        this.attributes = attributes;
        if (metadata != null) {
            this.metadata = metadata;
        }
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * ACCESSOR METHODS
     *-------------------------------------------------------------------------------------------*/
    
    public Map<String,String> attributes() {
        return attributes;
    }
    
    public List<String> attributeNames() {
        List<String> result;
        if (attributes != null) {
            // Copy of the keys in the map's iteration order; for records built by the connector
            // that is the requested attribute order, since translateAttributes fills a
            // LinkedHashMap.
            result = new ArrayList<>(attributes.keySet());
        } else {
            result = new ArrayList<>();
        }
        return result;
    }
    
    public String get(String attributeName) {
        String result = null;
        if (attributes != null) {
            // Returns null both for an unknown attribute and for a not-found record; exists()
            // tells these two cases apart.
            result = attributes.get(attributeName);
        }
        return result;
    }
    
    public boolean exists() {
        // True whenever attributes is non-null, even if the map is empty.
        return attributes == null ? false : true;
    }
    
    public String meta(String key) {
        String result = null;
        if (metadata != null) {
            result = metadata.get(key);
        }
        return result;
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
        Map<String,Object> data = new LinkedHashMap<>();
        // attributes is always written, so a not-found record serializes as "attributes":null;
        // metadata appears only when it has entries.
        data.put("attributes", attributes);
        if (metadata.size() > 0) {
            data.put("metadata", metadata);
        }
        return data;
    }
    
    public String toXml() {
        throw new UnsupportedOperationException("Not implemented.");
    }
    
}

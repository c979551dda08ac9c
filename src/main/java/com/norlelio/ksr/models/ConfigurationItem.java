package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * The name index is declared non-unique, so several configuration values may share one name.
 * Lookups by name can therefore return more than one item.
 */
@Model(
    structure = "KS_SRV_ConfigurationValue",
    cacheIndexes = {
        @ModelCacheIndex(fieldNames={"id"}),
        @ModelCacheIndex(fieldNames={"name"}, unique=false)
    }
)
public class ConfigurationItem extends ArsModel {
    
    /**
     * Field definitions for the ConfigurationItem class. These definitions are used by
     * the AR API to perform field updates and queries.
     */
    public static Field CREATED_AT = new Field(ConfigurationItem.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(ConfigurationItem.class, "createdBy", "2", String.class);
    public static Field ID = new Field(ConfigurationItem.class, "id", "1", String.class);
    public static Field STATUS = new Field(ConfigurationItem.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(ConfigurationItem.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(ConfigurationItem.class, "updatedBy", "5", String.class);
    public static Field NAME = new Field(ConfigurationItem.class, "name", "8", String.class);
    // This field id must match the value field on the KS_SRV_ConfigurationValue form.
    public static Field VALUE = new Field(ConfigurationItem.class, "value", "536870913", String.class);
    
    /**
     * Static class for the possible values on the Name field of the
     * KS_SRV_ConfigurationValue form.
     */
    public static class Name {
        // Constants for Security Policy Configuration item names.
        public static final String WEB_CSRF_PROTECTION = "Web CSRF Protection";
        /**
         * These strings must match the Name values stored on the form exactly.
         */
        public static final String WEB_REDIRECTION_WHITELIST = "Web Redirection Whitelist";
        public static final String WEB_FRAME_POLICY = "Web Frame Policy";
    }
    
    /**
     * Static class for the possible values on the Status field of the
     * KS_SRV_ConfigurationValue form.
     */
    public static class Status {

    }
    
    // The no-argument constructor creates an empty model that callers fill through the setters.
    public ConfigurationItem() { }
    
    // Only the name and the value are set here. The id and status remain unset until they are
    // assigned.
    public ConfigurationItem(String name, String value) {
        setName(name);
        setValue(value);
    }

    /**
     * Returns the ID.
     * 
     * @return the ID
     */
    public String getId() {
        return (String) getModelAttribute(ConfigurationItem.ID);
    }
    
    /**
     * Sets the ID.
     * 
     * @param id the ID to set
     */
    public void setId(String id) {
        setModelAttribute(ConfigurationItem.ID, id);
    }
    
    /**
     * Returns the name.
     * 
     * @return the name
     */
    public String getName() {
        return (String) getModelAttribute(ConfigurationItem.NAME);
    }
    
    /**
     * Sets the name.
     * 
     * @param name the name to set
     */
    public void setName(String name) {
        setModelAttribute(ConfigurationItem.NAME, name);
    }
    
    /**
     * Returns the status.
     * 
     * @return the status
     */
    public String getStatus() {
        return (String) getModelAttribute(ConfigurationItem.STATUS);
    }
    
    /**
     * Sets the status.
     * 
     * @param status the status to set
     */
    public void setStatus(String status) {
        setModelAttribute(ConfigurationItem.STATUS, status);
    }

    /**
     * Returns the value.
     * 
     * @return the value
     */
    public String getValue() {
        return (String) getModelAttribute(ConfigurationItem.VALUE);
    }
    
    /**
     * Sets the value.
     * 
     * @param value the value to set
     */
    public void setValue(String value) {
        setModelAttribute(ConfigurationItem.VALUE, value);
    }
}

package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each cache index names model properties, not form field ids. The pair "application","name" is
 * one compound key, so a catalog is found by the two values together. Two catalogs may share a
 * name if their application values differ.
 */
@Model(
    structure = "KS_SRV_Category",
    cacheIndexes = {
        @ModelCacheIndex(fieldNames={"id"}),
        @ModelCacheIndex(fieldNames={"instanceId"}),
        @ModelCacheIndex(fieldNames={"application","name"})
    }
)
public class Catalog extends ArsModel {
    
    /**
     * Field definitions for the Catalog class. These definitions are used by
     * the AR API to perform field updates and queries.
     */
    
    public static Field CREATED_AT = new Field(Catalog.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(Catalog.class, "createdBy", "2", String.class);
    public static Field ID = new Field(Catalog.class, "id", "1", String.class);
    public static Field STATUS = new Field(Catalog.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(Catalog.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(Catalog.class, "updatedBy", "5", String.class);
    // Field ids are given as strings and must match the ids on the KS_SRV_Category form. The first
    // argument to Field is the property name that the cache indexes above refer to. Renaming
    // "application", "name", "id" or "instanceId" here breaks the matching index.
    public static Field APPLICATION = new Field(Catalog.class, "application", "700036000", String.class);
    public static Field INSTANCE_ID = new Field(Catalog.class, "instanceId", "179", String.class);
    public static Field NAME = new Field(Catalog.class, "name", "600000500", String.class);
    
    /**
     * This is a map of attribute names to lists of Attribute values that contain the
     * attributes associated with the current catalog.
     */
    private Map<String, List<Attribute>> attributesMap;
    
    /**
     * Static class for the possible values on the Application field of the
     * KS_SRV_Category form.
     */
    public static class Application {
        /**
         * These are the exact stored values of the Application field. Comparisons elsewhere depend
         * on this spelling and capitalization.
         */
        public static final String REQUEST = "Kinetic Request";
        public static final String SURVEY = "Kinetic Survey";
    }
    
    /**
     * Static class for the possible values on the Status field of the
     * KS_SRV_Category form.
     */
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    

    /**
     * Returns the application
     * 
     * @return the application
     */
    public String getApplication() {
        return (String) getModelAttribute(Catalog.APPLICATION);
    }

    /**
     * Sets the application
     * 
     * @param application the application to set
     */
    public void setApplication(String application) {
        setModelAttribute(Catalog. APPLICATION, application);
    }

    /**
     * Returns the ID
     * 
     * @return the ID
     */
    public String getId() {
        return (String) getModelAttribute(Catalog.ID);
    }

    /**
     * Sets the ID
     * 
     * @param id the ID to set
     */
    public void setId(String id) {
        setModelAttribute(Catalog.ID, id);
    }

    /**
     * Returns the instance ID
     * 
     * @return the instance ID
     */
    public String getInstanceId() {
        return (String) getModelAttribute(Catalog.INSTANCE_ID);
    }

    /**
     * Sets the instance ID
     * 
     * @param instanceId the instance ID to set
     */
    public void setInstanceId(String instanceId) {
        setModelAttribute(Catalog.INSTANCE_ID, instanceId);
    }

    /**
     * Returns the name
     * 
     * @return the name
     */
    public String getName() {
        return (String) getModelAttribute(Catalog.NAME);
    }

    /**
     * Sets the name
     * 
     * @param name the name to set
     */
    public void setName(String name) {
        setModelAttribute(Catalog. NAME, name);
    }

    /**
     * Returns the status
     * 
     * @return the status
     */
    public String getStatus() {
        return (String) getModelAttribute(Catalog.STATUS);
    }

    /**
     * Sets the status
     * 
     * @param status the status to set
     */
    public void setStatus(String status) {
        setModelAttribute(Catalog. STATUS, status);
    }
    
     /**
     * Adds the given Attribute to the catalog.
     * 
     * @param attribute the attribute to add
     */
    public void addAttribute(Attribute attribute) {
        // The map is created lazily, so adding a single attribute also makes hasLoadedAttributes()
        // return true. After that, the getters stop throwing, even if only that one attribute is
        // present.
        if (attributesMap == null) {
            // A TreeMap keeps attribute names in sorted order. getAttributes() relies on this to
            // return attributes grouped by name in that order. A null attribute name would throw
            // here, because the natural ordering cannot compare null.
            attributesMap = new TreeMap<String, List<Attribute>>();
        }
        // Several attributes may share a name, so each name maps to a list. Duplicates are kept in
        // insertion order rather than replaced.
        if (!attributesMap.containsKey(attribute.getName())) {
            attributesMap.put(attribute.getName(), new ArrayList<Attribute>());
        }
        attributesMap.get(attribute.getName()).add(attribute);
    }    
    
    /**
     * Returns the first attribute for the given name.
     * 
     * @param name an attribute name
     * @return the first attribute that matches the given name
     * @throws IllegalStateException if the attributes map has not be initialized
     */
    public Attribute getAttribute(String name) {
        // A null map means the attributes were never loaded. An empty map means they were loaded
        // and none exist. Only the first case throws.
        if (attributesMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        }
        // Only the first attribute added under this name is returned. A name that is absent, or
        // whose list is empty, yields null.
        return (attributesMap.get(name) != null && !attributesMap.get(name).isEmpty()) ? attributesMap.get(name).get(0) : null;
    }

    /**
     * Returns all the attributes for the given name.
     *
     * @param name an attribute name
     * @return a list of all the attributes that match the given name
     * @throws IllegalStateException if the attributes map has not be initialized
     */
    public List<Attribute> getAttributes(String name) {
        if (attributesMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        }
        // The list returned is the live list stored in the map, so changes made by callers alter
        // this catalog. The raw empty list used for missing names is immutable.
        return (attributesMap.containsKey(name)) ? attributesMap.get(name) : Collections.EMPTY_LIST;
    }

    /**
     * Returns all the attributes for the catalog.
     *
     * @return all the attributes for the catalog
     */
    public List<Attribute> getAttributes() {
        // Unlike the per-name lookups, this returns null instead of throwing when attributes have
        // not been loaded.
        List<Attribute> result = null;
        if (attributesMap != null) {
            result = new ArrayList<Attribute>();
            // The result follows key order, not insertion order. For example, attributes added as
            // "b", "a", "b" come back as "a", "b", "b".
            for (List<Attribute> value : attributesMap.values()) {
                result.addAll(value);
            }
        }
        return result;
    }

    /**
     * Returns the attributes in a map where the key is the attribute name and the
     * value is the list of attributes with that name
     *
     * @return the attributes for the catalog
     */
    public Map<String, List<Attribute>> getAttributesMap() {
        // This returns the internal map itself, not a copy. It may be null.
        return attributesMap;
    }

    /**
     * Returns true if the catalogs attributes have been loaded
     * @return boolean If attributesMap has been set or not
     */
    public boolean hasLoadedAttributes() {
        return (attributesMap != null);
    }

    /**
     * Sets the attributes
     *
     * @param attributes a collection of attributes to associate with the current catalog
     */
    public void setAttributes(Collection<Attribute> attributes) {
        // Passing null resets the catalog to the not-loaded state, so the getters throw again. An
        // empty collection instead marks the attributes as loaded with none present.
        if (attributes == null) {
            attributesMap = null;
        } else {
            // A fresh map replaces any earlier attributes instead of merging with them.
            attributesMap = new TreeMap<String, List<Attribute>>();
            for (Attribute attribute : attributes) {
                addAttribute(attribute);
            }
        }
    }

    /**
     * Returns the attribute value for the given name. If the attribute does 
     * not exist for the given name then null is returned.
     * 
     * @param name an attribute name
     * @return the attribute value for the given name or null
     */
    public String getAttributeValue(String name) {
        // This throws IllegalStateException through getAttribute when attributes are not loaded.
        String value = null;
        Attribute attribute = getAttribute(name);
        if (attribute != null) {
            value = attribute.getValue();
        }
        return value;
    }

    /**
     * Returns all the attribute values for the given name.
     * 
     * @param name an attribute name
     * @return a list of all the attribute values for the given name
     */
    public List<String> getAttributeValues(String name) {
        // A missing name gives an empty list. Unloaded attributes throw through
        // getAttributes(String).
        List<String> values = new ArrayList<String>();
        for (Attribute attribute : getAttributes(name)) {
            values.add(attribute.getValue());
        }
        return values;
    }
}

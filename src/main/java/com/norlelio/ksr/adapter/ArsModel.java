package com.norlelio.ksr.adapter;

import com.norlelio.kql.modeling.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds attributes as loaded from the server plus pending edits; reads prefer the pending edit, so
 * a field changed to null reads as null, not as its loaded value.
 */
public class ArsModel {

    protected final Map<Field,String> loadedAttributes = new LinkedHashMap<Field,String>();
    protected final Map<Field,String> changedAttributes = new LinkedHashMap<Field,String>();


    // ==============================================================================================
    // PUBLIC METHODS
    // ==============================================================================================

    public String getModelAttribute(Field field) {
        // containsKey rather than a null check, so an explicit null in changedAttributes masks the
        // loaded value.
        return (changedAttributes.containsKey(field)) ? changedAttributes.get(field) : loadedAttributes.get(field);
    }

    public void setModelAttribute(Field field, String value) {
        // Only records a change when the value differs from what a read would return; setting the
        // current value back is not undone, it just adds nothing new.
        if (!StringUtils.equals(getModelAttribute(field), value)) {
            changedAttributes.put(field, value);
        }
    }

    public String getModelChangedAttribute(Field field) {
        return changedAttributes.get(field);
    }

    public String getModelLoadedAttribute(Field field) {
        return loadedAttributes.get(field);
    }
    
    public void setModelLoadedAttribute(Field field, String value) {
        loadedAttributes.put(field, value);
    }

    /**
     * Replaces every loaded value; pending changes are kept and still win on read.
     */
    public void setModelLoadedAttributes(Map<Field,String> entries) {
        loadedAttributes.clear();
        loadedAttributes.putAll(entries);
    }

    public Map<Field,String> getModelLoadedAttributes() {
      return loadedAttributes;
    }

    public Map<Field,String> getModelChangedAttributes() {
      return changedAttributes;
    }

    /**
     * Commits pending changes as the new loaded state, e.g. after a successful save.
     */
    public void loadModelChangedAttributes() {
        loadedAttributes.putAll(changedAttributes);
        changedAttributes.clear();
    }

    public Map<Field,String> getModelAttributes() {
        // The TreeMap orders by Field, so Field must be Comparable; changed values are put last so
        // they override loaded ones.
        Map<Field,String> attributes = new TreeMap<Field,String>(); // Sorted map
        attributes.putAll(loadedAttributes);
        attributes.putAll(changedAttributes);
        return attributes;
    }

    public void removeModelChangedAttribute(Field field) {
        changedAttributes.remove(field);
    }

  /**
   * Given a map of updated attributes, this method will consider the following when adding an
   * entry to the changed attributes:
   *
   * 1. The attribute already exists in the models map of attributes with a non-null value AND that
   * value matches the updated value. In this case, it will be ignored as it is not different.
   * 2. The attribute does not exist in the models attribute map (or is null) AND the updated value
   * is not NULL.
   * 3. The attribute does exist in the models map of attributes AND its value does not match the
   * updated value. In this case, the changed attributes will be loaded with the new value.
   */
    public void updateModelAttributes(Map<Field,String> updatedAttributes) {
        Map<Field,String> attributes = getModelAttributes();
        // Add the contents of the updated map into the form
        for (Map.Entry<Field,String> updatedAttribute : updatedAttributes.entrySet()) {
            Field key = updatedAttribute.getKey();
            String updatedValue = updatedAttribute.getValue();
            // This will check case 1 and if the values match it does nothing otherwise it proceeds to scenario 3
            if (attributes.containsKey(key) && attributes.get(key) != null) {
                // A non-null current value with a null update is a mismatch and records the null
                // as a change.
                if (!attributes.get(key).equals(updatedValue)) {
                    setModelAttribute(key, updatedValue);
                }
            } else if (updatedValue != null) { // This checks case 2
                setModelAttribute(key, updatedValue);
            }
        }
    }

    /**
     * Needs a public no-argument constructor on the concrete class; any failure is rethrown
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ArsModel> T copy(T model) {
        T result = null;
        try {
            //Create a new instance of the model's class
            result = (T) model.getClass().newInstance();
            //Copy over the attributes
            result.changedAttributes.putAll(model.changedAttributes);
            result.loadedAttributes.putAll(model.loadedAttributes);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create new " + model.getClass().getSimpleName() + " instance.", e);
        }
        return result;
    }

    public static ArrayList<Object> toJsonObject(Collection<? extends ArsModel> models) {
        ArrayList<Object> result = new ArrayList<Object>();
        for (ArsModel model : models) {
            result.add(model.toJsonObject());
        }
        return result;
    }

    /**
     * Keys are field names sorted alphabetically; the LinkedHashMap keeps that order for JSON
     * output.
     */
    public LinkedHashMap<String,Object> toJsonObject() {
        // sort the attribute names (using a tree map)
        TreeMap<String,Object> sortedResult = new TreeMap<String,Object>();
        for (Map.Entry<Field,String> entry : getModelAttributes().entrySet()) {
            sortedResult.put(entry.getKey().getName(), entry.getValue());
        }
        // reorder the result into a linked hash map
        LinkedHashMap<String,Object> result = new LinkedHashMap<String,Object>();
        result.putAll(sortedResult);
        // return the result
        return result;
    }

    /**
     * A rough heap estimate, not an exact measurement.
     */
    public long getSizeInBytes() {
        long result = 24;  // this class (16-byte header, 8 bytes for padded fields)

        result += 200 + 40*loadedAttributes.size();  // loadedAttributes hashmap
        result += 200 + 40*changedAttributes.size();  // changedAttributes hashmap

        for (String string : loadedAttributes.values()) {
            // A null value is counted like an empty string. E.g. length 9 gives 56 +
            // 8*floor(8/4) = 72.
            result += 56 + 8*Math.floor(((Math.max(StringUtils.length(string),1)-1.0)/4.0));  // String (strings are treated as one, not as an array of characters)
        }

        for (String string : changedAttributes.values()) {
            result += 56 + 8*Math.floor(((Math.max(StringUtils.length(string),1)-1.0)/4.0));  // String (strings are treated as one, not as an array of characters)
        }

        return result;
    }
}

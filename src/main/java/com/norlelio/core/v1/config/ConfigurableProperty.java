package com.norlelio.core.v1.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One setting shown on a setup page: its name (the key the page posts back), label, description,
 * current value, whether it is required or sensitive (a password), the values it may take and the
 * setting it depends on. Every setter returns this, so a property is built in one expression.
 */
public class ConfigurableProperty {
    private final String name;
    private String label;
    private String description;
    private String value;
    private boolean isRequired = false;
    private boolean isSensitive = false;
    private final List<Map<String,String>> possibleValues = new ArrayList<Map<String,String>>();
    private String dependencyName;
    private String dependencyValue;

    public ConfigurableProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ConfigurableProperty setLabel(String label) {
        this.label = label;
        return this;
    }

    public ConfigurableProperty setDescription(String description) {
        this.description = description;
        return this;
    }

    public ConfigurableProperty setValue(String value) {
        this.value = value;
        return this;
    }

    public ConfigurableProperty setIsRequired(boolean isRequired) {
        this.isRequired = isRequired;
        return this;
    }

    public ConfigurableProperty setIsSensitive(boolean isSensitive) {
        this.isSensitive = isSensitive;
        return this;
    }

    /**
     * Adds a choice shown as the label that posts the value.
     */
    public ConfigurableProperty addPossibleValue(String label, String value) {
        // LinkedHashMap keeps "label" before "value" in the JSON text.
        Map<String,String> possibleValue = new LinkedHashMap<String,String>();
        possibleValue.put("label", label);
        possibleValue.put("value", value);
        possibleValues.add(possibleValue);
        return this;
    }

    /**
     * Replaces the choices with the given values, each shown as itself.
     */
    public ConfigurableProperty setPossibleValues(String[] values) {
        possibleValues.clear();
        // The array must not be null. An empty array leaves no choices.
        for (String possibleValue : values) {
            addPossibleValue(possibleValue, possibleValue);
        }
        return this;
    }

    /**
     * The property only applies when the named property has the given value, for example
     * "Legacy Task Sleep Delay" when "Legacy Task Service" is "Enabled".
     */
    public ConfigurableProperty setDependency(String propertyName, String value) {
        // Only the name decides whether a dependency is written. A name with a null value still
        // writes one.
        this.dependencyName = propertyName;
        this.dependencyValue = value;
        return this;
    }

    /**
     * The JSON form of this property, as described at ConfigurablePropertyMap.toJsonObject.
     */
    Map<String,Object> toJsonMap() {
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        result.put("name", name);
        // the name when no label was set
        result.put("label", (label == null) ? name : label);
        result.put("description", description);
        result.put("value", value);
        result.put("isRequired", isRequired);
        result.put("isSensitive", isSensitive);
        // Copied, so choices added after the JSON is built do not change it.
        result.put("possibleValues", new ArrayList<Map<String,String>>(possibleValues));
        if (dependencyName != null) {
            Map<String,String> dependency = new LinkedHashMap<String,String>();
            dependency.put("name", dependencyName);
            dependency.put("value", dependencyValue);
            result.put("dependency", dependency);
        } else {
            // The key is always present, holding null when there is no dependency.
            result.put("dependency", null);
        }
        return result;
    }
}

package com.norlelio.core.v1.config;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

/**
 * The settings of one setup page, by name, in the order they were added.
 */
public class ConfigurablePropertyMap extends LinkedHashMap<String,ConfigurableProperty> {
    /**
     * The key the page was built with. Values are given to the page as they are: the pages post
     * them back and the callers store them directly (the properties file encrypts the passwords
     * itself), so the key is only held.
     */
    private final String encryptionKey;

    public ConfigurablePropertyMap(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * With no arguments, nothing is added.
     */
    public ConfigurablePropertyMap addAll(ConfigurableProperty... properties) {
        for (ConfigurableProperty property : properties) {
            // Keyed by name, so a later property with the same name replaces the earlier one but
            // keeps its position.
            put(property.getName(), property);
        }
        return this;
    }

    /**
     * Returns the settings as an ordered JSON object (its toString() is the JSON text), keyed by
     * property name:
     * {"NAME": {"name", "label", "description", "value", "isRequired", "isSensitive",
     * "possibleValues": [{"label", "value"}, ...], "dependency": {"name", "value"} or null}, ...}
     */
    public Map<String,Object> toJsonObject() {
        // An ordered map instead of JSONObject, so the JSON lists settings in the order they were
        // added.
        OrderedJsonObject result = new OrderedJsonObject();
        for (ConfigurableProperty property : values()) {
            result.put(property.getName(), property.toJsonMap());
        }
        return result;
    }

    /**
     * A JSON object that keeps its insertion order (json-simple's JSONObject is a HashMap).
     */
    private static class OrderedJsonObject extends LinkedHashMap<String,Object> implements JSONAware, JSONStreamAware {
        /**
         * Implementing JSONAware and JSONStreamAware makes json-simple call these methods when
         * this object is nested in other JSON.
         */
        @Override
        public String toJSONString() {
            return JSONObject.toJSONString(this);
        }

        @Override
        public void writeJSONString(Writer out) throws IOException {
            JSONObject.writeJSONString(this, out);
        }

        @Override
        public String toString() {
            // Gives the JSON text, as JSONObject's toString does.
            return toJSONString();
        }
    }
}

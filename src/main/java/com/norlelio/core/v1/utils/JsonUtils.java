package com.norlelio.core.v1.utils;

import org.json.simple.JSONValue;

/**
 * JSON helpers (json-simple).
 */
public class JsonUtils {

    /**
     * Returns the JSON text of a map, list, string, number, boolean or null.
     */
    public static String toJsonString(Object value) {
        // A null value gives the text null.
        return JSONValue.toJSONString(value);
    }
}

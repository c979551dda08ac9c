package com.norlelio.core.v1.web;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bracketed request parameters, grouped by prefix: the parameters "Server[Log Level]" and
 * "Server[TCP Port]" make the map "Server" with the keys "Log Level" and "TCP Port". Built by
 * ParameterObjectBuilder.
 */
public class ParameterMap {
    /**
     * Prefixes and keys both keep the order of the parameter map they were built from.
     */
    private final Map<String,Map<String,String>> maps = new LinkedHashMap<String,Map<String,String>>();

    /**
     * Returns the map of the given prefix, in the order the parameters were sent, or null when no
     * parameter has that prefix. The map is mutable, and callers may remove or put entries.
     */
    public Map<String,String> getMap(String key) {
        return maps.get(key);
    }

    /**
     * Package-private, so only classes in this package add entries. A later put with the same
     * prefix and key replaces the earlier value.
     */
    void put(String prefix, String key, String value) {
        Map<String,String> map = maps.get(prefix);
        if (map == null) {
            map = new LinkedHashMap<String,String>();
            maps.put(prefix, map);
        }
        map.put(key, value);
    }
}

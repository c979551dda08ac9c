package com.norlelio.core.v1.web;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a ParameterMap from request parameters named "Prefix[key]". Parameters without brackets
 * are left out, and of a repeated parameter the first value is kept.
 */
public class ParameterObjectBuilder {
    /**
     * The prefix is one or more characters without brackets. The key may be empty ("Server[]"
     * gives the key ""). Nested names such as "a[b][c]" do not match and are left out.
     */
    private static final Pattern BRACKETED_NAME = Pattern.compile("^([^\\[\\]]+)\\[([^\\]]*)\\]$");

    public static ParameterMap build(Map<String,String[]> parameters) {
        ParameterMap result = new ParameterMap();
        for (Map.Entry<String,String[]> parameter : parameters.entrySet()) {
            Matcher matcher = BRACKETED_NAME.matcher(parameter.getKey());
            if (matcher.matches()) {
                String[] values = parameter.getValue();
                // A parameter with no values is stored with a null value.
                String value = (values == null || values.length == 0) ? null : values[0];
                result.put(matcher.group(1), matcher.group(2), value);
            }
        }
        return result;
    }
}

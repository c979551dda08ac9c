/*
 * Builds a new Properties object holding default configuration entries, every key and value stored
 * as a string. Each call creates a separate instance, so a caller may change the result without
 * affecting later calls.
 */
package com.kd.kineticSurvey.beans;

import java.util.Properties;

public class InitialProperties {

	public static Properties getInitialProperties() {
	    Properties properties = new Properties();
        properties.setProperty("CONFIG_ADMIN_USER", "admin");
        properties.setProperty("CONFIG_ADMIN_PWD", "admin");
        properties.setProperty("DEFAULT_SERVER", "myremedyserver.mycompany.com");
        properties.setProperty("DEFAULT_TCP", "0");
        properties.setProperty("DEFAULT_RPC", "0");
        properties.setProperty("ANSWER_THREAD_RPC", "0");
        properties.setProperty("API_CONNECTION_LIMIT", "80");
        properties.setProperty("API_IMPERSONATE_USER", "true");
        properties.setProperty("DEFAULT_USER", "KD_WEBUSER");
        properties.setProperty("DEFAULT_PWD", "KD_WEBUSER");

        properties.setProperty("SSO_ADAPTER_CLASS", "");
        properties.setProperty("SSO_ADAPTER_PROPERTIES", "");

        properties.setProperty("CREATOR_SLEEP_DELAY", "0");
        properties.setProperty("MAX_CACHE_SIZE", "200");
    
        // The whole qualification is one string; the backslash-escaped quotes exist only for the
        // Java literal, so the stored value contains plain double quotes.
        properties.setProperty("POLLER_QUERY", "(('Outbound_Type' =\"ARSystem-Form\") OR ('Outbound_Type' =\"Approval\")) AND 'Communication_Status'=$NULL$ AND 'Status' = \"In Progress\"");

        properties.setProperty("DEFAULT_LOG_LEVEL", "ALL");
        // Numeric settings such as this one are kept as text and must be parsed by whatever reads
        // them.
        properties.setProperty("MAX_LOG_SIZE", "5242880");
        properties.setProperty("LOGGING_PROPERTY_FILE", "");
        properties.setProperty("MAX_CHARS_ON_SUBMIT", "65535");

        properties.setProperty("MAP_FIELDS_COUNT", "128");

        properties.setProperty("INITIAL_STARTUP","TRUE");

        return properties;
	}
}

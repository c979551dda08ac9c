/*
 * Reads bridge-related configuration for templates: one method returns an ordered field map stored
 * for a template and event, the other resolves a dynamic list question's bridged resource and runs
 * its search to build option values and labels. Dynamic list parameters have submission tags
 * replaced before the search, and qualification values are quote-escaped before being embedded.
 */
package com.kd.ksr.datasources;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Submission;
import com.kd.ksr.bridges.KsrBridgeConnector;
import com.norlelio.bridges.BridgeConnector;
import com.norlelio.bridges.BridgeConnectorException;
import com.norlelio.bridges.BridgeException;
import com.norlelio.bridges.Record;
import com.norlelio.bridges.RecordList;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterException;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.BridgedResource;
import com.norlelio.ksr.models.BridgedResourceParameter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BridgedDataSource {
	
    public static final Logger logger = Logger.getLogger(BridgedDataSource.class);
    /**
     * Source labels identifying what a bridged resource feeds; getDynamicListOptions looks
     * resources up under SOURCE_DYNAMIC_LIST.
     */
    public static final String SOURCE_CUSTOM = "Custom";
    public static final String SOURCE_DYNAMIC_DEFAULT = "Dynamic Default";
    public static final String SOURCE_DYNAMIC_LIST = "Dynamic List";
    public static final String SOURCE_POPULATE_MENU = "Populate Menu";
    public static final String SOURCE_SET_FIELDS_EXTERNAL = "Set Fields - External";
    
    
    public static Map<String, String> getSetFieldsExternalFieldMap(HelperContext context, String templateId, String eventId) throws Exception{
        Map<String, String> fieldMap = new LinkedHashMap<String, String>();
        ArsPrecisionHelper helper = new ArsPrecisionHelper(context);
        // Matches only records carrying both the template id and the event id.
        String qualification = "'700000800'=\"" + escapeQualificationValue(templateId) + "\""  +
                               " AND '700008060'=\"" + escapeQualificationValue(eventId) + "\"";
        // Only the two mapped fields are fetched, and rows come back sorted by the third so the
        // LinkedHashMap keeps that order.
        String[] includeFields = new String[]{"700000872", "700000873"};
        String[] sortFields = new String[]{"700073250"};
        SimpleEntry[] entries = helper.getSimpleEntryList("KS_SRV_FieldMap", qualification, includeFields, sortFields);
        if (entries != null && entries.length > 0) {
            for (SimpleEntry entry : entries ) { 
                // The first included field is the key and the second the value; a repeated key
                // takes the later row's value but stays at its first position, and no rows gives
                // an empty map.
                fieldMap.put(entry.getEntryFieldValue("700000872"), entry.getEntryFieldValue("700000873"));
            }
        }
        return fieldMap;
    }

    // Doubles embedded double quotes so the value stays a single qualification string literal
    private static String escapeQualificationValue(String value) {
        // Example: ab"c becomes ab""c; null passes through as null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

	/**
	 * Method to return a map of dynamic list options via LinkedHashMap.  This method 
	 * uses the submission to replace any tags in the bridged resource parameters
	 * of the question's dynamic list.
	 * 
	 * @param context the HelperContext
	 * @param submission the Submission
	 * @param questionId the id of the dynamic list question
	 * @return the option labels keyed by option value
	 * @throws AdapterException
	 * @throws BridgeConnectorException
	 * @throws BridgeException
	 */
    public static Map<String, String> getDynamicListOptions(HelperContext context, Submission submission, String questionId) throws AdapterException, BridgeConnectorException, BridgeException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();
        Adapter adapter = adapterFactory.getSystemAdapter();
        
        //Get the BridgedResourceParameters and attempt to replace the tags with values from
        //the submission.
        BridgedResource bridgedResource = adapter.getBridgedResourceBySource(submission.getTemplateId(), BridgedDataSource.SOURCE_DYNAMIC_LIST, questionId);
        // A question without a bridged resource record fails outright rather than returning an
        // empty list.
        if (bridgedResource == null) {
            throw new RuntimeException("Unable to locate the bridged resource record for dynamic list question: " + questionId);
        }
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (BridgedResourceParameter bridgedResourceParameter : bridgedResource.getParameters()) {
        	// Each parameter value is resolved against the submission before the search; names
        	// keep the resource's order.
        	String value = Submission.replaceTags(bridgedResourceParameter.getParameterValue(), submission);
        	parameters.put(bridgedResourceParameter.getParameterName(), value);
        }
        
        // Results are requested sorted by label and then by value.
        String[] sortAttributes = new String[]{bridgedResource.getLabelAttribute(), bridgedResource.getValueAttribute()};
        BridgeConnector connector = new KsrBridgeConnector(context, submission.getTemplateId());
        RecordList records = connector.search(bridgedResource.getModelName(), bridgedResource.getQualificationName(), parameters, sortAttributes);
        for (Record record : records) {
        	String label = record.get(bridgedResource.getLabelAttribute());
        	String value = record.get(bridgedResource.getValueAttribute());
        	// Rows with a null or whitespace-only value are dropped; the map is keyed by value, so
        	// a repeated value keeps the last label seen at its first position. Example: rows
        	// (Red, r), (Blank, " "), (Rouge, r) give {r=Rouge}.
        	if (value != null && value.trim().length() > 0) {
        		result.put(value, label);
        	}
        }
        return result;
    }
}

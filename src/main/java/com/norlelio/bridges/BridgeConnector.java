/*
 * Runs count, retrieve and search requests against a bridge. It looks up a named model and its
 * active mapping through the adapter, checks that the chosen qualification fits the call, and
 * turns the mapping into a request of structure, query, field list, metadata and parameters. Each
 * public entry point follows the same order: model lookup, mapping lookup, validate, default the
 * attribute list, buildRequest, send, then parse the response data into a Count, Record or
 * RecordList. Attribute mappings are templates holding field placeholders; the same template is
 * parsed once to list the fields to request and again to fill in the returned values.
 */
package com.norlelio.bridges;

import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterException;
import com.norlelio.ksr.models.Bridge;
import com.norlelio.ksr.models.BridgeModel;
import com.norlelio.ksr.models.BridgeModelAttribute;
import com.norlelio.ksr.models.BridgeModelAttributeMapping;
import com.norlelio.ksr.models.BridgeModelMapping;
import com.norlelio.ksr.models.BridgeModelQualification;
import com.norlelio.ksr.models.BridgeModelQualificationMapping;
import com.norlelio.ksr.models.BridgeModelQualificationParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The adapter is the only instance state; subclasses that use the protected no-argument
 * constructor must assign it before any public method runs, since every request path dereferences
 * it for model, mapping and bridge lookups.
 */
public class BridgeConnector {
    
    /*---------------------------------------------------------------------------------------------
     * LOGGING
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the Logger. */
    private static final Logger logger = Logger.getLogger(BridgeConnector.class);
    
    
    /*---------------------------------------------------------------------------------------------
     * CONSTANTS
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the Application Parameter pattern. */
    private static final String APPLICATION_PATTERN = 
        "<%=\\s*application\\[\\\"(.+?)\\\"\\]\\s*%>";
    
    /** Defines the Attribute pattern. */
    private static final String ATTRIBUTE_PATTERN = 
        "<%=\\s*attribute\\[\\\"(.+?)\\\"\\]\\s*%>";
    
    /** Defines the Field pattern. */
    private static final String FIELD_PATTERN = 
        "<%=\\s*field\\[\\\"(.+?)\\\"\\]\\s*%>";
    
    
    /*---------------------------------------------------------------------------------------------
     * INSTANCE VARIABLES
     *-------------------------------------------------------------------------------------------*/
    
    /** Defines the adapter object used to access Bridge definitions. */
    protected Adapter adapter;
    
    
    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/
    
    /**
     * Creates a new Bridge Connector object with the specified adapter.
     * @param adapter
     */
    public BridgeConnector(Adapter adapter) {
        // Stored as given; count, retrieve, search and buildRequest all read definitions through
        // this adapter.
        this.adapter = adapter;
    }
    
    /**
     * Prevents direct instantiation of the class.
     */
    protected BridgeConnector() {}
    
    
    /*---------------------------------------------------------------------------------------------
     * COUNT METHOD
     *-------------------------------------------------------------------------------------------*/
    
    public Count count(String modelName, String qualificationName, Map<String, String> parameters,
        Map<String, String> metadata) throws AdapterException, BridgeConnectorException, 
        BridgeException {
        
        // Initialize the profiling
        Call call = Profiler.start("Bridge Count");
        
        // Retrieve the Bridge model record
        BridgeModel model = adapter.getBridgeModelByName(modelName);
        // Checked before the mapping lookup, so an unknown model name is reported as missing
        // rather than as lacking a mapping.
        if (model == null) {
            throw new BridgeConnectorException("The '"+modelName+"' model does not exist.");
        }
        
        // Retrieve the active model mapping record
        BridgeModelMapping modelMapping = adapter.getBridgeModelMappingByModelName(modelName);
        // The active mapping supplies the bridge name, structure, qualification queries and
        // attribute templates used by buildRequest and by the response translation.
        if (modelMapping == null) {
            throw new BridgeConnectorException("Unable to locate the active model mapping record "+
                "for the '"+modelName+"' model.");
        }
        
        // Validate the record and model mapping
        Call validateCall = Profiler.start("Validation");
        // For count only the existence of the qualification is checked; the single and multiple
        // result-type rules apply only to retrieve and search.
        validate("count", model, modelMapping, qualificationName);
        validateCall.stop();
        
        // Build the bridge request
        Request request = buildRequest("count", model, modelMapping, qualificationName, parameters, 
            metadata, new String[0]);
        
        // Send the request to the bridge
        Call bridgeCall = Profiler.start("Bridge Call");
        // The request was built with an empty attribute array, so its fields parameter is an empty
        // string.
        Response response = request.send();
        bridgeCall.stop();
        
        // Return the parsed response data
        Count result = null;
        try {
            // The count must arrive as a Long and is narrowed with intValue, so a value beyond the
            // int range wraps, e.g. 3000000000 becomes -1294967296; any other type ends in the
            // ClassCastException handler.
            Integer count = ((Long)response.getData("count")).intValue();
            // The cast to a generic Map only verifies that the value is a Map; the key and value
            // types are not checked here.
            Map<String,String> responseMetadata = (Map<String,String>)response.getData("metadata");
            // A null metadata value is passed through, and Count keeps it as null.
            result = new Count(count, responseMetadata);
        } catch (ClassCastException e) {
            // Only type mismatches in the response are wrapped here; other runtime exceptions from
            // parsing propagate unchanged.
            throw new BridgeConnectorException("Unable to parse the bridge results.", e);
        }
        
        // Stop profiling the Bridge Count method
        call.stop();
        
        // Return the result
        return result;
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * RETRIEVE METHOD
     *-------------------------------------------------------------------------------------------*/
    
    public Record retrieve(String modelName, String qualificationName, Map<String, String> parameters,
        Map<String, String> metadata, String[] attributeNames) throws AdapterException, 
        BridgeConnectorException, BridgeException {
        
        // Initialize the profiling
        Call call = Profiler.start("Bridge Retrieve");
        
        // Retrieve the Bridge model record
        BridgeModel model = adapter.getBridgeModelByName(modelName);
        if (model == null) {
            throw new BridgeConnectorException("The '"+modelName+"' model does not exist.");
        }
        
        // Retrieve the active model mapping record
        BridgeModelMapping modelMapping = adapter.getBridgeModelMappingByModelName(modelName);
        if (modelMapping == null) {
            throw new BridgeConnectorException("Unable to locate the active model mapping record "+
                "for the '"+modelName+"' model.");
        }
        
        // Validate the record and model mapping
        Call validateCall = Profiler.start("Validation");
        // Rejects a qualification whose result type is not single before any attribute work or
        // bridge call happens.
        validate("retrieve", model, modelMapping, qualificationName);
        validateCall.stop();
        
        // Get the requested attribute names
        if (attributeNames == null) {
            // A null attribute list means every model attribute, in the order the model lists
            // them; the same array then drives both the requested fields and the translated
            // result.
            List<BridgeModelAttribute> attributes = model.getAttributes();
            attributeNames = new String[attributes.size()];
            for (int i=0; i<attributes.size(); i++) {
                attributeNames[i] = attributes.get(i).getName();
            }
        }
        
        // Build the bridge request
        Request request = buildRequest("retrieve", model, modelMapping, qualificationName, 
            parameters, metadata, attributeNames);
        
        // Send the request to the bridge
        Call bridgeCall = Profiler.start("Bridge Call");
        Response response = request.send();
        bridgeCall.stop();
        
        // Return the parsed response data
        Record result = null;
        try {
            Map<String,String> responseMetadata = (Map<String,String>)response.getData("metadata");
            Map<String,String> record = (Map<String,String>)response.getData("record");
            // A null record means no match; a Record with null attributes is still returned, so
            // exists() reports false while response metadata stays readable. A template naming a
            // field missing from the record throws an unchecked RuntimeException that the handler
            // below does not catch.
            if (record != null) {
                // Translate the record to attributes
                Map<String, String> attributes = 
                    translateAttributes(attributeNames, modelMapping.getAttributeMappingsMap(), 
                    record);
                // Create a new Record object
                result = new Record(attributes, responseMetadata);
            } else {
                // Create a new Record object
                result = new Record(null, responseMetadata);
            }
        } catch (ClassCastException e) {
            throw new BridgeConnectorException("Unable to parse the bridge results.", e);
        }
        
        // Stop profiling the Bridge Retrieve method
        call.stop();
        
        // Return the result
        return result;
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * SEARCH METHOD
     *-------------------------------------------------------------------------------------------*/

    public RecordList search(String modelName, String qualificationName, 
        Map<String, String> parameters, Map<String, String> metadata, String[] attributeNames) 
        throws AdapterException, BridgeConnectorException, BridgeException {
        
        // Initialize the profiling
        Call call = Profiler.start("Bridge Search");
        
        // Retrieve the Bridge model record
        BridgeModel model = adapter.getBridgeModelByName(modelName);
        if (model == null) {
            throw new BridgeConnectorException("The '"+modelName+"' model does not exist.");
        }
        
        // Retrieve the active model mapping record
        BridgeModelMapping modelMapping = adapter.getBridgeModelMappingByModelName(modelName);
        if (modelMapping == null) {
            throw new BridgeConnectorException("Unable to locate the active model mapping record "+
                "for the '"+modelName+"' model.");
        }
        
        // Validate the record and model mapping
        Call validateCall = Profiler.start("Validation");
        // Rejects a qualification whose result type is not multiple.
        validate("search", model, modelMapping, qualificationName);
        validateCall.stop();
        
        // Get the requested attribute names
        if (attributeNames == null) {
            // Same defaulting as retrieve: all model attributes in model order.
            List<BridgeModelAttribute> attributes = model.getAttributes();
            attributeNames = new String[attributes.size()];
            for (int i=0; i<attributes.size(); i++) {
                attributeNames[i] = attributes.get(i).getName();
            }
        }
        
        // Build the bridge request
        Request request = buildRequest("search", model, modelMapping, qualificationName, 
            parameters, metadata, attributeNames);
        
        // Send the request to the bridge
        Call bridgeCall = Profiler.start("Bridge Call");
        Response response = request.send();
        bridgeCall.stop();
        
        // Return the parsed response data
        RecordList result = null;
        try {
            Map<String,String> responseMetadata = (Map<String,String>)response.getData("metadata");
            // The bridge returns one fields list naming each position plus records as positional
            // value lists; the loop below zips them into a map keyed by field name.
            List<String> fields = (List<String>)response.getData("fields");
            // These casts only check the outer List type; element types are not verified here.
            List<List<String>> records = (List<List<String>>)response.getData("records");
            List<Record> recordList = new ArrayList<>();
            // Individual records get null metadata, which Record replaces with an empty map; the
            // response metadata is attached once, to the RecordList.
            for (List<String> record : records) {
                // Translate the raw record to a Map
                Map<String, String> recordValues = new LinkedHashMap<>();
                // Example: fields [id, name] and record [7, x] give {id=7, name=x}; a record
                // shorter than fields throws IndexOutOfBoundsException, and extra trailing values
                // are ignored.
                for (int i=0; i<fields.size(); i++) {
                    recordValues.put(fields.get(i), record.get(i));
                }
                // Translate the record to attributes
                Map<String, String> attributes = 
                    translateAttributes(attributeNames, modelMapping.getAttributeMappingsMap(), 
                    recordValues);
                // Create a new Record object
                recordList.add(new Record(attributes, null));
            }
            // Create a new RecordList object
            result = new RecordList(attributeNames, recordList, responseMetadata);
        } catch (ClassCastException e) {
            throw new BridgeConnectorException("Unable to parse the bridge results.", e);
        }
        
        // Stop profiling the Bridge Search method
        call.stop();
        
        // Return the result
        return result;
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * COUNT METHOD OVERLOADS
     *-------------------------------------------------------------------------------------------*/
    
    public Count count(String modelName, String qualificationName) throws AdapterException, 
        BridgeConnectorException, BridgeException  {
        // Null parameters and metadata mean buildRequest adds no parameter[...] or metadata[...]
        // entries to the request.
        return count(modelName, qualificationName, null, null);
    }
    
    public Count count(String modelName, String qualificationName, Map<String, String> parameters) 
        throws AdapterException, BridgeConnectorException, BridgeException {
        // Metadata is left null, so only the given parameters are sent.
        return count(modelName, qualificationName, parameters, null);
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * RETRIEVE METHOD OVERLOADS
     *-------------------------------------------------------------------------------------------*/
    
    public Record retrieve(String modelName, String qualificationName) throws AdapterException, 
        BridgeConnectorException, BridgeException {
        // No parameters, no metadata, and every model attribute is requested.
        return retrieve(modelName, qualificationName, null, null, null);
    }
    
    public Record retrieve(String modelName, String qualificationName, 
        Map<String, String> parameters) throws AdapterException, BridgeConnectorException, 
        BridgeException {
        return retrieve(modelName, qualificationName, parameters, null, null);
    }
    
    public Record retrieve(String modelName, String qualificationName, 
        Map<String, String> parameters, String []attributes) throws AdapterException, 
        BridgeConnectorException, BridgeException {
        // Metadata is null; the given attributes select both the requested fields and the returned
        // attributes.
        return retrieve(modelName, qualificationName, parameters, null, attributes);
    }
    
    public Record retrieve(String modelName, String qualificationName, 
        Map<String, String> parameters, Map<String, String> metadata) throws AdapterException, 
        BridgeConnectorException, BridgeException {
        // A null attribute array makes retrieve request every model attribute.
        return retrieve(modelName, qualificationName, parameters, metadata, null);
    }
    
    public Record retrieve(String modelName, String qualificationName, 
        String []attributes) throws AdapterException, BridgeConnectorException, BridgeException {
        // Sends no parameters or metadata but limits the result to the given attributes.
        return retrieve(modelName, qualificationName, null, null, attributes);
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * SEARCH METHOD OVERLOADS
     *-------------------------------------------------------------------------------------------*/
    
    public RecordList search(String modelName, String qualificationName) throws AdapterException, 
        BridgeConnectorException, BridgeException {
        // No parameters, no metadata, every model attribute.
        return search(modelName, qualificationName, null, null, null);
    }
    
    public RecordList search(String modelName, String qualificationName, 
        Map<String, String> parameters) throws AdapterException, BridgeConnectorException, 
        BridgeException {
        return search(modelName, qualificationName, parameters, null, null);
    }
    
    public RecordList search(String modelName, String qualificationName, 
        Map<String, String> parameters, String []attributes) 
        throws AdapterException, BridgeConnectorException, BridgeException {
        // Metadata is null; only the given attributes are requested and returned.
        return search(modelName, qualificationName, parameters, null, attributes);
    }
    
    public RecordList search(String modelName, String qualificationName, 
        Map<String, String> parameters, Map<String, String> metadata) 
        throws AdapterException, BridgeConnectorException, BridgeException {
        // A null attribute array makes search request every model attribute.
        return search(modelName, qualificationName, parameters, metadata, null);
    }
    
    public RecordList search(String modelName, String qualificationName, 
        String []attributes) 
        throws AdapterException, BridgeConnectorException, BridgeException {
        // Resolves to the parameters-and-attributes overload because attributes is a String[], so
        // both parameters and metadata end up null.
        return search(modelName, qualificationName, null, attributes);
    }
    
    
    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/
    
    protected Request buildRequest(String method, BridgeModel model, 
        BridgeModelMapping modelMapping, String qualificationName, 
        Map<String, String> parameters, Map<String, String> metadata, String []attributeNames) 
        throws AdapterException, BridgeConnectorException, BridgeException {
        
        // Retrieve the Bridge Model Qualification for the specified qualificationName
        BridgeModelQualification qualification = model.getQualification(qualificationName);
        // Repeats the check validate makes, so buildRequest also fails with a clear message when a
        // subclass calls it directly.
        if (qualification == null) {
            throw new BridgeConnectorException("Unable to locate the '"+qualificationName+
                "' qualification for the '"+model.getName()+"' model.");
        }
        
        // Retrieve the Bridge Model Qualification Mapping for the specified qualificationName
        BridgeModelQualificationMapping qualificationMapping = 
            modelMapping.getQualificationMapping(qualificationName);
        // A qualification can exist on the model yet lack a mapping in the active model mapping;
        // that case is detected only here, not in validate.
        if (qualificationMapping == null) {
            throw new BridgeConnectorException("Unable to locate the '"+model.getName()+"' model '"+
                qualificationName+"' qualification mapping record for the '"+model.getName()+
                "' model mapping.");
        }
        
        // Retrieve the Bridge definition for the bridgeName specific in the model mapping
        Bridge bridge = adapter.getBridgeByName(modelMapping.getBridgeName());
        // The bridge is resolved by the name stored on the model mapping, not on the model.
        if (bridge == null) {
            throw new BridgeConnectorException("Unable to locate the '"+
                modelMapping.getBridgeName()+"' bridge record.");
        }
        
        // Build a list of structure fields being requested in the call
        List<String> structureFields = buildStructureFieldList(modelMapping, attributeNames);
        
        // Get a list of the qualification parameter names
        List<String> parameterNames = new ArrayList<>();
        // Allowed names come only from the qualification's declared parameters; the list is used
        // just for membership checks.
        for (BridgeModelQualificationParameter parameter : qualification.getParameters()) {
            parameterNames.add(parameter.getName());
        }
        
        // Check to make sure no illegal parameters were specified
        List<String> illegalParameters = new ArrayList<>();
        // All unknown names are collected before failing, so one exception reports every bad key;
        // declared parameters that are not supplied are not checked.
        if (parameters != null) {
            for (String parameterName : parameters.keySet()) {
                if (!parameterNames.contains(parameterName)) {
                    illegalParameters.add(parameterName);
                }
            }
        }
        
        // If any illegal parameters were found, throw an exception
        if (illegalParameters.size() > 0) {
            throw new BridgeConnectorException(
                "The following are not parameters for the '"+modelMapping.getName()+
                "' model mapping '"+qualificationName+"' qualification: "+
                StringUtils.join(illegalParameters, ", "));
        }
        
        // Build the Bridge request Map
        Map<String,String> requestParameters = new LinkedHashMap<>();
        // The LinkedHashMap keeps key order: structure, query, fields, then metadata entries, then
        // parameters, each in the source map's iteration order.
        requestParameters.put("structure", modelMapping.getStructure());
        // The query comes from the qualification mapping, not from the qualification itself.
        requestParameters.put("query", qualificationMapping.getQuery());
        // Example: fields [First, Last, id] become "First,Last,id"; a field used by two attributes
        // appears twice, since the list is not deduplicated.
        requestParameters.put("fields", StringUtils.join(structureFields, ","));
        if (metadata != null) {
            for (String key : metadata.keySet()) {
                String value = metadata.get(key);
                // A null metadata value is translated as an empty string, because the regex
                // matcher in translateMetadataValue cannot read null.
                if (value == null) { value = ""; }
                // getApplicationParameters is called once per metadata entry, so an overriding
                // subclass pays that lookup for each key.
                requestParameters.put("metadata["+key+"]", 
                    translateMetadataValue(value, getApplicationParameters(), 
                    modelMapping.getAttributeMappingsMap()));
            }
        }
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                // Parameter values are passed through untranslated, including nulls; only metadata
                // values get placeholder expansion.
                requestParameters.put("parameter["+key+"]", parameters.get(key));
            }
        }
        
        // Create a new request object
        Request request = new Request(method, bridge, requestParameters);
        
        // Return the request object
        return request;
    }
    
    /**
     * With this base implementation any application placeholder in a metadata value makes
     * translateMetadataValue throw, since no parameter is ever found; the returned map is
     * immutable.
     */
    protected Map<String, String> getApplicationParameters() throws AdapterException, BridgeConnectorException {
        // Return an empty Map, sub-class implementations should override this method to return the
        // actual application parameter values from the app server adapter of choice.
        return Collections.EMPTY_MAP;
    }
    
    /**
     * Any method name other than retrieve or search, such as count, passes once the qualification
     * exists on the model.
     */
    protected void validate(String method, BridgeModel model, BridgeModelMapping modelmapping, 
        String qualificationName) throws BridgeConnectorException {
        
        BridgeModelQualification qualification = model.getQualification(qualificationName);
        if (qualification == null) {
            throw new BridgeConnectorException("The '"+qualificationName+"' qualification does "+
                "not exist for the '"+model.getName()+"' model.");
        } else if ("retrieve".equals(method) && !qualification.returnsSingle()) {
            throw new BridgeConnectorException("Illegal request, bridge retrievals must use a q"+
                "ualification with a '"+BridgeModelQualification.ResultType.SINGLE+"' result "+
                "type and the '"+model.getName()+"' model '"+qualificationName+"' qualification "+
                "has a '"+qualification.getResultType()+"' result type.");
        } else if ("search".equals(method) && !qualification.returnsMultiple()) {
            throw new BridgeConnectorException("Illegal request, bridge searches must use a q"+
                "ualification with a '"+BridgeModelQualification.ResultType.MULTIPLE+"' result "+
                "type and the '"+model.getName()+"' model '"+qualificationName+"' qualification "+
                "has a '"+qualification.getResultType()+"' result type.");
        }
    }
    
    /**
     * Every requested attribute must have a mapping; all missing ones are gathered and reported
     * together, which is what lets translateAttributes look up mappings without a null check.
     */
    private static List<String> buildStructureFieldList(BridgeModelMapping modelMapping, 
        String []attributeNames) throws AdapterException, BridgeConnectorException {
        List<String> fields = new ArrayList<>();
        List<String> missingAttributeMappings = new ArrayList<>();
        
        // Retrieve the attribute mappings map
        Map<String, BridgeModelAttributeMapping> attributeMappingsMap = 
            modelMapping.getAttributeMappingsMap();
        
        // Loop of the attributeNames and find the corresponding mapping record
        for (String attributeName : attributeNames) {
            // A template with no field placeholders adds nothing to the field list but still
            // counts as mapped.
            BridgeModelAttributeMapping attributeMapping = attributeMappingsMap.get(attributeName);
            if (attributeMapping == null) {
                missingAttributeMappings.add(attributeName);
            } else {
                // Parse the attribute mapping to find fields
                List<String> mappingFields = parseForFields(attributeMapping.getStructureField());
                fields.addAll(mappingFields);
            }
        }
        
        // If any required attribute mappings were missing create an exception
        if (missingAttributeMappings.size() > 0) {
            throw new BridgeConnectorException("The '"+modelMapping.getName()+
                "' model mapping does not define attribute mappings for the following attributes: "+
                StringUtils.join(missingAttributeMappings, ", "));
        }
        
        return fields;
    }
    
    /**
     * Extracts the names inside field placeholders in order of appearance. Example:
     * '<%=field["First"]%> <%=field["Last"]%>' yields [First, Last]; the lazy group keeps adjacent
     * placeholders apart, and whitespace is allowed after '<%=' and before '%>'.
     */
    private static List<String> parseForFields(String attributeMapping) {
        List<String> fields = new ArrayList<>();
        // Create a pattern and matcher to find fields in the attribute mapping 
        Pattern pattern = Pattern.compile(FIELD_PATTERN);
        Matcher matcher = pattern.matcher(attributeMapping);
        while (matcher.find()) {
            fields.add(matcher.group(1));
        }
        return fields;
    }
    
    /**
     * Fills each attribute's template with the values of the fields it names, producing one string
     * per attribute, in attributeNames order.
     */
    private static Map<String,String> translateAttributes(String[] attributeNames, 
        Map<String, BridgeModelAttributeMapping> attributeMappings, Map<String,String> fieldValues) {
        
        Map<String,String> attributes = new LinkedHashMap<>();
        
        // Create a pattern and matcher to find fields in the attribute mapping 
        Pattern pattern = Pattern.compile(FIELD_PATTERN);
        
        for (String attributeName : attributeNames) {
            // These names were already checked against the mapping's attribute map by
            // buildStructureFieldList, which is why no null check is made here.
            BridgeModelAttributeMapping attributeMapping = attributeMappings.get(attributeName);
            
            // Loop through and replace the field values with the correct value as defined
            // in the field value map that is passed into this method.
            Matcher matcher = pattern.matcher(attributeMapping.getStructureField());
            StringBuffer buffer = new StringBuffer();
            // Example: template '<%=field["City"]%>, <%=field["State"]%>' with City=Rome and State
            // present but null yields 'Rome, '.
            while (matcher.find()) {
                String fieldName = matcher.group(1);
                String fieldValue = fieldValues.get(fieldName);
                // A field absent from the values throws an unchecked RuntimeException, which
                // escapes the callers' ClassCastException handlers; a key that is present with a
                // null value is treated as empty instead.
                if (!fieldValues.containsKey(fieldName)) {
                    throw new RuntimeException(
                        "Unable to retrieve the field value for the '"+fieldName+"' field.");
                } else {
                    // A field that is present with a null value is replaced with an empty string
                    if (fieldValue != null) { 
                    	// quoteReplacement keeps '$' and '\' in values literal; without it
                    	// appendReplacement would read them as group references or escapes.
                    	matcher.appendReplacement(buffer, Matcher.quoteReplacement(fieldValue));
                    } else { 
                    	matcher.appendReplacement(buffer, ""); 
                    }
                }
            }
            // appendTail copies the text after the last placeholder; without it any trailing
            // literal text would be lost.
            matcher.appendTail(buffer);
            attributes.put(attributeName, buffer.toString());
        }
        return attributes;
    }
    
    /**
     * Expands metadata templates in two passes: application placeholders become application
     * parameter values, then attribute placeholders become that attribute's raw mapping template,
     * not a field value.
     */
    private static String translateMetadataValue(String value, 
        Map<String, String> applicationParameters, 
        Map<String, BridgeModelAttributeMapping> attributeMappings) {
        // Declare the patterns to use for replacements
        Pattern applicationPattern = Pattern.compile(APPLICATION_PATTERN);
        Pattern attributePattern = Pattern.compile(ATTRIBUTE_PATTERN);
        
        // Replace all application values
        Matcher applicationMatcher = applicationPattern.matcher(value);
        StringBuffer buffer = new StringBuffer();
        // A missing application parameter throws; because the second pass reads this pass's
        // output, an application value that itself contains an attribute placeholder is expanded
        // too.
        while (applicationMatcher.find()) {
            String parameterName = applicationMatcher.group(1);
            String parameterValue = applicationParameters.get(parameterName);
            if (parameterValue == null) {
                throw new RuntimeException("Unable to retrieve the application parameter "+
                    "value for: "+parameterName);
            }
            applicationMatcher.appendReplacement(buffer, Matcher.quoteReplacement(parameterValue));
        }
        applicationMatcher.appendTail(buffer);
        
        // Replace all attribute values
        Matcher attributeMatcher = attributePattern.matcher(buffer.toString());
        // Example: 'id=<%=attribute["Id"]%>' with Id mapped to '<%=field["ID"]%>' becomes
        // 'id=<%=field["ID"]%>'.
        buffer = new StringBuffer();
        while (attributeMatcher.find()) {
            String attributeName = attributeMatcher.group(1);
            BridgeModelAttributeMapping attributeMapping = attributeMappings.get(attributeName);
            if (attributeMapping == null) {
                throw new RuntimeException("Unable to retrieve the attribute mapping "+
                    "value for: "+attributeName);
            }
            // The mapping template is inserted literally, so field placeholders inside it are left
            // unexpanded by this method.
            attributeMatcher.appendReplacement(buffer, 
                Matcher.quoteReplacement(attributeMapping.getStructureField()));
        }
        attributeMatcher.appendTail(buffer);
        
        // Return the value with replacements
        return buffer.toString();
    }
}

/*
 * Parses a bridge reply of the form {responseCode, responseMessage, data} with json-simple,
 * keeping object keys and array items in their JSON order. The constructor does all parsing and
 * type checks up front. The getters then read the stored code, message and data map, and
 * isSuccessful reports whether the code was 200.
 */
package com.norlelio.bridges;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Response {
    private static final Logger logger = Logger.getLogger(Response.class);
    
    private Long responseCode;
    private String responseMessage;
    private String responseString;
    private Map<String,Object> data;

    public Response(String responseString) throws BridgeConnectorException {
        // Parse the response.
        JSONParser parser = new JSONParser();
        Map<String,Object> response;
        
        try {
            // LinkedContainerFactory makes the parser build a LinkedHashMap for each object and a
            // LinkedList for each array, in place of its default containers.
            response = (Map<String,Object>) parser.parse(responseString,new LinkedContainerFactory());
        } catch (ClassCastException e) {
            throw new BridgeConnectorException("Unable to parse the bridge response.", e);
        } catch (ParseException e) {
            throw new BridgeConnectorException("Unable to parse the bridge response.", e);
        }

        try {
            // json-simple reads JSON integers as Long, so a code such as 200 casts cleanly; a
            // string or decimal code fails the cast and is reported as a connector error, and a
            // missing key leaves the code null.
            this.responseCode = (Long)response.get("responseCode");
        } catch (ClassCastException e) {
            throw new BridgeConnectorException("Unable to convert the responseCode "+response.get("responseCode")+" to a number value.", e);
        }
        
        try {
            this.responseMessage = (String)response.get("responseMessage");
        } catch (ClassCastException e) {
            throw new BridgeConnectorException("Unable to convert the responseMessage "+response.get("responseMessage")+" to a String value.", e);
        }
        
        // A missing data key leaves data null, which getData(String) handles by returning null.
        this.data = (Map<String,Object>)response.get("data");
    }


    /**
     * Returns null both when the key is absent and when the reply carried no data object.
     */
    public Object getData(String key) { 
        Object result = null;
        if (this.data != null) {
            result = this.data.get(key);
        }
        return result;
    }

    public Map<String,Object> getData() { 
        return this.data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Long getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Long responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
    
    public String getResponseString() {
    	return responseString;
    }

    public void setResponseString(String responseString) {
    	this.responseString = responseString;
    }

    public boolean isSuccessful() {
        // The comparison is with a Long 200 to match the Long that the parser produces; an Integer
        // 200 would not be equal.
        return (this.responseCode.equals(200L));
    }
    
    /**
     * A class to maintain the order of the json body.
     *
     */
    private static class LinkedContainerFactory implements ContainerFactory{
        public List creatArrayContainer() {
            return new LinkedList<>();
        }

        public Map createObjectContainer() {
              return new LinkedHashMap<>();
        }
    }
}

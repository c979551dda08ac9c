/*
 * Serves as a map key identifying a bridge search by model name, qualification name and parameter
 * values, with equality and hashing that ignore the order the parameters were supplied in. The
 * constructor copies the parameters into a sorted TreeMap, which equals compares and hashCode
 * serialises in key order.
 */
package com.kd.ksr.datasources;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class BridgeQueryKey {
    private String modelName;
    private String qualificationName;
    private Map<String, String> parameterValues;
    /**
     * Sorted copy taken at construction, so later changes to the caller's map do not change
     * equality or hash.
     */
    private TreeMap<String, String> hashedParameterValues = new TreeMap<String, String>();
    
    public BridgeQueryKey (String modelName, String qualificationName, Map<String, String> parameterValues) {
        this.modelName = modelName;
        this.qualificationName = qualificationName;
        this.parameterValues = parameterValues;
        
        // A null parameter map or a null parameter name throws here.
        for (String key : parameterValues.keySet()) {
            this.hashedParameterValues.put(key, parameterValues.get(key));
        }
    }

    public String getModelName() {
        return modelName;
    }


    public Map<String, String> getParameterValues() {
        return parameterValues;
    }

    public String getQualificationName() {
        return qualificationName;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equality compares the model name, qualification name and sorted parameters directly.
        if (obj == null || this.getClass() != obj.getClass()) { 
                return false;
        }
        BridgeQueryKey other = (BridgeQueryKey) obj;
        return Objects.equals(this.modelName, other.modelName) && Objects.equals(this.qualificationName, other.qualificationName)
                && this.hashedParameterValues.equals(other.hashedParameterValues);
    }
    
    @Override
    public int hashCode() {
        StringBuilder builder = new StringBuilder();

        // Example: model People, qualification ByName and parameters {b=2, a=1} give
        // People-ByName|a=1,b=2, whatever the input order, so equal keys always hash alike.
        builder.append(this.modelName).append("-");
        builder.append(this.qualificationName).append("|");
        
        for (String key : this.hashedParameterValues.keySet()) {
            builder.append(key).append("=").append(this.hashedParameterValues.get(key)).append(",");
        }
        return builder.toString().hashCode();
    }
}

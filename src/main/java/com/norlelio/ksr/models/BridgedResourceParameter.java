/*
 * Describes a record of the KS_RQT_BridgedResourceParameter structure: one name/value pair
 * attached to a bridged resource through that resource's instance id, with a form id plus the
 * shared status and audit fields. BridgedResource groups these by parameter name and overwrites
 * the instance-id link whenever one is added to it. All values sit in the inherited attribute
 * store, keyed by the static Field descriptors.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * Besides id, records are indexed by bridgedResourceInstanceId with unique=false, which lets all
 * parameters of one resource be fetched together. No index covers the parameter name.
 */
@Model(
    structure="KS_RQT_BridgedResourceParameter", 
    cacheIndexes={
        @ModelCacheIndex(fieldNames={"id"}), 
        @ModelCacheIndex(fieldNames={"bridgedResourceInstanceId"}, unique=false)
    }    
)
public class BridgedResourceParameter extends ArsModel {
    
    public static Field CREATED_AT = new Field(BridgedResourceParameter.class,"createdAt","3",Date.class);
    public static Field CREATED_BY = new Field(BridgedResourceParameter.class,"createdBy","2",String.class );
    public static Field ID = new Field(BridgedResourceParameter.class,"id","1",String.class );
    public static Field STATUS = new Field(BridgedResourceParameter.class,"status","7",String.class);
    public static Field UPDATED_AT = new Field(BridgedResourceParameter.class,"updatedAt","6",Date.class);
    public static Field UPDATED_BY = new Field(BridgedResourceParameter.class,"updatedBy","5",String.class);
    public static Field FORM_ID = new Field(BridgedResourceParameter.class,"formId","760000804",String.class);
    // Holds the owning resource's instanceId, not its id. BridgedResource.addParameter fills it
    // from getInstanceId().
    public static Field BRIDGED_RESOURCE_INSTANCE_ID = new Field(BridgedResourceParameter.class,"bridgedResourceInstanceId","760000901",String.class);
    // Shares its identifier string "760000500" with NAME in BridgeModelQualificationParameter. Its
    // value is also the key BridgedResource uses for this parameter in its map.
    public static Field PARAMETER_NAME = new Field(BridgedResourceParameter.class,"parameterName","760000500",String.class);
    public static Field PARAMETER_VALUE = new Field(BridgedResourceParameter.class,"parameterValue","760000900",String.class );
    
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    
    public BridgedResourceParameter() {
        super();
    }
    
    // Sets only the link and the name/value pair, leaving form id, status and id unset. The link
    // passed here is replaced if the parameter is later added to a BridgedResource.
    public BridgedResourceParameter(String bridgedResourceInstanceId, String parameterName, String parameterValue) {
        super();
        setBridgedResourceInstanceId(bridgedResourceInstanceId);
        setParameterName(parameterName);
        setParameterValue(parameterValue);
    }
    
    public String getBridgedResourceInstanceId() {
        return getModelAttribute(BRIDGED_RESOURCE_INSTANCE_ID);
    }
    public void setBridgedResourceInstanceId(String bridgedResourceInstanceId) {
        setModelAttribute(BRIDGED_RESOURCE_INSTANCE_ID,bridgedResourceInstanceId);
    }
      
    public String getFormId() {
        return getModelAttribute(FORM_ID);
    }
    public void setFormId(String formId) {
        setModelAttribute(FORM_ID,formId);
    }
        
    public String getId() {
        return getModelAttribute(ID);
    }
    public void setId(String id) {
        setModelAttribute(ID,id);
    }
    
    public String getParameterName() {
        return getModelAttribute(PARAMETER_NAME);
    }
    public void setParameterName(String parameterName) {
        setModelAttribute(PARAMETER_NAME,parameterName);
    }
    
    public String getParameterValue() {
        return getModelAttribute(PARAMETER_VALUE);
    }
    public void setParameterValue(String parameterValue) {
        setModelAttribute(PARAMETER_VALUE,parameterValue);
    }

    public String getStatus() {
        return getModelAttribute(STATUS);
    }
    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
}

/*
 * Describes a record of the KS_BRG_Parameter structure: a named parameter that belongs to one
 * qualification of one model, with optional notes plus the shared status and audit fields. Like
 * the other models here, it keeps every value in the inherited attribute store through
 * getModelAttribute and setModelAttribute, keyed by the static Field descriptors.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * The three-part index of model name, qualification name and parameter name keeps the default
 * uniqueness flag, so one name per qualification is expected. The model-name index sets
 * unique=false, so it can return every parameter of a model at once.
 */
@Model(
    structure="KS_BRG_Parameter", 
    cacheIndexes={ 
        @ModelCacheIndex(fieldNames={"id"}),
        @ModelCacheIndex(fieldNames={"modelName", "qualificationName", "name"}),
        @ModelCacheIndex(fieldNames={"modelName"}, unique=false)
    }
)
public class BridgeModelQualificationParameter extends ArsModel {

    public static Field CREATED_AT = new Field(BridgeModelQualificationParameter.class,"createdAt","3",Date.class);
    public static Field CREATED_BY = new Field(BridgeModelQualificationParameter.class,"createdBy","2",String.class);
    public static Field ID = new Field(BridgeModelQualificationParameter.class,"id","1",String.class);
    public static Field STATUS = new Field(BridgeModelQualificationParameter.class,"status","7",String.class);
    public static Field UPDATED_AT = new Field(BridgeModelQualificationParameter.class,"updatedAt","6",Date.class);
    public static Field UPDATED_BY = new Field(BridgeModelQualificationParameter.class,"updatedBy","5",String.class);
    // The model name and qualification name descriptors use the same identifier strings
    // ("760000200" and "760000400") as the matching properties in BridgeModelQualificationMapping
    // and BridgedResource. NAME's "760000500" equals BridgedResourceParameter's PARAMETER_NAME.
    public static Field MODEL_NAME = new Field(BridgeModelQualificationParameter.class,"modelName","760000200",String.class);
    public static Field NAME = new Field(BridgeModelQualificationParameter.class,"name","760000500",String.class);
    public static Field NOTES = new Field(BridgeModelQualificationParameter.class,"notes","760000501",String.class);
    public static Field QUALIFICATION_NAME = new Field(BridgeModelQualificationParameter.class,"qualificationName","760000400",String.class);
    
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    
    public BridgeModelQualificationParameter() {
        super();
    }
    
    // Unlike the no-argument constructor, this one marks the new parameter Active. The caller must
    // still set notes, and id stays unset until assigned.
    public BridgeModelQualificationParameter(String modelName, String qualificationName, String name) {
        super();
        setModelName(modelName);
        setQualificationName(qualificationName);
        setName(name);
        setStatus(Status.ACTIVE);
    }
    
    public String getId() {
        return getModelAttribute(ID);
    }
    public void setId(String id) {
        setModelAttribute(ID,id);
    }
    
    public String getModelName() {
        return getModelAttribute(MODEL_NAME);
    }
    public void setModelName(String modelName) {
        setModelAttribute(MODEL_NAME,modelName);
    }
    
    public String getName() {
        return getModelAttribute(NAME);
    }
    public void setName(String name) {
        setModelAttribute(NAME,name);
    }
    
    public String getNotes() {
        return getModelAttribute(NOTES);
    }
    public void setNotes(String notes) {
        setModelAttribute(NOTES,notes);
    }
      
    public String getQualificationName() {
        return getModelAttribute(QUALIFICATION_NAME);
    }
    public void setQualificationName(String qualificationName) {
        setModelAttribute(QUALIFICATION_NAME,qualificationName);
    }

    public String getStatus() {
        return getModelAttribute(STATUS);
    }
    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
}

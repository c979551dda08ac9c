/*
 * Describes a record of the KS_BRG_QualificationMapping structure that ties a model mapping name
 * and a qualification name to a query string, along with the model name and the shared status and
 * audit fields. The class declares no instance fields: every getter and setter goes through the
 * inherited getModelAttribute and setModelAttribute calls, keyed by the static Field descriptors.
 * The Model annotation names the structure and the cache indexes records are looked up by.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * Records are indexed by id, by the pair of model mapping name and qualification name, and by
 * model mapping name alone. Only the last index sets unique=false, so it can return many records
 * for one mapping name; the other two leave that flag at its default.
 */
@Model(
    structure="KS_BRG_QualificationMapping", 
    cacheIndexes={
        @ModelCacheIndex(fieldNames={"id"}),
        @ModelCacheIndex(fieldNames={"modelMappingName", "qualificationName"}),
        @ModelCacheIndex(fieldNames={"modelMappingName"}, unique=false)
    }
)
public class BridgeModelQualificationMapping extends ArsModel {
    // Each Field binds this class to a property name, an identifier string and the value's Java
    // type. The cache indexes above refer to these by property name, such as "modelMappingName".
    public static Field CREATED_AT = new Field(BridgeModelQualificationMapping.class,"createdAt","3",Date.class);
    public static Field CREATED_BY = new Field(BridgeModelQualificationMapping.class,"createdBy","2",String.class);
    public static Field ID = new Field(BridgeModelQualificationMapping.class,"id","1",String.class);
    public static Field STATUS = new Field(BridgeModelQualificationMapping.class,"status","7",String.class);
    public static Field UPDATED_AT = new Field(BridgeModelQualificationMapping.class,"updatedAt","6",Date.class);
    public static Field UPDATED_BY = new Field(BridgeModelQualificationMapping.class,"updatedBy","5",String.class);
    public static Field MODEL_MAPPING_NAME = new Field(BridgeModelQualificationMapping.class,"modelMappingName","760001000",String.class);
    public static Field MODEL_NAME = new Field(BridgeModelQualificationMapping.class,"modelName","760000200",String.class);
    public static Field QUALIFICATION_NAME = new Field(BridgeModelQualificationMapping.class,"qualificationName","760000400",String.class);
    public static Field QUERY = new Field(BridgeModelQualificationMapping.class,"query","760001200",String.class);
    
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    
    public BridgeModelQualificationMapping() {
        super();
    }
    
    // Sets only the four descriptive properties, leaving id, status and the audit fields unset.
    // BridgeModelQualificationParameter's constructor, by contrast, also sets status to Active.
    public BridgeModelQualificationMapping(String modelName, String modelMappingName, String qualificationName, String query) {
        super();
        setModelName(modelName);
        setModelMappingName(modelMappingName);
        setQualificationName(qualificationName);
        setQuery(query);
    }
    
    public String getId() {
        return getModelAttribute(ID);
    }
    public void setId(String id) {
        setModelAttribute(ID,id);
    }
    public String getModelMappingName() {
        return getModelAttribute(MODEL_MAPPING_NAME);
    }
    public void setModelMappingName(String modelMappingName) {
        setModelAttribute(MODEL_MAPPING_NAME,modelMappingName);
    }

    public String getModelName() {
        return getModelAttribute(MODEL_NAME);
    }
    public void setModelName(String modelName) {
        setModelAttribute(MODEL_NAME,modelName);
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
    
    public String getQuery() {
        return getModelAttribute(QUERY);
    }
    public void setQuery(String query) {
        setModelAttribute(QUERY, query);
    }
}

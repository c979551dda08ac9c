package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * The datasetName index is declared non-unique, so several mappings can belong to the same dataset
 * name.
 */
@Model(
    structure = "KS_SRV_DataSet",
    cacheIndexes = {
        @ModelCacheIndex(fieldNames={"id"}),
        @ModelCacheIndex(fieldNames={"datasetName"}, unique=false)
    }
)
public class DatasetMapping extends ArsModel {
    
    /**
     * Field definitions for the DatasetMapping class. These definitions are used by
     * the AR API to perform field updates and queries.
     */
    
    public static Field CREATED_AT = new Field(DatasetMapping.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(DatasetMapping.class, "createdBy", "2", String.class);
    public static Field ID = new Field(DatasetMapping.class, "id", "1", String.class);
    public static Field STATUS = new Field(DatasetMapping.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(DatasetMapping.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(DatasetMapping.class, "updatedBy", "5", String.class);
    // These field ids must match the KS_SRV_DataSet form. The property names must match the cache
    // index names above.
    public static Field DATASET_NAME = new Field(DatasetMapping.class, "datasetName", "700000829", String.class);
    public static Field NAME = new Field(DatasetMapping.class, "name", "700000810", String.class);
    // The value field id is stored and returned as a String. It is never parsed in this class.
    public static Field VALUE_FIELD_ID = new Field(DatasetMapping.class, "valueFieldId", "700000820", String.class);

    
    /**
     * Static class for the possible values on the Status field.
     */
    public static class Status {
        /**
         * These strings must match the Status values stored on the form exactly.
         */
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    

    /**
     * Returns the datasetName.
     * 
     * @return the datasetName
     */
    public String getDatasetName() {
        return (String) getModelAttribute(DatasetMapping.DATASET_NAME);
    }
    
    /**
     * Sets the datasetName.
     * 
     * @param datasetName the datasetName to set
     */
    public void setDatasetName(String datasetName) {
        setModelAttribute(DatasetMapping.DATASET_NAME, datasetName);
    }
    
    /**
     * Returns the ID.
     * 
     * @return the ID
     */
    public String getId() {
        return (String) getModelAttribute(DatasetMapping.ID);
    }
    
    /**
     * Sets the ID.
     * 
     * @param id the ID to set
     */
    public void setId(String id) {
        setModelAttribute(DatasetMapping.ID, id);
    }
    
    /**
     * Returns the name.
     * 
     * @return the name
     */
    public String getName() {
        return (String) getModelAttribute(DatasetMapping.NAME);
    }
    
    /**
     * Sets the name.
     * 
     * @param name the name to set
     */
    public void setName(String name) {
        setModelAttribute(DatasetMapping.NAME, name);
    }
    
    
    /**
     * Returns the valueFieldId.
     * 
     * @return the valueFieldId
     */
    public String getValueFieldId() {
        return (String) getModelAttribute(DatasetMapping.VALUE_FIELD_ID);
    }
    
    /**
     * Sets the valueFieldId.
     * 
     * @param valueFieldId the valueFieldId to set
     */
    public void setValueFieldId(String valueFieldId) {
        setModelAttribute(DatasetMapping.VALUE_FIELD_ID, valueFieldId);
    }


}

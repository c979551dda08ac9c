/*
 * Links one bridge model attribute, named by attributeName, to a structure field for a named model
 * mapping, declared for the KS_BRG_AttributeMapping structure. Its cache indexes look it up by
 * modelMappingName alone or together with attributeName. BridgeModelMapping keeps these objects
 * keyed by attributeName and overwrites modelMappingName when one is added. The modelMappingName
 * given to the constructor therefore only lasts while the object stands alone.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

@Model(
    structure="KS_BRG_AttributeMapping",
    cacheIndexes={
        @ModelCacheIndex(fieldNames="id"),
        @ModelCacheIndex(fieldNames={"modelMappingName","attributeName"}),
        @ModelCacheIndex(fieldNames="modelMappingName", unique=false)
    }
)
public class BridgeModelAttributeMapping extends ArsModel {
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }

    public static Field CREATED_AT = new Field(BridgeModelAttributeMapping.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(BridgeModelAttributeMapping.class, "createdBy", "2", String.class);
    public static Field ID = new Field(BridgeModelAttributeMapping.class, "id", "1", String.class);
    public static Field STATUS = new Field(BridgeModelAttributeMapping.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(BridgeModelAttributeMapping.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(BridgeModelAttributeMapping.class, "updatedBy", "5", String.class);
    // ATTRIBUTE_NAME, MODEL_MAPPING_NAME and MODEL_NAME reuse the identifier strings of
    // BridgeModelAttribute.NAME, BridgeModelMapping.NAME and BridgeModel.NAME.
    public static Field ATTRIBUTE_NAME = new Field(BridgeModelAttributeMapping.class, "attributeName", "760000300", String.class);
    public static Field MODEL_MAPPING_NAME = new Field(BridgeModelAttributeMapping.class, "modelMappingName", "760001000", String.class);
    public static Field MODEL_NAME = new Field(BridgeModelAttributeMapping.class, "modelName", "760000200", String.class);
    public static Field STRUCTURE_FIELD = new Field(BridgeModelAttributeMapping.class, "structureField", "760001100", String.class);

    public BridgeModelAttributeMapping() { }
    
    // Sets the four names only; status stays unset until setStatus is called.
    public BridgeModelAttributeMapping(
        String modelName,
        String modelMappingName,
        String attributeName,
        String structureField)
    {
        setModelName(modelName);
        setModelMappingName(modelMappingName);
        setAttributeName(attributeName);
        setStructureField(structureField);
    }
    
    public String getAttributeName() {
        return getModelAttribute(ATTRIBUTE_NAME);
    }

    // This value is the key under which BridgeModelMapping stores the mapping, read once when it
    // is added.
    public void setAttributeName(String attributeName) {
        setModelAttribute(ATTRIBUTE_NAME, attributeName);
    }

    public String getId() {
        return getModelAttribute(ID);
    }

    public void setId(String id) {
        setModelAttribute(ID, id);
    }

    public String getModelMappingName() {
        return getModelAttribute(MODEL_MAPPING_NAME);
    }

    // Overwritten by BridgeModelMapping.addAttributeMapping with that mapping's own name.
    public void setModelMappingName(String modelMappingName) {
        setModelAttribute(MODEL_MAPPING_NAME, modelMappingName);
    }

    public String getModelName() {
        return getModelAttribute(MODEL_NAME);
    }

    public void setModelName(String modelName) {
        setModelAttribute(MODEL_NAME, modelName);
    }
    
    public String getStatus() {
        return getModelAttribute(STATUS);
    }

    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
    
    public String getStructureField() {
        return getModelAttribute(STRUCTURE_FIELD);
    }

    // The structure field paired with attributeName, stored as given.
    public void setStructureField(String structureField) {
        setModelAttribute(STRUCTURE_FIELD, structureField);
    }
    
}

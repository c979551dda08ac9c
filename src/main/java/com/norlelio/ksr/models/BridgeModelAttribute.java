/*
 * Describes one attribute of a bridge model, declared for the KS_BRG_Attribute structure and
 * linked to its model through the modelName value. BridgeModel.addAttribute and
 * BridgeModel.setName overwrite modelName, and the owning model's map keys the attribute by its
 * name.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

@Model(
    structure="KS_BRG_Attribute",
    cacheIndexes={
        @ModelCacheIndex(fieldNames="id"),
        @ModelCacheIndex(fieldNames={"modelName","name"}),
        @ModelCacheIndex(fieldNames="modelName", unique=false)
    }
)
public class BridgeModelAttribute extends ArsModel {
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }

    // MODEL_NAME uses the same identifier string as BridgeModel.NAME, and NAME the same as
    // BridgeModelAttributeMapping.ATTRIBUTE_NAME.
    public static Field CREATED_AT = new Field(BridgeModelAttribute.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(BridgeModelAttribute.class, "createdBy", "2", String.class);
    public static Field ID = new Field(BridgeModelAttribute.class, "id", "1", String.class);
    public static Field STATUS = new Field(BridgeModelAttribute.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(BridgeModelAttribute.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(BridgeModelAttribute.class, "updatedBy", "5", String.class);
    public static Field MODEL_NAME = new Field(BridgeModelAttribute.class, "modelName", "760000200", String.class);
    public static Field NAME = new Field(BridgeModelAttribute.class, "name", "760000300", String.class);

    public BridgeModelAttribute() { }
    
    // Starts Active; the modelName set here is replaced if the attribute is later added to a
    // BridgeModel.
    public BridgeModelAttribute(String modelName, String name) {
        setModelName(modelName);
        setName(name);
        setStatus(Status.ACTIVE);
    }
    
    public String getId() {
        return getModelAttribute(ID);
    }

    public void setId(String id) {
        setModelAttribute(ID, id);
    }

    public String getModelName() {
        return getModelAttribute(MODEL_NAME);
    }

    public void setModelName(String modelName) {
        setModelAttribute(MODEL_NAME, modelName);
    }

    public String getName() {
        return getModelAttribute(NAME);
    }

    // Changing the name after the attribute is in a BridgeModel map does not move it to a new key.
    public void setName(String name) {
        setModelAttribute(NAME, name);
    }

    public String getStatus() {
        return getModelAttribute(STATUS);
    }

    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
    
}

/*
 * Maps one row of the KS_ATT_AttributeInstance structure through ArsModel, with each Field
 * constant tying a property name to a server field id and a Java type. The metadata getters and
 * setters go through getModelAttribute and setModelAttribute. The AttributeDefinition is held in a
 * plain field outside that storage. Callers must call setDefinition before getName, which
 * delegates to that definition.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * Two cache indexes: one by id, and one by parentId marked non-unique, so several attributes may
 * share the same parentId.
 */
@Model(
    structure = "KS_ATT_AttributeInstance",
    cacheIndexes = {
        @ModelCacheIndex( fieldNames = { "id" } ),
        @ModelCacheIndex( fieldNames = { "parentId" }, unique = false )
    }
)
public class Attribute extends ArsModel {
    // Each Field gives the owning class, the property name the cache indexes refer to, the server
    // field id as a string, and the value type.
    public static Field CREATED_AT  = new Field(Attribute.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY  = new Field(Attribute.class, "createdBy", "2", String.class);
    public static Field ID          = new Field(Attribute.class, "id", "1", String.class);
    public static Field STATUS      = new Field(Attribute.class, "status", "7", String.class);
    public static Field UPDATED_AT  = new Field(Attribute.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY  = new Field(Attribute.class, "updatedBy", "5", String.class);
    public static Field DEFINITION_ID = new Field(Attribute.class, "definitionId", "710000012", String.class);
    public static Field INSTANCE_ID = new Field(Attribute.class, "instanceId", "179", String.class);
    public static Field PARENT_ID = new Field(Attribute.class, "parentId", "710000078", String.class);
    public static Field VALUE = new Field(Attribute.class, "value", "710000073", String.class);
    
    // Parent kinds expressed as structure names rather than display labels.
    public static class ParentType {
        public static final String TEMPLATE = "KS_SRV_SurveyTemplate";
        public static final String CATALOG = "KS_RQT_ServiceCatalog_base";
    }
    
    // Status labels; this class itself exposes no status getter or setter.
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    
    /*---------------------------------------------------------------------------------------------
     * Local Fields
     *-------------------------------------------------------------------------------------------*/
    private AttributeDefinition definition;
    
    /*---------------------------------------------------------------------------------------------
     * Metadata Fields
     *-------------------------------------------------------------------------------------------*/
    public String getDefinitionId() {
        // Casts the stored value to String, so a non-string stored under this field would raise
        // ClassCastException.
        return (String)getModelAttribute(DEFINITION_ID);
    }
    
    public void setDefinitionId(String value) {
        setModelAttribute(DEFINITION_ID, value);
    }
    
    public String getId() {
        return (String)getModelAttribute(ID);
    }
    
    public void setId(String value) {
        setModelAttribute(ID, value);
    }
    
    public String getInstanceId() {
        return (String)getModelAttribute(INSTANCE_ID);
    }
    
    public void setInstanceId(String value) {
        setModelAttribute(INSTANCE_ID, value);
    }
    
    public String getParentId() {
        return (String)getModelAttribute(PARENT_ID);
    }
    
    public void setParentId(String value) {
        setModelAttribute(PARENT_ID, value);
    }
    
    public String getValue() {
        return (String)getModelAttribute(VALUE);
    }
    
    public void setValue(String value) {
        setModelAttribute(VALUE, value);
    }
    
    /*---------------------------------------------------------------------------------------------
     * Methods for local fields.
     *-------------------------------------------------------------------------------------------*/
    public AttributeDefinition getDefinition() {
        // The definition is never filled from the row's own fields; only setDefinition sets it.
        return definition;
    }
    
    public void setDefinition(AttributeDefinition value) {
        this.definition = value;
    }
    
    /*---------------------------------------------------------------------------------------------
     * Methods derived from the loaded definition.
     *-------------------------------------------------------------------------------------------*/
    public String getName() {
        // Fails with IllegalStateException instead of returning null when setDefinition has not
        // been called, because the name is read from the definition, not from this row.
        if (definition == null) {
            throw new IllegalStateException("The attribute definition has not been loaded");
        }
        return definition.getName();
    }
}

/*
 * Maps one row of KS_ATT_AttributeType through ArsModel, exposing name, type, description and a
 * multiplicity setting as string properties. Cache indexes allow lookup by id, by the type and
 * name pair, and by instanceId. isMultiple and isSingle turn the allowMultiple text into a boolean
 * and give opposite answers for every input, including null.
 */
package com.norlelio.ksr.models;

import com.bmc.thirdparty.org.apache.commons.lang.StringUtils;
import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * The second index keys on type and name together, so a lookup through it needs both values.
 */
@Model(
    structure = "KS_ATT_AttributeType",
    cacheIndexes = {
        @ModelCacheIndex( fieldNames = { "id" } ),
        @ModelCacheIndex( fieldNames = { "type", "name" } ),
        @ModelCacheIndex( fieldNames = { "instanceId" } )
    }
)
public class AttributeDefinition extends ArsModel {
    public static Field CREATED_AT  = new Field(AttributeDefinition.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY  = new Field(AttributeDefinition.class, "createdBy", "2", String.class);
    public static Field ID          = new Field(AttributeDefinition.class, "id", "1", String.class);
    public static Field STATUS      = new Field(AttributeDefinition.class, "status", "7", String.class);
    public static Field UPDATED_AT  = new Field(AttributeDefinition.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY  = new Field(AttributeDefinition.class, "updatedBy", "5", String.class);
    // allowMultiple holds a text label rather than a boolean; isMultiple compares it against one
    // exact label.
    public static Field ALLOW_MULTIPLE = new Field(AttributeDefinition.class, "allowMultiple", "710000058", String.class);
    public static Field DESCRIPTION = new Field(AttributeDefinition.class, "description", "710000075", String.class);
    public static Field INSTANCE_ID = new Field(AttributeDefinition.class, "instanceId", "179", String.class);
    public static Field NAME = new Field(AttributeDefinition.class, "name", "710000074", String.class);
    public static Field TYPE = new Field(AttributeDefinition.class, "type", "710000011", String.class);
    
    // Labels for the type field; the TEMPLATE and CATALOG names parallel Attribute.ParentType,
    // which holds structure names instead of labels.
    public static class Type {
        public static final String TEMPLATE = "Template";
        public static final String CATALOG = "Catalog";
    }
    
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    
    /*---------------------------------------------------------------------------------------------
     * Metadata Fields
     *-------------------------------------------------------------------------------------------*/
    public String getAllowMultiple() {
        return (String)getModelAttribute(ALLOW_MULTIPLE);
    }
    
    public void setAllowMultiple(String value) {
        setModelAttribute(ALLOW_MULTIPLE, value);
    }
    
    public String getDescription() {
        return (String)getModelAttribute(DESCRIPTION);
    }
    
    public void setDescription(String value) {
        setModelAttribute(DESCRIPTION, value);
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
    
    public String getName() {
        return (String)getModelAttribute(NAME);
    }
    
    public void setName(String value) {
        setModelAttribute(NAME, value);
    }
    
    public String getType() {
        return (String)getModelAttribute(TYPE);
    }
    
    public void setType(String value) {
        setModelAttribute(TYPE, value);
    }
    
    /*---------------------------------------------------------------------------------------------
     * Helper methods
     *-------------------------------------------------------------------------------------------*/
    public boolean isMultiple() {
        // StringUtils.equals is null-safe, so an unset value returns false. The match is exact and
        // case-sensitive, so "allow multiple instances" or a value with trailing spaces also
        // returns false.
        return StringUtils.equals(getAllowMultiple(), "Allow Multiple Instances");
    }
    
    public boolean isSingle() {
        // Negates the same comparison, so null or any other text counts as single; e.g. "Single
        // Instance" gives true here and false from isMultiple.
        return !StringUtils.equals(getAllowMultiple(), "Allow Multiple Instances");
    }
}

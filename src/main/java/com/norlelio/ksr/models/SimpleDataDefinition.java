/*
 * Maps one record of the KS_SRV_SimpleDataRequest structure onto a typed Java object. Each public
 * static Field constant ties a property name to a string key and a Java type. Every getter and
 * setter passes its constant to ArsModel's getModelAttribute or setModelAttribute, so values live
 * in the inherited attribute store and not in fields of this class. The @Model annotation requests
 * cache indexes on id and on instanceId. Only isInTestingMode adds logic of its own, turning the
 * testing-mode text into a boolean.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * The fieldNames listed here are the same strings passed as property names to ID and INSTANCE_ID
 * below, so a rename on one side needs the matching change on the other.
 */
@Model(structure="KS_SRV_SimpleDataRequest", cacheIndexes={
    @ModelCacheIndex(fieldNames={"id"}),
    @ModelCacheIndex(fieldNames={"instanceId"})
})
public class SimpleDataDefinition extends ArsModel {
    // Text values offered for the sortOrder attribute; setSortOrder itself stores any string
    // without checking it against them.
    public static class SortOrder {
        public static final String ASCENDING = "Ascending";
        public static final String DESCENDING = "Descending";
    }

    // Text values offered for the status attribute; setStatus hands any string straight to
    // setModelAttribute, so nothing in this class limits status to these three.
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }

    // Each Field takes the owning class, the property name, a string key and the value type;
    // CREATED_AT and UPDATED_AT are the only Date-typed ones, and every other property is declared
    // String.
    public static Field CREATED_AT = new Field(SimpleDataDefinition.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(SimpleDataDefinition.class, "createdBy", "2", String.class);
    public static Field ID = new Field(SimpleDataDefinition.class, "id", "1", String.class);
    public static Field STATUS = new Field(SimpleDataDefinition.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(SimpleDataDefinition.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(SimpleDataDefinition.class, "updatedBy", "5", String.class);
    public static Field CATALOG_ID = new Field(SimpleDataDefinition.class, "catalogId", "700001923", String.class);
    public static Field CATALOG_NAME = new Field(SimpleDataDefinition.class, "catalogName", "600000500", String.class);
    public static Field FIELDS = new Field(SimpleDataDefinition.class, "fields", "700007034", String.class);
    public static Field INSTANCE_ID = new Field(SimpleDataDefinition.class, "instanceId", "179", String.class);
    // maxEntries is typed String, so a caller that needs a count must parse getMaxEntries itself;
    // no parsing happens here.
    public static Field MAX_ENTRIES = new Field(SimpleDataDefinition.class, "maxEntries", "700007040", String.class);
    public static Field NAME = new Field(SimpleDataDefinition.class, "name", "700000030", String.class);
    public static Field SCHEMA = new Field(SimpleDataDefinition.class, "schema", "600000300", String.class);
    public static Field SORT_FIELDS = new Field(SimpleDataDefinition.class, "sortFields", "700007050", String.class);
    public static Field SORT_ORDER = new Field(SimpleDataDefinition.class, "sortOrder", "700007051", String.class);
    public static Field QUALIFICATION = new Field(SimpleDataDefinition.class, "qualification", "700000034", String.class);
    // TEMPLATE_NAME uses key 700001000, the same key Template.NAME uses, while this class's own
    // NAME uses a different key.
    public static Field TEMPLATE_ID = new Field(SimpleDataDefinition.class, "templateId", "700001001", String.class);
    public static Field TEMPLATE_NAME = new Field(SimpleDataDefinition.class, "templateName", "700001000", String.class);
    public static Field TESTING_MODE = new Field(SimpleDataDefinition.class, "testingMode", "700000037", String.class);

    

    // Each accessor pair below forwards to the inherited attribute store under its Field constant,
    // so the Field, not the method name, decides which attribute is read or written.
    public String getCatalogId() {
        return getModelAttribute(CATALOG_ID);
    }
    public void setCatalogId(String catalogId) {
        setModelAttribute(CATALOG_ID, catalogId);
    }
    public String getCatalogName() {
        return getModelAttribute(CATALOG_NAME);
    }
    public void setCatalogName(String catalogName) {
        setModelAttribute(CATALOG_NAME, catalogName);
    }
    public String getFields() {
        return getModelAttribute(FIELDS);
    }
    public void setFields(String fields) {
        setModelAttribute(FIELDS, fields);
    }
    public String getId() {
        return getModelAttribute(ID);
    }
    public void setId(String id) {
        setModelAttribute(ID, id);
    }
    public String getInstanceId() {
        return getModelAttribute(INSTANCE_ID);
    }
    public void setInstanceId(String instanceId) {
        setModelAttribute(INSTANCE_ID, instanceId);
    }
    public String getMaxEntries() {
        return getModelAttribute(MAX_ENTRIES);
    }
    public void setMaxEntries(String maxEntries) {
        setModelAttribute(MAX_ENTRIES, maxEntries);
    }
    public String getName() {
        return getModelAttribute(NAME);
    }
    public void setName(String name) {
        setModelAttribute(NAME, name);
    }
    public String getSchema() {
        return getModelAttribute(SCHEMA);
    }
    public void setSchema(String schema) {
        setModelAttribute(SCHEMA, schema);
    }
    public String getSortFields() {
        return getModelAttribute(SORT_FIELDS);
    }
    public void setSortFields(String sortFields) {
        setModelAttribute(SORT_FIELDS, sortFields);
    }
    public String getSortOrder() {
        return getModelAttribute(SORT_ORDER);
    }
    public void setSortOrder(String sortOrder) {
        setModelAttribute(SORT_ORDER, sortOrder);
    }
    public String getStatus() {
        return getModelAttribute(STATUS);
    }
    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
    public String getQualification() {
        return getModelAttribute(QUALIFICATION);
    }
    public void setQualification(String qualification) {
        setModelAttribute(QUALIFICATION, qualification);
    }
    public String getTemplateId() {
        return getModelAttribute(TEMPLATE_ID);
    }
    public void setTemplateId(String templateId) {
        setModelAttribute(TEMPLATE_ID, templateId);
    }
    public String getTemplateName() {
        return getModelAttribute(TEMPLATE_NAME);
    }
    public void setTemplateName(String templateName) {
        setModelAttribute(TEMPLATE_NAME, templateName);
    }
    public String getTestingMode() {
        return getModelAttribute(TESTING_MODE);
    }
    public void setTestingMode(String testingMode) {
        setModelAttribute(TESTING_MODE, testingMode);
    }

    // True only for the exact, case-sensitive text "Testing Mode"; null, "testing mode" or any
    // other value gives false, since equals is called on the literal and accepts a null argument.
    public boolean isInTestingMode() {
        return "Testing Mode".equals(getTestingMode());
    }
}

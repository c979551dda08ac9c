/*
 * Maps one record of the KS_RQT_TaskServer structure onto typed accessors for a server's name,
 * application base URL and authentication token, plus the instance id and audit fields. Every
 * getter and setter forwards to ArsModel's attribute store through a public static Field constant,
 * and @Model requests cache indexes on id and on name.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * The id index gives fieldNames as a single String where the name index uses an array; Java
 * annotation syntax treats both as one-element arrays.
 */
@Model(
    structure="KS_RQT_TaskServer",
    cacheIndexes={@ModelCacheIndex(fieldNames="id"), @ModelCacheIndex(fieldNames={"name"})}
)
public class TaskServer extends ArsModel {
    // Status text values; unlike SimpleDataDefinition and Template, no Inactive value is listed
    // here.
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
    }
    
    // The first six keys and the INSTANCE_ID key are the same strings SimpleDataDefinition and
    // Template use for those properties.
    public static Field CREATED_AT = new Field(TaskServer.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(TaskServer.class, "createdBy", "2", String.class);
    public static Field ID = new Field(TaskServer.class, "id", "1", String.class);
    public static Field STATUS = new Field(TaskServer.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(TaskServer.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(TaskServer.class, "updatedBy", "5", String.class);
    public static Field APPLICATION_BASE_URL = new Field(TaskServer.class, "applicationBaseUrl", "700000002", String.class);
    // The token is held as a plain String attribute like every other property, with no separate
    // handling in this class.
    public static Field AUTHENTICATION_TOKEN = new Field(TaskServer.class, "authenticationToken", "700000001", String.class);
    public static Field INSTANCE_ID = new Field(TaskServer.class, "instanceId", "179", String.class);
    public static Field NAME = new Field(TaskServer.class, "name", "700000000", String.class);

    public String getApplicationBaseUrl() {
        return getModelAttribute(APPLICATION_BASE_URL);
    }
    public void setApplicationBaseUrl(String applicationBaseUrl) {
        setModelAttribute(APPLICATION_BASE_URL, applicationBaseUrl);
    }
    public String getAuthenticationToken() {
        return getModelAttribute(AUTHENTICATION_TOKEN);
    }
    public void setAuthenticationToken(String authenticationToken) {
        setModelAttribute(AUTHENTICATION_TOKEN, authenticationToken);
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
    public String getName() {
        return getModelAttribute(NAME);
    }
    public void setName(String name) {
        setModelAttribute(NAME, name);
    }
}

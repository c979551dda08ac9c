/*
 * Maps one row of KS_BRG_Bridge through ArsModel, holding a name and a url alongside the shared id
 * and status fields. Instances can be built empty or from a name and a url. Cache indexes allow
 * lookup by id or by name.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

@Model(
    structure = "KS_BRG_Bridge",
    cacheIndexes = {
        @ModelCacheIndex( fieldNames = { "id" }),
        @ModelCacheIndex( fieldNames = { "name" })
    }
)
public class Bridge extends ArsModel {
    public static Field CREATED_AT  = new Field(Bridge.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY  = new Field(Bridge.class, "createdBy", "2", String.class);
    public static Field ID          = new Field(Bridge.class, "id", "1", String.class);
    public static Field STATUS      = new Field(Bridge.class, "status", "7", String.class);
    public static Field UPDATED_AT  = new Field(Bridge.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY  = new Field(Bridge.class, "updatedBy", "5", String.class);
    // Name and url use field ids 760000100 and 760000101; their getters cast the stored value to
    // String.
    public static Field NAME = new Field(Bridge.class, "name", "760000100", String.class);
    public static Field URL = new Field(Bridge.class, "url", "760000101", String.class);
    
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    
    // The no-argument constructor leaves every attribute unset; the two-argument one sets only
    // name and url, leaving id and status unset until their setters are called.
    public Bridge() {}
    public Bridge(String name, String url) {
        setName(name);
        setUrl(url);
    }
    
    /*---------------------------------------------------------------------------------------------
     * Metadata Fields
     *-------------------------------------------------------------------------------------------*/
    public String getId() {
        return (String)getModelAttribute(ID);
    }
    
    public void setId(String value) {
        setModelAttribute(ID, value);
    }
    
    public String getName() {
        return (String)getModelAttribute(NAME);
    }
    
    public void setName(String value) {
        setModelAttribute(NAME, value);
    }
    
    // Unlike Attribute, Bridge exposes status; setStatus stores any string without checking it
    // against the Status labels.
    public String getStatus() {
        return (String)getModelAttribute(STATUS);
    }
    
    public void setStatus(String value) {
        setModelAttribute(STATUS, value);
    }
    
    public String getUrl() {
        return (String)getModelAttribute(URL);
    }
    
    public void setUrl(String value) {
        setModelAttribute(URL, value);
    }
}

/*
 * Describes a record of the KS_SRV_CacheEvent structure, naming a schema, an operation and a
 * record id. The three predicate methods classify the event by comparing the stored operation
 * string against the Operation constants. All values sit in the inherited attribute store, keyed
 * by the static Field descriptors.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * No cache indexes are declared, unlike the other models here.
 */
@Model(
    structure="KS_SRV_CacheEvent"
)
public class CacheEvent extends ArsModel {
    
    public static Field CREATED_AT = new Field(CacheEvent.class,"createdAt","3",Date.class);
    public static Field CREATED_BY = new Field(CacheEvent.class,"createdBy","2",String.class );
    public static Field ID = new Field(CacheEvent.class,"id","1",String.class );
    public static Field STATUS = new Field(CacheEvent.class,"status","7",String.class);
    public static Field UPDATED_AT = new Field(CacheEvent.class,"updatedAt","6",Date.class);
    public static Field UPDATED_BY = new Field(CacheEvent.class,"updatedBy","5",String.class);
    public static Field SCHEMA = new Field(CacheEvent.class,"schema","700006000",String.class);
    public static Field OPERATION = new Field(CacheEvent.class,"operation","700006001",String.class);
    public static Field RECORD_ID = new Field(CacheEvent.class,"recordId","700006002",String.class );
    
    /**
     * These are the strings compared by the predicates below. REGISTRATION matches none of
     * isCreate, isDelete or isUpdate, so such an event reports false from all three.
     */
    public static class Operation {
        public static final String CREATE = "CREATE";
        public static final String DELETE = "DELETE";
        public static final String REGISTRATION = "Registration";
        public static final String SET = "SET";
        public static final String SET_ALL = "SET ALL";
    }
    
    public CacheEvent() {
        super();
    }
    
    public CacheEvent(String schema, String operation, String recordId) {
        super();
        setSchema(schema);
        setOperation(operation);
        setRecordId(recordId);
    }
    
    public String getId() {
        return getModelAttribute(ID);
    }
    public void setId(String id) {
        setModelAttribute(ID,id);
    }

    public String getSchema() {
        return getModelAttribute(SCHEMA);
    }
    public void setSchema(String schema) {
        setModelAttribute(SCHEMA,schema);
    }
    
    public String getOperation() {
        return getModelAttribute(OPERATION);
    }
    public void setOperation(String operation) {
        setModelAttribute(OPERATION,operation);
    }
    
    public String getRecordId() {
        return getModelAttribute(RECORD_ID);
    }
    public void setRecordId(String recordId) {
        setModelAttribute(RECORD_ID, recordId);
    }
    
    public String getStatus() {
        return getModelAttribute(STATUS);
    }
    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
    
    /**
     * StringUtils.equals is null-safe, so an event with no operation set returns false here rather
     * than throwing. isDelete and isUpdate behave the same way.
     */
    public boolean isCreate() {
        return StringUtils.equals(getOperation(), Operation.CREATE);
    }
    
    public boolean isDelete() {
        return StringUtils.equals(getOperation(), Operation.DELETE);
    }
    
    /**
     * Both SET and SET_ALL count as updates. For example, an operation of "SET ALL" returns true,
     * while "set" does not, because the comparison is case-sensitive.
     */
    public boolean isUpdate() {
        return (StringUtils.equals(getOperation(), Operation.SET) || StringUtils.equals(getOperation(), Operation.SET_ALL));
    }
}

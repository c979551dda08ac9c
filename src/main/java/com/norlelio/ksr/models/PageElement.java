package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * No cache indexes are declared for this model, unlike Catalog or DatasetMapping.
 */
@Model(
    structure = "KS_SRV_ContentsElementHTML"
)
public class PageElement extends ArsModel {
    /**
     * Field definitions for the PageElement class. These definitions are used by
     * the AR API to perform field updates and queries.
     */
    
    public static Field CREATED_AT = new Field(PageElement.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(PageElement.class, "createdBy", "2", String.class);
    public static Field ID = new Field(PageElement.class, "id", "1", String.class);
    public static Field STATUS = new Field(PageElement.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(PageElement.class, "updatedAt",
        "6", Date.class);
    public static Field UPDATED_BY = new Field(PageElement.class, "updatedBy",
        "5", String.class);

    public static Field INSTANCE_ID = new Field(PageElement.class, "instanceId", "179", String.class);
    /**
     * These field ids must match the KS_SRV_ContentsElementHTML form.
     */
    public static Field NAME = new Field(PageElement.class, "name", "1002", String.class);
    /**
     * PageEvent uses the same field ids for pageId and templateId.
     */
    public static Field PAGE_ID = new Field(PageElement.class, "pageId", "700002303", String.class);
    public static Field TEMPLATE_ID = new Field(PageElement.class, "templateId", "700000800", String.class);

    
    
    /**
     * Static class for the possible values on the Status field.
     */
    public static class Status {
        /**
         * This form's statuses are New and Delete. It has no Active or Inactive values, unlike
         * Catalog.
         */
        public static final String DELETE = "Delete";
        public static final String NEW = "New";
        
    }
    
    /**
     * Returns the ID.
     * 
     * @return the ID
     */
    public String getId() {
        return (String) getModelAttribute(PageElement.ID);
    }
    
    /**
     * Sets the ID.
     * 
     * @param id the ID to set
     */
    public void setId(String id) {
        setModelAttribute(PageElement.ID, id);
    }
    
        /**
     * Returns the instance ID
     * 
     * @return the instance ID
     */
    public String getInstanceId() {
        return (String) getModelAttribute(PageElement.INSTANCE_ID);
    }
    
    /**
     * Sets the instance ID
     * 
     * @param instanceId the instance ID to set
     */
    public void setInstanceId(String instanceId) {
        setModelAttribute(PageElement.INSTANCE_ID, instanceId);
    }
    
    /**
     * Returns the name.
     * 
     * @return the name
     */
    public String getName() {
        return (String) getModelAttribute(PageElement.NAME);
    }
    
    /**
     * Sets the name.
     * 
     * @param name the name to set
     */
    public void setName(String name) {
        setModelAttribute(PageElement.NAME, name);
    }
    
    /**
     * Returns the pageId.
     * 
     * @return the pageId
     */
    public String getPageId() {
        return (String) getModelAttribute(PageElement.PAGE_ID);
    }
    
    /**
     * Sets the pageId.
     * 
     * @param pageId the pageId to set
     */
    public void setPageId(String pageId) {
        setModelAttribute(PageElement.PAGE_ID, pageId);
    }
    
    /**
     * Returns the status.
     * 
     * @return the status
     */
    public String getStatus() {
        return (String) getModelAttribute(PageElement.STATUS);
    }
    
    /**
     * Sets the status.
     * 
     * @param status the status to set
     */
    public void setStatus(String status) {
        setModelAttribute(PageElement.STATUS, status);
    }

    /**
     * Returns the templateId.
     * 
     * @return the templateId
     */
    public String getTemplateId() {
        return (String) getModelAttribute(PageElement.TEMPLATE_ID);
    }
    
    /**
     * Sets the templateId.
     * 
     * @param templateId the templateId to set
     */
    public void setTemplateId(String templateId) {
        setModelAttribute(PageElement.TEMPLATE_ID, templateId);
    }
}

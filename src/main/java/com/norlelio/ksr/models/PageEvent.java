package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * No cache indexes are declared for this model.
 */
@Model(
	structure = "KS_SRV_ContentEvents"
)
public class PageEvent extends ArsModel {
    /**
     * Field definitions for the PageEvent class. These definitions are used by
     * the AR API to perform field updates and queries.
     */
    
    public static Field CREATED_AT = new Field(PageEvent.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(PageEvent.class, "createdBy", "2", String.class);
    public static Field ID = new Field(PageEvent.class, "id", "1", String.class);
    public static Field STATUS = new Field(PageEvent.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(PageEvent.class, "updatedAt",
        "6", Date.class);
    public static Field UPDATED_BY = new Field(PageEvent.class, "updatedBy",
        "5", String.class);
	/**
	 * These field ids must match the KS_SRV_ContentEvents form.
	 */
	public static Field ACTION = new Field(PageEvent.class, "action", "700004642", String.class);
	public static Field BRIDGED_RESOURCE_ID = new Field(PageEvent.class, "bridgedResourceId", "710060809", String.class);
	public static Field ELEMENT_ID = new Field(PageEvent.class, "elementId", "700000230", String.class);
	public static Field INSTANCE_ID = new Field(PageEvent.class, "instanceId", "179", String.class);
	public static Field NAME = new Field(PageEvent.class, "name", "700004582", String.class);
	public static Field PAGE_ID = new Field(PageEvent.class, "pageId", "700002303", String.class);
    public static Field SIMPLE_DATA_REQUEST_ID = new Field(PageEvent.class, "simpleDataRequestId", "700004630", String.class);
	public static Field TEMPLATE_ID = new Field(PageEvent.class, "templateId", "700000800", String.class);
	/**
	 * useBridging is stored as text rather than as a boolean. usesBridgeDataRequest() compares it
	 * to "Yes".
	 */
	public static Field USE_BRIDGING = new Field(PageEvent.class, "useBridging", "760001307", String.class);

    /**
     * Static class for the possible values on the Action field.
     */
    public static class Action {
		/**
		 * These strings must match the stored Action values exactly, including "Set Fields -
		 * External".
		 */
		public static final String CUSTOM = "Custom";
		public static final String POPULATE_MENU = "Populate Menu";
		public static final String SET_FIELDS = "Set Fields - External";
	}
    
    /**
     * Static class for the possible values on the Status field.
     */
    public static class Status {
		public static final String DELETE = "Delete";
		public static final String NEW = "New";
	}
    
	/**
     * Returns the action
     * 
     * @return the action
     */
	public String getAction() {
		return (String) getModelAttribute(PageEvent. ACTION);
	}
	
    /**
     * Sets the action
     * 
     * @param action the action to set
     */
	public void setAction(String action) {
		setModelAttribute(PageEvent. ACTION, action);
	}

	/**
     * Returns the bridgedResourceId
     * 
     * @return the bridgedResourceId
     */
	public String getBridgedResourceId() {
		return (String) getModelAttribute(PageEvent. BRIDGED_RESOURCE_ID);
	}

	/**
     * Sets the bridgedResourceId
     * 
     * @param bridgedResourceId the bridgedResourceId to set
     */
	public void setBridgedResourceId(String bridgedResourceId) {
		setModelAttribute(PageEvent.BRIDGED_RESOURCE_ID, bridgedResourceId);
	}

	/**
     * Returns the elementId
     * 
     * @return the elementId
     */
	public String getElementId() {
		return (String) getModelAttribute(PageEvent. ELEMENT_ID);
	}

	/**
     * Sets the elementId
     * 
     * @param elementId the elementId to set
     */
	public void setElementId(String elementId) {
		setModelAttribute(PageEvent.ELEMENT_ID, elementId);
	}

	/**
     * Returns the ID.
     * 
     * @return the ID
     */
    public String getId() {
        return (String) getModelAttribute(PageEvent.ID);
    }
    
    /**
     * Sets the ID.
     * 
     * @param id the ID to set
     */
    public void setId(String id) {
        setModelAttribute(PageEvent.ID, id);
    }
    
    /**
     * Returns the instance ID
     * 
     * @return the instance ID
     */
    public String getInstanceId() {
        return (String) getModelAttribute(PageEvent.INSTANCE_ID);
    }
    
    /**
     * Sets the instance ID
     * 
     * @param instanceId the instance ID to set
     */
    public void setInstanceId(String instanceId) {
        setModelAttribute(PageEvent.INSTANCE_ID, instanceId);
    }
    
    /**
     * Returns the name.
     * 
     * @return the name
     */
    public String getName() {
        return (String) getModelAttribute(PageEvent.NAME);
    }
    
    /**
     * Sets the name.
     * 
     * @param name the name to set
     */
    public void setName(String name) {
        setModelAttribute(PageEvent.NAME, name);
    }
    
    /**
     * Returns the page Id.
     * 
     * @return the page Id
     */
    public String getPageId() {
        return (String) getModelAttribute(PageEvent.PAGE_ID);
    }
    
    /**
     * Sets the page Id.
     * 
     * @param pageId the page Id to set
     */
    public void setPageId(String pageId) {
        setModelAttribute(PageEvent.PAGE_ID, pageId);
	}

    /**
     * Returns the simpleDataRequestId.
     * 
     * @return the simpleDataRequestId
     */
    public String getSimpleDataRequestId() {
        return (String) getModelAttribute(PageEvent.SIMPLE_DATA_REQUEST_ID);
    }
    
    /**
     * Sets the simpleDataRequestId.
     * 
     * @param simpleDataRequestId the simpleDataRequestId to set
     */
    public void setSimpleDataRequestId(String simpleDataRequestId) {
        setModelAttribute(PageEvent.SIMPLE_DATA_REQUEST_ID, simpleDataRequestId);
	}

	/**
     * Returns the status.
     * 
     * @return the status
     */
	public String getStatus() {
		return (String) getModelAttribute(PageEvent.STATUS);
	}

	/**
     * Sets the status.
     * 
     * @param status the status to set
     */
	public void setStatus(String status) {
        setModelAttribute(PageEvent.STATUS, status);
    }
    
    /**
     * Returns the templateId.
     * 
     * @return the Template ID
     */
    public String getTemplateId() {
        return (String) getModelAttribute(PageEvent.TEMPLATE_ID);
    }
    
    /**
     * Sets the templateId.
     * 
     * @param templateId the templateId to set
     */
    public void setTemplateId(String templateId) {
        setModelAttribute(PageEvent.TEMPLATE_ID, templateId);
	}

    /**
     * Returns the useBridging.
     * 
     * @return the useBridging
     */
    public String getUseBridging() {
        return (String) getModelAttribute(PageEvent.USE_BRIDGING);
    }
    
    /**
     * Sets the useBridging.
     * 
     * @param useBridging the useBridging to set
     */
    public void setUseBridging(String useBridging) {
        setModelAttribute(PageEvent.USE_BRIDGING, useBridging);
    }

    /**
     * Returns true if bridging is set to "Yes" and a bridged resource is given.
     */
    public boolean usesBridgeDataRequest() {
        // Both conditions are required. The comparison with "Yes" is case-sensitive, so "yes" or
        // null counts as false. isNotEmpty treats null and "" as absent, but whitespace counts as
        // present.
        return "Yes".equals(getUseBridging()) && StringUtils.isNotEmpty(getBridgedResourceId());
    }

    /**
     * Returns true if a simple data request is given.
     */
    public boolean usesSimpleDataRequest() {
        // A null or empty id means no simple data request is used. This check is independent of
        // the bridging flag, so both methods can return true for the same event.
        return StringUtils.isNotEmpty(getSimpleDataRequestId());
	}
}

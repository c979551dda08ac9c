package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.Date;

/**
 * Both id and catalogId are unique indexes, so there is at most one service catalog row for each
 * catalog id.
 */
@Model(
    structure = "KS_RQT_ServiceCatalog_base",
    cacheIndexes = {
        @ModelCacheIndex(fieldNames={"id"}),
        @ModelCacheIndex(fieldNames={"catalogId"})
    }
)
public class ServiceCatalog extends ArsModel {
    
    /**
     * Field definitions for the ServiceCatalog class. These definitions are used by
     * the AR API to perform field updates and queries.
     */
    
    public static Field CREATED_AT = new Field(ServiceCatalog.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(ServiceCatalog.class, "createdBy", "2", String.class);
    public static Field ID = new Field(ServiceCatalog.class, "id", "1", String.class);
    public static Field STATUS = new Field(ServiceCatalog.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(ServiceCatalog.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(ServiceCatalog.class, "updatedBy", "5", String.class);
    public static Field CATALOG_ID = new Field(ServiceCatalog.class, "catalogId", "700001923", String.class);
    public static Field LOGOUT_ACTION = new Field(ServiceCatalog.class, "logoutAction", "700073100", String.class); 
    // The property name here is "logoutDefinition", while the accessors are named
    // logoutDestination. Any code or index that refers to the property by name must use
    // "logoutDefinition".
    public static Field LOGOUT_DESTINATION = new Field(ServiceCatalog.class, "logoutDefinition", "700073102", String.class);

    // This reference is not a form field. It stays null until setCatalog is called, and
    // getCatalogName depends on it.
    private Catalog catalog;
    
    /**
     * Static class for the possible values on the Logout Action field of
     * the KS_RQT_ServiceCatalog_base form.
     */
    public static class LogoutAction {
        /**
         * These strings must match the Logout Action values stored on the form exactly.
         */
        public static final String GO_TO_TEMPLATE = "Go to Template";
        public static final String GO_TO_URL = "Go to URL";
    }
    
    /**
     * Static class for the possible values on the Status field of the
     * KS_RQT_ServiceCatalog_base form.
     */
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    

    /**
     * Returns the catalogId
     * 
     * @return the catalogId
     */
    public String getCatalogId() {
        return (String) getModelAttribute(ServiceCatalog.CATALOG_ID);
    }

    /**
     * Sets the catalogId
     * 
     * @param definitionId the catalogId to set
     */
    public void setCatalogId(String definitionId) {
        // The parameter is stored as the catalogId field, whatever its name suggests.
        setModelAttribute(ServiceCatalog. CATALOG_ID, definitionId);
    }

    /**
     * Returns the ID
     * 
     * @return the ID
     */
    public String getId() {
        return (String) getModelAttribute(ServiceCatalog.ID);
    }

    /**
     * Sets the ID
     * 
     * @param id the ID to set
     */
    public void setId(String id) {
        setModelAttribute(ServiceCatalog.ID, id);
    }

    /**
     * Returns the logoutAction
     *
     * @return the logoutAction
     */
    public String getLogoutAction() {
        return (String) getModelAttribute(ServiceCatalog.LOGOUT_ACTION);
    }

    /**
     * Sets the logoutAction
     *
     * @param logoutAction the logoutAction to set
     */
    public void setLogoutAction(String logoutAction) {
        setModelAttribute(ServiceCatalog.LOGOUT_ACTION, logoutAction);
    }

    /**
     * Returns the logoutDestination
     *
     * @return the logoutDestination
     */
    public String getLogoutDestination() {
        return (String) getModelAttribute(ServiceCatalog.LOGOUT_DESTINATION);
    }

    /**
     * Sets the logoutDestination
     *
     * @param logoutDestination the logoutDestination to set
     */
    public void setLogoutDestination(String logoutDestination) {
        setModelAttribute(ServiceCatalog.LOGOUT_DESTINATION, logoutDestination);
    }

    /**
     * Gets the catalog
     * 
     * @return the catalog
     */
    public Catalog getCatalog() {
        return catalog;
    }

    /**
     * Sets the catalog
     *
     * @param catalog the catalog to set
     */
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }
    
    /**
     * Returns the value of the model's catalog name field, failing if the
     * catalog has not been loaded.
     * 
     * @return the name field.
     * @throws IllegalStateException if the underlying catalog was not loaded.
     */
    public String getCatalogName() {
        // Throwing here separates a catalog that was never loaded from a loaded catalog whose name
        // is null. In the second case, null is returned.
        if (catalog == null) {
            throw new IllegalStateException("The catalog has not been loaded");
        }
        return catalog.getName();
    }
}

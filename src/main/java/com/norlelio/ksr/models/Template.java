/*
 * Maps one record of the KS_SRV_SurveyTemplate structure onto typed accessors, and also keeps a
 * per-template collection of Attribute objects grouped by name. Scalar properties work like the
 * other models here: each getter and setter forwards a public static Field constant to ArsModel's
 * attribute store. The attribute collection lives only in attributesMap, and setAttributes or
 * addAttribute must run before getAttribute, getAttributes(name) or getAttributeValue(s), which
 * throw IllegalStateException while it is null. The is- methods turn specific text values into
 * booleans, and getSourceGroup joins catalog and template names into one label.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Only the catalogId and catalogName indexes set unique=false; the composite index lists two
 * property names, catalogName and name, which line up with the Field property names below.
 */
@Model(structure="KS_SRV_SurveyTemplate", cacheIndexes={
    @ModelCacheIndex(fieldNames={"id"}),
    @ModelCacheIndex(fieldNames={"instanceId"}),
    @ModelCacheIndex(fieldNames={"catalogName", "name"}),
    @ModelCacheIndex(fieldNames={"displayName"}),
    @ModelCacheIndex(fieldNames={"catalogId"}, unique=false),
    @ModelCacheIndex(fieldNames={"catalogName"}, unique=false)
})
public class Template extends ArsModel {
    // Text constants for the application attribute; setApplication does not check values against
    // them.
    public static class Application {
        public static final String KINETIC_REQUEST = "Kinetic Request";
        public static final String KINETIC_SURVEY = "Kinetic Survey";
    }

    // Status text values; Template adds Closed and New beyond the values SimpleDataDefinition
    // lists.
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String CLOSED = "Closed";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
        public static final String NEW = "New";
    }

    // Text constants for the taskEngine attribute; as with the others, setTaskEngine stores any
    // string.
    public static class TaskEngine {
        public static final String KINETIC_TASK_2_OR_3 = "Kinetic Task 2/3";
        public static final String KINETIC_TASK_4_PLUS = "Kinetic Task 4+";
    }

    // The first six keys, plus INSTANCE_ID, CATALOG_ID and CATALOG_NAME, are the same strings
    // SimpleDataDefinition uses for those properties.
    public static Field CREATED_AT = new Field(Template.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(Template.class, "createdBy", "2", String.class);
    public static Field ID = new Field(Template.class, "id", "1", String.class);
    public static Field STATUS = new Field(Template.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(Template.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(Template.class, "updatedBy", "5", String.class);
    // Flags such as ANONYMOUS_ALLOWED, AUTHENTICATION_REQUIRED and LOCKABLE hold display text, not
    // booleans; the is- methods at the end of the class interpret them.
    public static Field ANONYMOUS_ALLOWED = new Field(Template.class, "anonymousAllowed", "700002486", String.class);
    public static Field APPLICATION = new Field(Template.class, "application", "700036000", String.class);
    public static Field AUTHENTICATION_REQUIRED = new Field(Template.class, "authenticationRequired", "700003001", String.class);
    public static Field AUTHENTICATION_TYPE = new Field(Template.class, "authenticationType", "700003000", String.class);
    public static Field AUTHENTICATION_URL = new Field(Template.class, "authenticationUrl", "700003002", String.class);
    public static Field CATALOG_ID = new Field(Template.class, "catalogId", "700001923", String.class);
    public static Field CATALOG_NAME = new Field(Template.class, "catalogName", "600000500", String.class);
    public static Field CUSTOM_HEADER_CONTENT = new Field(Template.class, "customHeaderContent", "70000100", String.class);
    public static Field DATASET = new Field(Template.class, "dataset", "700000829", String.class);
    public static Field DISPLAY_JSP = new Field(Template.class, "displayJsp", "700002301", String.class);
    public static Field DISPLAY_NAME = new Field(Template.class, "displayName", "700002298", String.class);
    public static Field INSTANCE_ID = new Field(Template.class, "instanceId", "179", String.class);
    public static Field LOCALE = new Field(Template.class, "locale", "160", String.class);
    public static Field LOCK_EXPIRATION = new Field(Template.class, "lockExpiration", "700002456", String.class);
    public static Field LOCKABLE = new Field(Template.class, "lockable", "700002455", String.class);
    public static Field LOCKABLE_BY = new Field(Template.class, "lockableBy", "700002458", String.class);
    public static Field MANAGEMENT_GROUP = new Field(Template.class, "managementGroup", "702031800", String.class);
    public static Field NAME = new Field(Template.class, "name", "700001000", String.class);
    public static Field RUN_COMPLETE_TREES = new Field(Template.class, "runCompleteTrees", "700073503", String.class);
    public static Field RUN_CREATE_TREES = new Field(Template.class, "runCreateTrees", "700073502", String.class);
    public static Field SUBMISSION_GROUP = new Field(Template.class, "submissionGroup", "702031801", String.class);
    public static Field TASK_ENGINE = new Field(Template.class, "taskEngine", "700073501", String.class);
    public static Field UNLOCKABLE_BY = new Field(Template.class, "unlockableBy", "700002457", String.class);
    public static Field VISIBLE_TO_GROUP = new Field(Template.class, "visibleToGroup", "112", String.class);

    // Accessor pairs forward to the inherited attribute store by Field constant, as in the other
    // models.
    public String getAnonymousAllowed() {
        return getModelAttribute(ANONYMOUS_ALLOWED);
    }
    public void setAnonymousAllowed(String anonymousAllowed) {
        setModelAttribute(ANONYMOUS_ALLOWED, anonymousAllowed);
    }
    public String getApplication() {
        return getModelAttribute(APPLICATION);
    }
    public void setApplication(String application) {
        setModelAttribute(APPLICATION, application);
    }
    public String getAuthenticationRequired() {
        return getModelAttribute(AUTHENTICATION_REQUIRED);
    }
    public void setAuthenticationRequired(String authenticationRequired) {
        setModelAttribute(AUTHENTICATION_REQUIRED, authenticationRequired);
    }
    public String getAuthenticationType() {
        return getModelAttribute(AUTHENTICATION_TYPE);
    }
    public void setAuthenticationType(String authenticationType) {
        setModelAttribute(AUTHENTICATION_TYPE, authenticationType);
    }
    public String getAuthenticationUrl() {
        return getModelAttribute(AUTHENTICATION_URL);
    }
    public void setAuthenticationUrl(String authenticationUrl) {
        setModelAttribute(AUTHENTICATION_URL, authenticationUrl);
    }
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
    public String getCustomHeaderContent() {
        return getModelAttribute(CUSTOM_HEADER_CONTENT);
    }
    public void setCustomHeaderContent(String customHeaderContent) {
        setModelAttribute(CUSTOM_HEADER_CONTENT, customHeaderContent);
    }
    public String getDataset() {
        return getModelAttribute(DATASET);
    }
    public void setDataset(String dataset) {
        setModelAttribute(DATASET, dataset);
    }
    public String getDisplayJsp() {
        return getModelAttribute(DISPLAY_JSP);
    }
    public void setDisplayJsp(String displayJsp) {
        setModelAttribute(DISPLAY_JSP, displayJsp);
    }
    public String getDisplayName() {
        return getModelAttribute(DISPLAY_NAME);
    }
    public void setDisplayName(String displayName) {
        setModelAttribute(DISPLAY_NAME, displayName);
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
    public String getLocale() {
        return getModelAttribute(LOCALE);
    }
    public void setLocale(String locale) {
        setModelAttribute(LOCALE, locale);
    }
    public String getLockable() {
        return getModelAttribute(LOCKABLE);
    }
    public void setLockable(String lockable) {
        setModelAttribute(LOCKABLE, lockable);
    }
    public String getLockableBy() {
        return getModelAttribute(LOCKABLE_BY);
    }
    public void setLockableBy(String lockableBy) {
        setModelAttribute(LOCKABLE_BY, lockableBy);
    }
    public String getLockExpiration() {
        return getModelAttribute(LOCK_EXPIRATION);
    }
    public void setLockExpiration(String lockExpiration) {
        setModelAttribute(LOCK_EXPIRATION, lockExpiration);
    }
    public String getManagementGroup() {
        return getModelAttribute(MANAGEMENT_GROUP);
    }
    public void setManagementGroup(String managementGroup) {
        setModelAttribute(MANAGEMENT_GROUP, managementGroup);
    }
    public String getName() {
        return getModelAttribute(NAME);
    }
    public void setName(String name) {
        setModelAttribute(NAME, name);
    }
    public String getRunCompleteTrees() {
        return getModelAttribute(RUN_COMPLETE_TREES);
    }
    public void setRunCompleteTrees(String runCompleteTrees) {
        setModelAttribute(RUN_COMPLETE_TREES, runCompleteTrees);
    }
    public String getRunCreateTrees() {
        return getModelAttribute(RUN_CREATE_TREES);
    }
    public void setRunCreateTrees(String runCreateTrees) {
        setModelAttribute(RUN_CREATE_TREES, runCreateTrees);
    }
    public String getStatus() {
        return getModelAttribute(STATUS);
    }
    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
    public String getSubmissionGroup() {
        return getModelAttribute(SUBMISSION_GROUP);
    }
    public void setSubmissionGroup(String submissionGroup) {
        setModelAttribute(SUBMISSION_GROUP, submissionGroup);
    }
    public String getTaskEngine() {
        return getModelAttribute(TASK_ENGINE);
    }
    public void setTaskEngine(String taskEngine) {
        setModelAttribute(TASK_ENGINE, taskEngine);
    }
    public String getUnlockableBy() {
        return getModelAttribute(UNLOCKABLE_BY);
    }
    public void setUnlockableBy(String unlockableBy) {
        setModelAttribute(UNLOCKABLE_BY, unlockableBy);
    }
    public String getVisibleToGroup() {
        return getModelAttribute(VISIBLE_TO_GROUP);
    }
    public void setVisibleToGroup(String visibleToGroup) {
        setModelAttribute(VISIBLE_TO_GROUP, visibleToGroup);
    }
    
    // Attributes grouped by name; null until they have been loaded
    private Map<String,List<Attribute>> attributesMap;

    /**
     * This method is used to add a attribute to the attributes list for this Template.
     */
    public void addAttribute(Attribute attribute) {
        // Lazily creating the map means a first addAttribute on an unloaded Template also marks it
        // as loaded for hasLoadedAttributes and the attribute getters.
        if (attributesMap == null) {
            attributesMap = new TreeMap<String,List<Attribute>>();
        }
        // Each distinct name gets its own list on first sight and a repeated name just appends, so
        // two attributes named "Color" valued "red" then "blue" share one key; a null name makes
        // the TreeMap throw NullPointerException.
        if (!attributesMap.containsKey(attribute.getName())) {
            attributesMap.put(attribute.getName(), new ArrayList<Attribute>());
        }
        // Appending keeps insertion order within a name, which getAttribute relies on when it
        // returns the first entry.
        attributesMap.get(attribute.getName()).add(attribute);
    }

    /**
     * This method will retrieve the attribute with the given name or null if that attribute is
     * not a part of this Template
     */
    public Attribute getAttribute(String name) {
        Attribute result;
        // Unloaded differs from loaded-but-empty: a null map throws, while an empty map returns
        // null below.
        if (attributesMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        }
        
        // A missing key and an empty list both yield null; within this class a list is only empty
        // if a caller emptied one handed out by getAttributes(name) or getAttributesMap.
        if (attributesMap.get(name) == null || attributesMap.get(name).isEmpty()) {
            result = null;
        } else {
            // With several attributes of one name the earliest added wins: for "red" then "blue"
            // this returns the "red" one.
            result = attributesMap.get(name).get(0);
        }
        
        return result;
    }
    /**
     * This method returns all attributes with the given name.
     */
    public List<Attribute> getAttributes(String name) {
        // Same not-loaded check as getAttribute.
        if (attributesMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        }
        // A known name returns the stored list itself, so changes to it change this Template; an
        // unknown name returns the shared immutable empty list, which rejects add.
        return attributesMap.containsKey(name) ? attributesMap.get(name) : Collections.EMPTY_LIST;
    }
    /**
     * This method returns all attributes of this Template, or null if they have not been loaded.
     */
    public List<Attribute> getAttributes() {
        // Null, not an empty list, signals that attributes were never loaded, unlike the by-name
        // variant, which throws.
        List<Attribute> result = null;
        if (attributesMap != null) {
            result = new ArrayList<Attribute>();
            // Flattens groups in TreeMap key order, then insertion order within each name; names
            // are compared case-sensitively, so "B" attributes come before "a" ones.
            for (List<Attribute> attributes : attributesMap.values()) {
                result.addAll(attributes);
            }
        }
        return result;
    }
    /**
     * This method returns the attributes of this Template grouped by name.
     */
    public Map<String, List<Attribute>> getAttributesMap() {
        // Returns the live map or null; edits made through it bypass addAttribute.
        return attributesMap;
    }
    
    /**
     * This method should be used to determine if the attributes of this Template have been loaded.
     */
    public boolean hasLoadedAttributes() {
        // True after setAttributes with any non-null collection, even an empty one, or after any
        // addAttribute.
        return attributesMap != null;
    }
    
    /**
     * This method sets up the mapping of attributes for this Template.
     */
    public void setAttributes(Collection<Attribute> attributes) {
        // Passing null returns the Template to the unloaded state, so later getAttribute calls
        // throw again.
        if (attributes == null) {
            attributesMap = null;
        } else {
            // A fresh map replaces any earlier one, discarding attributes added before this call;
            // an empty collection leaves an empty but loaded map.
            attributesMap = new TreeMap<String,List<Attribute>>();
            for (Attribute attribute : attributes) {
                // Routing through addAttribute keeps grouping and ordering identical to
                // incremental adds.
                addAttribute(attribute);
            }
        }
    }
    
    /**
     * This is a helper method which just returns the value of the attribute.  If no attribute
     * exists with the given name then null is returned.
     * @return String
     */
    public String getAttributeValue(String name) {
        String value = null;
        // getAttribute throws IllegalStateException when attributes are not loaded, so this helper
        // does too instead of returning null.
        Attribute attribute = getAttribute(name);
        if (attribute != null) {
            // Takes the first-added attribute's value; for "red" then "blue" under one name the
            // result is "red".
            value = attribute.getValue();
        }
        return value;
    }

    /**
     * This is a helper method the returns a list of
     * values for all attributes with the given name
     * @return List
     */
    public List<String> getAttributeValues(String name) {
        // Builds a new list, so unlike getAttributes(name) the result is separate from this
        // Template; an unknown name gives an empty list and unloaded attributes throw.
        List<String> values = new ArrayList<String>();
        for (Attribute attribute : getAttributes(name)) {
            // Values keep insertion order, giving ["red", "blue"] in the example above.
            values.add(attribute.getValue());
        }
        return values;
    }

    // Joins with " > ": catalog "Main" and name "Intake" give "Main > Intake"; a null part appears
    // as the text null, as Java string concatenation does.
    public String getSourceGroup() {
        return getCatalogName() + " > " + getName();
    }

    // True only for the exact, case-sensitive text "Allow Anonymous Surveys"; null or anything
    // else gives false.
    public boolean isAnonymousAllowed() {
        return "Allow Anonymous Surveys".equals(getAnonymousAllowed());
    }

    // Same exact-match rule, against "Require Authentication".
    public boolean isAuthenticationRequired() {
        return "Require Authentication".equals(getAuthenticationRequired());
    }

    // Case-insensitive: "Manual" and "MANUAL" both count, and null gives false because
    // equalsIgnoreCase returns false for a null argument without throwing.
    public boolean isManualLockable() {
        return "manual".equalsIgnoreCase(getLockable());
    }

    // Case-insensitive match on "automatic", mirroring isManualLockable.
    public boolean isAutoLockable() {
        return "automatic".equalsIgnoreCase(getLockable());
    }

    // True when lockable holds either text; any other value, including null or empty, means not
    // lockable.
    public boolean isLockable() {
        return isAutoLockable() || isManualLockable();
    }
}

/*
 * Describes a record of the KS_RQT_BridgedResource structure, which links a form and a source to a
 * model name and qualification, together with label and value attribute names. Scalar properties
 * live in the inherited attribute store. The parameters held in memory live in a separate TreeMap
 * that stays null until parameters are added or set. addParameter stamps each parameter with this
 * resource's instance id. Only toJsonObject reads that map back out, and only when it has been
 * loaded.
 */
package com.norlelio.ksr.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.Model;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.ksr.adapter.ArsModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Id, instanceId and the triple of formId, source and sourceId keep the default uniqueness flag.
 * The formId index and the formId/modelName/qualificationName index set unique=false, so each can
 * return many resources for one form.
 */
@Model(
    structure="KS_RQT_BridgedResource",
    cacheIndexes={
        @ModelCacheIndex(fieldNames={"id"}),
        @ModelCacheIndex(fieldNames={"instanceId"}),
        @ModelCacheIndex(fieldNames={"formId", "source", "sourceId"}),
        @ModelCacheIndex(fieldNames={"formId"}, unique=false),
        @ModelCacheIndex(fieldNames={"formId", "modelName", "qualificationName"}, unique=false)
    }
)
public class BridgedResource extends ArsModel {
    
    public static Field CREATED_AT = new Field(BridgedResource.class,"createdAt","3",Date.class);
    public static Field CREATED_BY = new Field(BridgedResource.class,"createdBy","2",String.class);
    public static Field ID = new Field(BridgedResource.class,"id","1",String.class);
    public static Field STATUS = new Field(BridgedResource.class,"status","7",String.class);
    public static Field UPDATED_AT = new Field(BridgedResource.class,"updatedAt","6",Date.class);
    public static Field UPDATED_BY = new Field(BridgedResource.class,"updatedBy","5",String.class);
    public static Field FORM_ID = new Field(BridgedResource.class,"formId","760000804",String.class);
    public static Field INSTANCE_ID = new Field(BridgedResource.class,"instanceId","179",String.class);
    public static Field LABEL_ATTRIBUTE = new Field(BridgedResource.class,"labelAttribute","760000803",String.class);
    public static Field MODEL_NAME = new Field(BridgedResource.class,"modelName","760000200",String.class);
    public static Field QUALIFICATION_NAME = new Field(BridgedResource.class,"qualificationName","760000400",String.class);
    public static Field QUALIFICATION_TYPE = new Field(BridgedResource.class,"qualificationType","760000402",String.class);
    public static Field SOURCE = new Field(BridgedResource.class,"source","760000800",String.class);
    public static Field SOURCE_ID = new Field(BridgedResource.class,"sourceId","760000801",String.class);
    public static Field VALUE_ATTRIBUTE = new Field(BridgedResource.class,"valueAttribute","760000802",String.class);
    
    // These are the labels a resource's source property can carry. setSource takes any string and
    // does not check it against this list.
    public static class Source {
        public static final String POPULATE_MENU = "Populate Menu";
        public static final String DYNAMIC_DEFAULT = "Dynamic Default";
        public static final String DYNAMIC_LIST = "Dynamic List";
        public static final String SET_FIELDS_EXTERNAL = "Set Fields - External";
        public static final String CUSTOM = "Custom";
    }
    
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }
    
    // Keyed by parameter name in TreeMap order. Null means the parameters were never loaded, which
    // differs from an empty map, meaning loaded with none. getParameter and removeParameter throw
    // on null, while getParameters and getParametersMap return null.
    private Map<String,BridgedResourceParameter> parametersMap;
    
    public BridgedResource() {
        super();
    }
    
    // Status, instance id, label and value attributes stay unset here.
    public BridgedResource(String formId, String source, String sourceId, String modelName, String qualificationName) {
        super();
        setFormId(formId);
        setSource(source);
        setSourceId(sourceId);
        setModelName(modelName);
        setQualificationName(qualificationName);
    }
    
    public String getFormId() {
        return getModelAttribute(FORM_ID);
    }
    public void setFormId(String formId) {
        setModelAttribute(FORM_ID,formId);
    }
    
    public String getId() {
        return getModelAttribute(ID);
    }
    public void setId(String requestId) {
        setModelAttribute(ID,requestId);
    }
    
    public String getInstanceId() {
        return getModelAttribute(INSTANCE_ID);
    }
    public void setInstanceId(String instanceId) {
        setModelAttribute(INSTANCE_ID,instanceId);
    }
    
    public String getLabelAttribute() {
        return getModelAttribute(LABEL_ATTRIBUTE);
    }
    public void setLabelAttribute(String labelAttributeName) {
        setModelAttribute(LABEL_ATTRIBUTE,labelAttributeName);
    }
    
    public String getModelName() {
        return getModelAttribute(MODEL_NAME);
    }
    public void setModelName(String modelName) {
        setModelAttribute(MODEL_NAME,modelName);
    }
    
    public String getQualificationName() {
        return getModelAttribute(QUALIFICATION_NAME);
    }
    public void setQualificationName(String qualificationName) {
        setModelAttribute(QUALIFICATION_NAME,qualificationName);
    }
    
    public String getQualificationType() {
        return getModelAttribute(QUALIFICATION_TYPE);
    }
    public void setQualificationType(String qualificationType) {
        setModelAttribute(QUALIFICATION_TYPE,qualificationType);
    }
    
    public String getSource() {
        return getModelAttribute(SOURCE);
    }
    public void setSource(String source) {
        setModelAttribute(SOURCE,source);
    }
    
    public String getSourceId() {
        return getModelAttribute(SOURCE_ID);
    }
    public void setSourceId(String sourceId) {
        setModelAttribute(SOURCE_ID,sourceId);
    }
    
    public String getStatus() {
        return getModelAttribute(STATUS);
    }
    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
    
    public String getValueAttribute() {
        return getModelAttribute(VALUE_ATTRIBUTE);
    }
    public void setValueAttribute(String valueAttributeName) {
        setModelAttribute(VALUE_ATTRIBUTE,valueAttributeName);
    }
    
    // Creates the map on first use and overwrites the parameter's bridgedResourceInstanceId with
    // this resource's current instance id. The instance id should therefore be set before adding,
    // or the parameter gets null. A parameter whose name is already present replaces the earlier
    // one. A null parameter name makes TreeMap.put throw NullPointerException.
    public void addParameter(BridgedResourceParameter parameter) {
        if (parametersMap == null) parametersMap = new TreeMap<>();
        parameter.setBridgedResourceInstanceId(getInstanceId());
        parametersMap.put(parameter.getParameterName(), parameter);
    }
    
    // Throws IllegalStateException when the map was never loaded. A loaded map without that name
    // returns null.
    public BridgedResourceParameter getParameter(String name) {
        if (parametersMap == null) throw new IllegalStateException("The associated records have not been loaded.");
        return parametersMap.get(name);
    }
    
    // Returns a fresh list in parameter-name order, so adding to or removing from it does not
    // change this resource. It returns null, not an empty list, when nothing was loaded.
    public List<BridgedResourceParameter> getParameters() {
        List<BridgedResourceParameter> result = null;
        if (parametersMap != null) result = new ArrayList(parametersMap.values());
        return result;
    }
      
    // Hands out the live map, so changes made through it bypass addParameter and skip the
    // instance-id stamping.
    public Map<String,BridgedResourceParameter> getParametersMap() {
        return parametersMap;
    }
    
    public boolean hasLoadedParameters() {
        return parametersMap != null;
    }
    
    // Returns the removed parameter, or null if no parameter had that name.
    public BridgedResourceParameter removeParameter(String name) {
        if (parametersMap == null) throw new IllegalStateException("The associated records have not been loaded.");
        return parametersMap.remove(name);
    }
    
    // A null collection returns the resource to the not-loaded state. Otherwise the old map is
    // replaced, not merged. An empty collection yields an empty, loaded map. Each element passes
    // through addParameter, so every one is re-stamped with the instance id, and a repeated name
    // keeps the last.
    public void setParameters(Collection<BridgedResourceParameter> parameters) {
        if (parameters == null) {
            parametersMap = null;
        } else {
            parametersMap = new TreeMap();
            for (BridgedResourceParameter parameter : parameters) {
                addParameter(parameter);
            }
        }
    }
    
    // Adds a "parameters" entry after the inherited attributes only when the map is loaded. Values
    // appear in parameter-name order, and an unloaded resource emits no key at all.
    @Override
    public LinkedHashMap<String,Object> toJsonObject() {
        LinkedHashMap<String,Object> result = super.toJsonObject();
        if (parametersMap != null) result.put("parameters", toJsonObject(parametersMap.values()));
        return result;
    }
}

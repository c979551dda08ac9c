/*
 * Describes a named qualification of a bridge model, declared for the KS_BRG_Qualification
 * structure. It carries a result type and a lazily loaded map of parameters keyed by parameter
 * name. Each parameter holds copies of its qualification's modelName and name: addParameter stamps
 * both, and setModelName and setName push new values to every loaded parameter. Because
 * BridgeModel.setName calls setModelName here, renaming a model reaches these parameters too.
 * returnsMultiple and returnsSingle compare the stored result type with the ResultType strings.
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

@Model(
    structure="KS_BRG_Qualification",
    cacheIndexes={
        @ModelCacheIndex(fieldNames="id"),
        @ModelCacheIndex(fieldNames={"modelName","name"}),
        @ModelCacheIndex(fieldNames="modelName", unique=false)
    }
)
public class BridgeModelQualification extends ArsModel {
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }

    // Result type strings matched by returnsMultiple and returnsSingle; any other stored value
    // makes both return false.
    public static class ResultType {
        public static String MULTIPLE = "Multiple";
        public static String SINGLE = "Single";
    }

    public static Field CREATED_AT = new Field(BridgeModelQualification.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(BridgeModelQualification.class, "createdBy", "2", String.class);
    public static Field ID = new Field(BridgeModelQualification.class, "id", "1", String.class);
    public static Field STATUS = new Field(BridgeModelQualification.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(BridgeModelQualification.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(BridgeModelQualification.class, "updatedBy", "5", String.class);
    // MODEL_NAME shares its identifier string with BridgeModel.NAME; RESULT_TYPE is the value
    // compared against ResultType.
    public static Field MODEL_NAME = new Field(BridgeModelQualification.class, "modelName", "760000200", String.class);
    public static Field NAME = new Field(BridgeModelQualification.class, "name", "760000400", String.class);
    public static Field RESULT_TYPE = new Field(BridgeModelQualification.class, "resultType", "760000402", String.class);

    // Null until parameters are added or set. It is keyed by parameter name, and a later parameter
    // with the same name replaces an earlier one.
    private Map<String,BridgeModelQualificationParameter> parametersMap;

    public BridgeModelQualification() { }

    // Model name and name are set while no parameter map exists, so nothing cascades. Status
    // starts Active, and resultType is stored as given.
    public BridgeModelQualification(String modelName, String name, String resultType) {
        setModelName(modelName);
        setName(name);
        setResultType(resultType);
        setStatus(Status.ACTIVE);
    }
    
    public String getId() {
        return getModelAttribute(ID);
    }

    public void setId(String id) {
        setModelAttribute(ID, id);
    }

    public String getModelName() {
        return getModelAttribute(MODEL_NAME);
    }

    public void setModelName(String modelName) {
        setModelAttribute(MODEL_NAME, modelName);
        // Keeps each loaded parameter's modelName equal to this one, which is how a BridgeModel
        // rename reaches the parameters.
        if (parametersMap != null) {
            for (BridgeModelQualificationParameter parameter : parametersMap.values()) {
                parameter.setModelName(modelName);
            }
        }
    }

    public String getName() {
        return getModelAttribute(NAME);
    }

    public void setName(String name) {
        setModelAttribute(NAME, name);
        // Parameters are keyed by their own name, not this one, so renaming the qualification does
        // not rekey the map.
        if (parametersMap != null) {
            for (BridgeModelQualificationParameter parameter : parametersMap.values()) {
                parameter.setQualificationName(name);
            }
        }
    }

    public String getResultType() {
        return getModelAttribute(RESULT_TYPE);
    }

    public void setResultType(String resultType) {
        setModelAttribute(RESULT_TYPE, resultType);
    }

    public String getStatus() {
        return getModelAttribute(STATUS);
    }

    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }

    public void addParameter(BridgeModelQualificationParameter parameter) {
        if (parametersMap == null) {
            // Created lazily on the first add; the TreeMap keeps parameters sorted by name for the
            // JSON output.
            parametersMap = new TreeMap<String,BridgeModelQualificationParameter>();
        }
        // Both owner values are copied from this qualification at add time, so a parameter added
        // before the qualification has names gets null for them.
        parameter.setModelName(getModelName());
        parameter.setQualificationName(getName());
        parametersMap.put(parameter.getName(), parameter);
    }

    // Throws when parameters were never loaded; an unknown name returns null.
    public BridgeModelQualificationParameter getParameter(String name) {
        if (parametersMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return parametersMap.get(name);
        }
    }

    // Null when not loaded, otherwise a new list in parameter-name order.
    public List<BridgeModelQualificationParameter> getParameters() {
        List<BridgeModelQualificationParameter> result = null;
        if (parametersMap != null) {
            result = new ArrayList<BridgeModelQualificationParameter>(parametersMap.values());
        }
        return result;
    }

    public Map<String,BridgeModelQualificationParameter> getParametersMap() {
        return parametersMap;
    }

    public boolean hasLoadedParameters() {
        return parametersMap != null;
    }

    public BridgeModelQualificationParameter removeParameter(String name) {
        if (parametersMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return parametersMap.remove(name);
        }
    }

    // Null resets to not loaded. Otherwise any earlier map is dropped and each parameter goes
    // through addParameter, so all are stamped with this qualification's current names.
    public void setParameters(Collection<BridgeModelQualificationParameter> parameters) {
        if (parameters == null) {
            parametersMap = null;
        } else {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            parametersMap = new TreeMap<String,BridgeModelQualificationParameter>();
            for (BridgeModelQualificationParameter parameter : parameters) {
                addParameter(parameter);
            }
        }
    }

    // Calls equals on the constant, so a null result type gives false instead of throwing. The
    // match is case-sensitive, so "multiple" counts as neither result type.
    public boolean returnsMultiple() {
        return ResultType.MULTIPLE.equals(getResultType());
    }

    public boolean returnsSingle() {
        return ResultType.SINGLE.equals(getResultType());
    }
    
    @Override
    public LinkedHashMap<String,Object> toJsonObject() {
        // Adds a parameters entry after the base fields only when parameters are loaded.
        LinkedHashMap result = super.toJsonObject();
        if (parametersMap != null) {
            result.put("parameters", toJsonObject(parametersMap.values()));
        }
        return result;
    }
}

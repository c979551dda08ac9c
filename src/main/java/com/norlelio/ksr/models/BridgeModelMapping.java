/*
 * Ties a bridge model, named by modelName, to a structure for a bridge, declared for the
 * KS_BRG_ModelMapping structure. It owns two lazily loaded child maps: attribute mappings keyed by
 * attribute name, and qualification mappings keyed by qualification name. As in BridgeModel, a
 * null map means not loaded, which makes the get and remove lookups throw IllegalStateException;
 * an empty map means loaded with none. Each add method stamps the child with this mapping's name
 * as its modelMappingName. toJsonObject appends the loaded child lists, sorted by key, after the
 * base fields.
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
    structure="KS_BRG_ModelMapping",
    cacheIndexes={
        @ModelCacheIndex(fieldNames="id"),
        @ModelCacheIndex(fieldNames="name"),
        @ModelCacheIndex(fieldNames="modelName", unique=false),
        @ModelCacheIndex(fieldNames={"modelName","status"}, unique=false)
    }
)
public class BridgeModelMapping extends ArsModel {
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }

    public static Field CREATED_AT = new Field(BridgeModelMapping.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(BridgeModelMapping.class, "createdBy", "2", String.class);
    public static Field ID = new Field(BridgeModelMapping.class, "id", "1", String.class);
    public static Field STATUS = new Field(BridgeModelMapping.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(BridgeModelMapping.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(BridgeModelMapping.class, "updatedBy", "5", String.class);
    // MODEL_NAME reuses the identifier string of BridgeModel.NAME, and NAME that of
    // BridgeModelAttributeMapping.MODEL_MAPPING_NAME.
    public static Field BRIDGE_NAME = new Field(BridgeModelMapping.class, "bridgeName", "760000100", String.class);
    public static Field MODEL_NAME = new Field(BridgeModelMapping.class, "modelName", "760000200", String.class);
    public static Field NAME = new Field(BridgeModelMapping.class, "name", "760001000", String.class);
    public static Field STRUCTURE = new Field(BridgeModelMapping.class, "structure", "760001001", String.class);
    
    // Null until loaded. It is keyed by each child's attributeName, so two mappings for one
    // attribute cannot coexist and the later add wins.
    private Map<String,BridgeModelAttributeMapping> attributeMappingsMap;
    // Null until loaded; keyed by each child's qualification name.
    private Map<String,BridgeModelQualificationMapping> qualificationMappingsMap;
    
    public BridgeModelMapping() { }
    
    // Called before any child map exists, so the name is only stamped on children added later;
    // status is left unset.
    public BridgeModelMapping(
        String bridgeName,
        String modelName,
        String name,
        String structure)
    {
        setBridgeName(bridgeName);
        setModelName(modelName);
        setName(name);
        setStructure(structure);
    }
    
    public String getBridgeName() {
        return getModelAttribute(BRIDGE_NAME);
    }

    public void setBridgeName(String bridgeName) {
        setModelAttribute(BRIDGE_NAME, bridgeName);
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
    }

    public String getName() {
        return getModelAttribute(NAME);
    }

    // Only the stored name changes. Children already in the maps keep the modelMappingName they
    // were stamped with when added.
    public void setName(String name) {
        setModelAttribute(NAME, name);
    }

    public String getStatus() {
        return getModelAttribute(STATUS);
    }

    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }
    
    public String getStructure() {
        return getModelAttribute(STRUCTURE);
    }

    public void setStructure(String structure) {
        setModelAttribute(STRUCTURE, structure);
    }

    public void addAttributeMapping(BridgeModelAttributeMapping attributeMapping) {
        if (attributeMappingsMap == null) {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            attributeMappingsMap = new TreeMap<String,BridgeModelAttributeMapping>();
        }
        // Stamping happens before the put, so the stored child reports this mapping's name as of
        // insertion. The key is read from attributeName once, here.
        attributeMapping.setModelMappingName(getName());
        attributeMappingsMap.put(attributeMapping.getAttributeName(), attributeMapping);
    }

    // Throws if attribute mappings were never loaded; returns null for an attribute that has no
    // mapping.
    public BridgeModelAttributeMapping getAttributeMapping(String attributeName) {
        if (attributeMappingsMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return attributeMappingsMap.get(attributeName);
        }
    }

    // Null when not loaded, otherwise a new list ordered by attribute name.
    public List<BridgeModelAttributeMapping> getAttributeMappings() {
        List<BridgeModelAttributeMapping> result = null;
        if (attributeMappingsMap != null) {
            result = new ArrayList(attributeMappingsMap.values());
        }
        return result;
    }

    // Exposes the live map or null; entries put straight into it are not stamped with this
    // mapping's name.
    public Map<String,BridgeModelAttributeMapping> getAttributeMappingsMap() {
        return attributeMappingsMap;
    }

    public boolean hasLoadedAttributeMappings() {
        return attributeMappingsMap != null;
    }

    public BridgeModelAttributeMapping removeAttributeMapping(String attributeName) {
        if (attributeMappingsMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return attributeMappingsMap.remove(attributeName);
        }
    }

    // Null returns to the not-loaded state, and an empty collection gives a loaded, empty map.
    // Each entry is routed through addAttributeMapping, which stamps it and keys it by
    // attributeName.
    public void setAttributeMappings(Collection<BridgeModelAttributeMapping> attributeMappings) {
        if (attributeMappings == null) {
            attributeMappingsMap = null;
        } else {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            attributeMappingsMap = new TreeMap<String,BridgeModelAttributeMapping>();
            for (BridgeModelAttributeMapping attributeMapping : attributeMappings) {
                addAttributeMapping(attributeMapping);
            }
        }
    }

    public void addQualificationMapping(BridgeModelQualificationMapping qualificationMapping) {
        if (qualificationMappingsMap == null) {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            qualificationMappingsMap = new TreeMap<String,BridgeModelQualificationMapping>();
        }
        // Same stamping as for attribute mappings, but the key comes from getQualificationName
        // rather than a name of the child's own.
        qualificationMapping.setModelMappingName(getName());
        qualificationMappingsMap.put(qualificationMapping.getQualificationName(), qualificationMapping);
    }

    // The name argument is the qualification name used as the key; throws when the map was never
    // loaded.
    public BridgeModelQualificationMapping getQualificationMapping(String name) {
        if (qualificationMappingsMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return qualificationMappingsMap.get(name);
        }
    }

    // Null when not loaded, otherwise a new list in qualification-name order.
    public List<BridgeModelQualificationMapping> getQualificationMappings() {
        List<BridgeModelQualificationMapping> result = null;
        if (qualificationMappingsMap != null) {
            result = new ArrayList<BridgeModelQualificationMapping>(qualificationMappingsMap.values());
        }
        return result;
    }

    public Map<String,BridgeModelQualificationMapping> getQualificationMappingsMap() {
        return qualificationMappingsMap;
    }

    public boolean hasLoadedQualificationMappings() {
        return qualificationMappingsMap != null;
    }

    public BridgeModelQualificationMapping removeQualificationMapping(String name) {
        if (qualificationMappingsMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return qualificationMappingsMap.remove(name);
        }
    }

    // Replaces any previous map and keys each entry by its qualification name. Null resets to not
    // loaded, and an empty collection leaves a loaded, empty map.
    public void setQualificationMappings(Collection<BridgeModelQualificationMapping> qualifications) {
        if (qualifications == null) {
            qualificationMappingsMap = null;
        } else {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            qualificationMappingsMap = new TreeMap<String,BridgeModelQualificationMapping>();
            for (BridgeModelQualificationMapping qualification : qualifications) {
                qualificationMappingsMap.put(qualification.getQualificationName(), qualification);
            }
        }
    }
    
    @Override
    public LinkedHashMap<String,Object> toJsonObject() {
        // Each child key is present only when its map is loaded; a loaded but empty map still adds
        // its key.
        LinkedHashMap result = super.toJsonObject();
        if (attributeMappingsMap != null) {
            result.put("attributeMappings", toJsonObject(attributeMappingsMap.values()));
        }
        if (qualificationMappingsMap != null) {
            result.put("qualificationMappings", toJsonObject(qualificationMappingsMap.values()));
        }
        return result;
    }
    
}

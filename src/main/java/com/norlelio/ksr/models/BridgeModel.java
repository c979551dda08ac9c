/*
 * Represents a bridge model record declared for the KS_BRG_Model structure. It holds two lazily
 * loaded child maps, one of attributes and one of qualifications, each keyed by the child's name.
 * A null map means the children were never loaded, and the get and remove lookups throw
 * IllegalStateException in that state; an empty map means they were loaded and there are none.
 * Adding a child stamps it with this model's name, and setName pushes a new name down to every
 * loaded child. For qualifications, that rename cascades further to their parameters. toJsonObject
 * extends the base JSON with the loaded child lists in key order.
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
    structure="KS_BRG_Model",
    cacheIndexes={
        @ModelCacheIndex(fieldNames="id"),
        @ModelCacheIndex(fieldNames="name")
    }
)
public class BridgeModel extends ArsModel {
    // Status values as stored strings; the one-argument constructor uses ACTIVE.
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String DELETE = "Delete";
        public static final String INACTIVE = "Inactive";
    }

    // NAME's identifier string is the same one that BridgeModelAttribute and
    // BridgeModelQualification use for their MODEL_NAME fields.
    public static Field CREATED_AT = new Field(BridgeModel.class, "createdAt", "3", Date.class);
    public static Field CREATED_BY = new Field(BridgeModel.class, "createdBy", "2", String.class);
    public static Field ID = new Field(BridgeModel.class, "id", "1", String.class);
    public static Field STATUS = new Field(BridgeModel.class, "status", "7", String.class);
    public static Field UPDATED_AT = new Field(BridgeModel.class, "updatedAt", "6", Date.class);
    public static Field UPDATED_BY = new Field(BridgeModel.class, "updatedBy", "5", String.class);
    public static Field NAME = new Field(BridgeModel.class, "name", "760000200", String.class);

    // Null until attributes are added or set. It is keyed by attribute name, so adding a second
    // attribute with an existing name replaces the first.
    private Map<String,BridgeModelAttribute> attributesMap;
    private Map<String,BridgeModelQualification> qualificationsMap;
    
    public BridgeModel() { }

    // Runs before any child map exists, so setName has nothing to cascade; status starts as
    // Active.
    public BridgeModel(String name) {
        setName(name);
        setStatus(Status.ACTIVE);
    }
    
    public String getId() {
        return getModelAttribute(ID);
    }

    public void setId(String id) {
        setModelAttribute(ID, id);
    }

    public String getName() {
        return getModelAttribute(NAME);
    }

    // Renaming pushes the new name onto every loaded attribute so their modelName keeps matching.
    // Loaded qualifications get the new name as well.
    public void setName(String name) {
        setModelAttribute(NAME, name);
        if (attributesMap != null) {
            for (BridgeModelAttribute attribute : attributesMap.values()) {
                attribute.setModelName(name);
            }
        }
        // Each qualification's setModelName also renames its own loaded parameters, so one call
        // here reaches three levels.
        if (qualificationsMap != null) {
            for (BridgeModelQualification qualification : qualificationsMap.values()) {
                qualification.setModelName(name);
            }
        }
    }

    public String getStatus() {
        return getModelAttribute(STATUS);
    }

    public void setStatus(String status) {
        setModelAttribute(STATUS, status);
    }

    public void addAttribute(BridgeModelAttribute attribute) {
        if (attributesMap == null) {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            attributesMap = new TreeMap<String,BridgeModelAttribute>();
        }
        // Stamps the current model name first, so an attribute built for another model is re-homed
        // here. The map key is read once at insertion, so renaming the attribute afterwards leaves
        // it under its old key.
        attribute.setModelName(getName());
        attributesMap.put(attribute.getName(), attribute);
    }

    // Throws when attributes were never loaded; once loaded, an unknown name returns null rather
    // than throwing.
    public BridgeModelAttribute getAttribute(String name) {
        if (attributesMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return attributesMap.get(name);
        }
    }

    // Returns null, not an empty list, when nothing was loaded. Otherwise it returns a new list in
    // TreeMap key order, so changing the list leaves the map untouched.
    public List<BridgeModelAttribute> getAttributes() {
        List<BridgeModelAttribute> result = null;
        if (attributesMap != null) {
            result = new ArrayList(attributesMap.values());
        }
        return result;
    }

    // Returns the live map, or null; entries put straight into it are not stamped with the model
    // name.
    public Map<String,BridgeModelAttribute> getAttributesMap() {
        return attributesMap;
    }

    public boolean hasLoadedAttributes() {
        return attributesMap != null;
    }

    public BridgeModelAttribute removeAttribute(String name) {
        if (attributesMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return attributesMap.remove(name);
        }
    }

    // Null resets to the not-loaded state. An empty collection gives a loaded but empty map, so
    // hasLoadedAttributes becomes true. Any previous map is discarded, and each entry goes through
    // addAttribute for the model name stamp.
    public void setAttributes(Collection<BridgeModelAttribute> attributes) {
        if (attributes == null) {
            attributesMap = null;
        } else {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            attributesMap = new TreeMap<String,BridgeModelAttribute>();
            for (BridgeModelAttribute attribute : attributes) {
                addAttribute(attribute);
            }
        }
    }

    public void addQualification(BridgeModelQualification qualification) {
        if (qualificationsMap == null) {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            qualificationsMap = new TreeMap<String,BridgeModelQualification>();
        }
        qualification.setModelName(getName());
        qualificationsMap.put(qualification.getName(), qualification);
    }

    public BridgeModelQualification getQualification(String name) {
        if (qualificationsMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return qualificationsMap.get(name);
        }
    }

    public List<BridgeModelQualification> getQualifications() {
        List<BridgeModelQualification> result = null;
        if (qualificationsMap != null) {
            result = new ArrayList<BridgeModelQualification>(qualificationsMap.values());
        }
        return result;
    }

    public Map<String,BridgeModelQualification> getQualificationsMap() {
        return qualificationsMap;
    }

    public boolean hasLoadedQualifications() {
        return qualificationsMap != null;
    }

    public BridgeModelQualification removeQualification(String name) {
        if (qualificationsMap == null) {
            throw new IllegalStateException("The associated records have not been loaded.");
        } else {
            return qualificationsMap.remove(name);
        }
    }

    // Replaces any previous map and keys each qualification by its name. Null returns to the
    // not-loaded state, and an empty collection leaves a loaded, empty map.
    public void setQualifications(Collection<BridgeModelQualification> qualifications) {
        if (qualifications == null) {
            qualificationsMap = null;
        } else {
            // We use a tree map so that when the JSON is produced it comes out
            // alphabetically sorted.
            qualificationsMap = new TreeMap<String,BridgeModelQualification>();
            for (BridgeModelQualification qualification : qualifications) {
                qualificationsMap.put(qualification.getName(), qualification);
            }
        }
    }

    @Override
    public LinkedHashMap<String,Object> toJsonObject() {
        // Child keys are appended after the base fields and are left out entirely when not loaded.
        // String ordering is case-sensitive, so an attribute named "Zeta" is emitted before
        // "alpha".
        LinkedHashMap result = super.toJsonObject();
        if (attributesMap != null) {
            result.put("attributes", toJsonObject(attributesMap.values()));
        }
        if (qualificationsMap != null) {
            result.put("qualifications", toJsonObject(qualificationsMap.values()));
        }
        return result;
    }
}

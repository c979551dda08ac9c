/*
 * Holds one form's name, its type code and its fields keyed by field id, and answers field lookups
 * and character length limits from that map.
 */
package com.kd.arsHelpers.caching;

import com.bmc.arsys.api.CharacterFieldLimit;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldLimit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Form {
    
    private String name;
    private Map<String, Field> fieldMap;
    private int formType;

    public Form(String name, Map<String, Field> fieldMap, int formType) {
        this.name = name;
        this.fieldMap = fieldMap;
        this.formType = formType;
    }
    
    public Field getField(String fieldId) {
        // Returns null for an id not in the map.
        return (Field) fieldMap.get(fieldId);
    }
    
    public Map<String, Field> getFieldMap() {
        return fieldMap;
    }
    
    public int getFormType() {
        return formType;
    }
    

    /**
     * Returns null when the field is unknown, the maximum length for a character field, and 0 for
     * any other field or one with no limit.
     */
    public Integer getFieldLimit(String fieldId) {
        Integer limit = null;
        if (fieldMap.containsKey(fieldId)) {
            FieldLimit fLimitInfo = fieldMap.get(fieldId).getFieldLimit();
            CharacterFieldLimit limitInfo = null;
            if (fLimitInfo != null && (fLimitInfo.getDataType() == DataType.CHAR.toInt())) {
                limitInfo = (CharacterFieldLimit)fLimitInfo;
                limit = limitInfo.getMaxLength();
            } else {
                limit = 0;
            }
        }
        return limit;
    }

    public String[] getFieldIds() {
        // Order follows the map's iteration order; for forms built by FormCache that is the order
        // the server listed the fields.
        Field[] fields = getFields();
        String[] fieldIds = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fieldIds[i] = String.valueOf(fields[i].getFieldID());
        }
        return fieldIds;
    }

    public Field[] getFields() {
        return (Field[]) fieldMap.values().toArray(new Field[0]);
    }
    
    public List<Field> getFieldsList() {
        return new ArrayList<>(fieldMap.values());
    }

    public String getName() {
        return name;
    }
}

/*
 * Carries one record bound for a named form: its values in a string-keyed map, the Field
 * definitions, and the field names used to spot a duplicate record. getFieldValue turns one raw
 * value into a Value according to the field's numeric data type code. It casts the object to the
 * Java type that code expects, so a value of another class throws ClassCastException.
 */
package com.norlelio.ksr.installer;

import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.Value;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Data {
    
    private static final Logger logger = Logger.getLogger(Data.class);
    
    private String formName;
    private List<String> duplicateRecordQualifierFieldNames;
    private Map<String,Object> record;
    private Map<String,Field> fieldMap;
    
    public Data(String formName, List<String> duplicateRecordQualifierFieldNames, Map<String,Field> fieldMap, Map<String,Object> record) {
        this.formName = formName;
        this.duplicateRecordQualifierFieldNames = duplicateRecordQualifierFieldNames;
        this.fieldMap = fieldMap;
        this.record = record;
    }
    
    public List<String> getDuplicateRecordQualifierFieldNames() { return duplicateRecordQualifierFieldNames; }
    public Map<String,Field> getFieldMap() { return fieldMap; }
    public String getFormName() { return formName; }
    public Map<String,Object> getRecord() { return record; }
    
    // Builds a Value from a provided Field and Object, based on the field's data type code
    public Value getFieldValue(Field field, Object fieldValue) {

        Value value = null;

        // Type code 2 expects a Long and narrows it with intValue, so 4294967297L becomes 1.
        if (field.getDataType() == 2) {
            Long longValue = (Long) fieldValue;
            value = new Value(longValue.intValue());
        } else if (field.getDataType() == 40) {
            value = new Value(((Long) fieldValue).longValue());
        } else if (field.getDataType() == 10) {
            value = new Value((java.math.BigDecimal) fieldValue);
        } else if (field.getDataType() == 3) {
            value = new Value(((Double) fieldValue).doubleValue());
        } else if (field.getDataType() == 12) {
            value = new Value(((Double) fieldValue).doubleValue());
        } else {
            // Any other code, including unknown ones, expects a String.
            value = new Value((String) fieldValue);
        }

        return value;
    }
}

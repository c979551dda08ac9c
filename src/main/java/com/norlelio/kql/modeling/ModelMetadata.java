/*
 * Reads a @Model-annotated class once and caches what it finds: a readable name, the structure,
 * the Field constants held in public fields, and the cache indexes. getMetadata is the entry point
 * and keeps one instance per class in a concurrent map. The private constructor checks the class
 * and builds lookups by field name and by property path. Any problem with the annotation, the
 * fields or the index names throws during construction, so a class that passes can be looked up
 * freely afterward.
 */
package com.norlelio.kql.modeling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stores metadata about a Model class.
 * 
 */
public class ModelMetadata {
    /**
     * Matches any character other than '^' followed by a run of capitals, so a space goes before
     * each capital run after the first character, e.g. "UserProfile" becomes "User Profile".
     */
    private static final Pattern HUMANIZE_CLASS_PATTERN = Pattern.compile("([^^])([A-Z]+)");
    private static final ConcurrentHashMap<Class,ModelMetadata> memorizedMetadata = new ConcurrentHashMap<Class,ModelMetadata>();

    public static ModelMetadata getMetadata(Class modelClass) {
        ModelMetadata metadata = memorizedMetadata.get(modelClass);
        if (metadata == null) {
            // Two threads may both build metadata here, but putIfAbsent stores only the first, and
            // both threads then read that same stored instance.
            memorizedMetadata.putIfAbsent(modelClass, new ModelMetadata(modelClass));
            metadata = memorizedMetadata.get(modelClass);
        }
        return metadata;
    }
    
    public static String humanizeClassName(Class modelClass) {
        return HUMANIZE_CLASS_PATTERN.matcher(modelClass.getSimpleName()).replaceAll("$1 $2");
    }

    private String humanizedName;
    private Map<String,Field> fieldsByNameMap = new TreeMap<String,Field>();
    private Map<String,Field> fieldsByPropertyPathMap = new TreeMap<String,Field>();
    private List<Field> fieldsList;
    private List<ModelCacheIndex> modelFieldIndexes;
    private String structure;
    
    private ModelMetadata(Class modelClass) {
        
        humanizedName = humanizeClassName(modelClass);
        Model modelAnnotation = (Model)modelClass.getAnnotation(Model.class);
        
        if (modelAnnotation == null) {
            throw new IllegalArgumentException(
                modelClass.getName()+
                " is missing the "+Model.class.getName()+
                " annotation.");
        }
        
        structure = modelAnnotation.structure();

        fieldsByNameMap = new TreeMap<String,Field>();
        fieldsByPropertyPathMap = new TreeMap<String,Field>();
        for (java.lang.reflect.Field classField : modelClass.getFields()) {
            if (Field.class.isAssignableFrom(classField.getType())) {
                Field field;
                try {
                    // Reading through get works for static fields because the argument is ignored,
                    // and any reflection failure is wrapped with the class name.
                    field = (Field)classField.get(modelClass);
                } catch (Exception e) {
                    throw new RuntimeException("Unable to build list of model " +
                        "fields for "+modelClass.getName(),e);
                }
                // Each Field must name this model as its declaring class, so a Field built for
                // another model is rejected.
                if (!modelClass.equals(field.getDeclaringClass())) {
                    throw new RuntimeException(
                        "Unable to associate the \""+field.getName()+"\" "+
                        field.getDeclaringClass().getName()+
                        " field to the "+modelClass.getName()+
                        " class.");
                }
                // Names and property paths must each be unique within the model, and each is
                // checked separately.
                if (fieldsByNameMap.containsKey(field.getName())) {
                    throw new RuntimeException("Duplicate "+modelClass.getName()+" model field "+
                        "name: "+field.getName());
                }
                fieldsByNameMap.put(field.getName(),field);
                if (fieldsByPropertyPathMap.containsKey(field.getPropertyPath())) {
                    throw new RuntimeException("Duplicate "+modelClass.getName()+" model field "+
                        "property path: "+field.getPropertyPath());
                }
                fieldsByPropertyPathMap.put(field.getPropertyPath(),field);
            }
        }
        // The list is built from the name-keyed TreeMap, so it is ordered by field name and cannot
        // be modified.
        fieldsList = Collections.unmodifiableList(new ArrayList<Field>(fieldsByNameMap.values()));
        
        modelFieldIndexes = Collections.unmodifiableList(Arrays.asList(modelAnnotation.cacheIndexes()));
        for (ModelCacheIndex modelCacheIndex : modelFieldIndexes) {
            for (String fieldName : modelCacheIndex.fieldNames()) {
                // Index fields are matched by field name, not by property path.
                if (!fieldsByNameMap.containsKey(fieldName)) {
                    throw new RuntimeException("Unkonwn "+modelClass.getName()+" model cache "+
                    "index field: "+fieldName);
                }
            }
        }
    }
    
    public List<Field> getFields() {
        return fieldsList;
    }
    
    public String getHumamizedName() {
        return humanizedName;
    }
    
    public List<ModelCacheIndex> getModelCacheIndexes() {
        return modelFieldIndexes;
    }

    public String getStructure() {
        return structure;
    }
    
    public Field getField(String fieldName) {
        return fieldsByNameMap.get(fieldName);
    }

    public Field getFieldByPropertyPath(String propertyPath) {
        return fieldsByPropertyPathMap.get(propertyPath);
    }
}

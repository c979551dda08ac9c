package com.norlelio.ksr.adapter;

import com.norlelio.kql.Expression;
import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.kql.modeling.ModelMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-model-class wrapper adding cache index lookups to ModelMetadata.
 */
public class ArsModelMetadata {

    private static final ConcurrentHashMap<Class,ArsModelMetadata> memorizedArsMetadata = new ConcurrentHashMap<Class,ArsModelMetadata>();

    public static ArsModelMetadata getMetadata(Class modelClass) {
        // putIfAbsent lets racing threads each build an instance, but all of them return the one
        // that was stored.
        ArsModelMetadata metadata = memorizedArsMetadata.get(modelClass);
        if (metadata == null) {
            memorizedArsMetadata.putIfAbsent(modelClass, new ArsModelMetadata(modelClass));
            metadata = memorizedArsMetadata.get(modelClass);
        }
        return metadata;
    }

    /**
     * Keyed by the set of field names; set equality ignores order, so a query matches an index
     * whatever order its fields come in.
     */
    private final HashMap<Set<String>,CacheIndex> cacheIndexesMap = new HashMap<Set<String>,CacheIndex>();

    private final ModelMetadata metadata;
    private final List<CacheIndex> cacheIndexes;

    private <T extends ArsModel> ArsModelMetadata(Class<T> modelClass) {
        // fetch the metadata from the parent class
        this.metadata = ModelMetadata.getMetadata(modelClass);
        // generate the cache indexes
        for (ModelCacheIndex modelCacheIndex : metadata.getModelCacheIndexes()) {
            // store the field names in a linked hash set
            LinkedHashSet<String> indexFieldNames = new LinkedHashSet<String>();
            // A duplicate field-name set across indexes overwrites the earlier entry.
            indexFieldNames.addAll(Arrays.asList(modelCacheIndex.fieldNames()));
            // put the cache index in a hash map keyed by field names
            cacheIndexesMap.put(indexFieldNames, new CacheIndex(modelCacheIndex));
        }

        // add the default cache index for an empty field list
        cacheIndexesMap.put(new LinkedHashSet<String>(), new CacheIndex());

        // make an immutable cache index list
        this.cacheIndexes = Collections.unmodifiableList(new ArrayList<CacheIndex>(cacheIndexesMap.values()));
    }

    public List<CacheIndex> getCacheIndexes() {
        return cacheIndexes;
    }

    /*==============================================================================================
     * METADATA METHODS
     *============================================================================================*/

    public Field getField(String fieldName) {
        return metadata.getField(fieldName);
    }

    public Field getFieldByPropertyPath(String propertyPath) {
        return metadata.getFieldByPropertyPath(propertyPath);
    }

    public List<Field> getFields() {
        return metadata.getFields();
    }

    public String getHumanizedName() {
        return metadata.getHumamizedName();
    }

    public List<ModelCacheIndex> getModelCacheIndexes() {
        return metadata.getModelCacheIndexes();
    }

    public String getStructure() {
        return metadata.getStructure();
    }


    /*==============================================================================================
     * CACHE KEY METHODS
     *============================================================================================*/

    public CacheIndex getCacheIndex(Set<String> fieldNames) {
        return cacheIndexesMap.get(fieldNames);
    }


    /**
     * Returns null unless the expression is one EQUAL_TO or an AND of only EQUAL_TO terms whose
     * field set exactly matches an index.
     */
    public CacheKey getCacheKey(Expression expression) {
        // remains null unless the expression matches a cache index
        CacheKey cacheKey = null;

        // collect the equal to expressions (a single one, or the operands of an AND)
        List<Expression> equalToExpressions = new ArrayList<Expression>();
        if (expression.getType() == Expression.Type.EQUAL_TO) {
            equalToExpressions.add(expression);
        } else if (expression.getType() == Expression.Type.AND) {
            // Operands that are not Expressions throw ClassCastException here.
            for (Object operand : expression.getOperands()) {
              equalToExpressions.add((Expression)operand);
            }
        }

        // if all of the operands on the cache key are equal to expressions
        if (!equalToExpressions.isEmpty() && allOperandsAreEqualTo(equalToExpressions)) {
            // generate the field value map for an expression
            LinkedHashMap<String,String> fieldValueMap = new LinkedHashMap<String,String>();
            for (Expression equalToExpression : equalToExpressions) {
                // get the key and value from the expression
                Field field = (Field)equalToExpression.getFirstOperand();
                String value = (String)equalToExpression.getSecondOperand();
                // add these to the field value map (in order they were added)
                fieldValueMap.put(field.getName(), value);
            }

            // generate a cache key if the field value map indicates there is an appropriate index
            CacheIndex cacheIndex = cacheIndexesMap.get(new LinkedHashSet<String>(fieldValueMap.keySet()));
            if (cacheIndex != null) {
                cacheKey = (cacheIndex.isUnique() ? new CacheKey.UniqueCacheKey() : new CacheKey.NonUniqueCacheKey());
                for (Map.Entry<String,String> entry : fieldValueMap.entrySet()) {
                    Field field = metadata.getField(entry.getKey());
                    cacheKey.set(field, entry.getValue());
                }
            }
        }

        return cacheKey;
    }

    public Field getIdField() {
        // The id field is the one with property path "1".
        return metadata.getFieldByPropertyPath("1");
    }

    public <T extends ArsModel> CacheKey.UniqueCacheKey getIdCacheKey(T model) {
        CacheKey.UniqueCacheKey result = new CacheKey.UniqueCacheKey();
        Field idField = metadata.getFieldByPropertyPath("1");
        result.set(idField, model.getModelAttribute(idField));
        return result;
    }

    public CacheKey.UniqueCacheKey getIdCacheKey(String id) {
        CacheKey.UniqueCacheKey result = new CacheKey.UniqueCacheKey();
        Field idField = metadata.getFieldByPropertyPath("1");
        result.set(idField, id);
        return result;
    }

    private boolean allOperandsAreEqualTo(Collection<Expression> expressions) {
        boolean result = true;
        for (Expression expression : expressions) {
            if (expression.getType() != Expression.Type.EQUAL_TO) {
                result = false;
                break;
            }
        }
        return result;
    }
}

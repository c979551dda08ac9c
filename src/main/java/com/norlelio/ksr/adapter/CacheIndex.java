/*
 * Describes one way of looking up cached models: an ordered set of field names plus a uniqueness
 * flag. getCacheKey reads those fields from a model through getModelAttribute and builds a
 * UniqueCacheKey or a NonUniqueCacheKey from them.
 */
package com.norlelio.ksr.adapter;

import com.norlelio.kql.modeling.Field;
import com.norlelio.kql.modeling.ModelCacheIndex;
import com.norlelio.kql.modeling.ModelMetadata;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class CacheIndex {

    /**
     * Set order decides the order in which fields are put into the key; key equality itself
     * depends only on the resulting field-value pairs.
     */
    private final LinkedHashSet<String> fieldNames;
    private final boolean isUnique;

    // used for "fieldless" CacheKeys
    public CacheIndex() {
        this.fieldNames = new LinkedHashSet<String>();
        this.isUnique = false;
    }

    public CacheIndex(ModelCacheIndex modelCacheIndex) {
        this.fieldNames = new LinkedHashSet<String>(Arrays.asList(modelCacheIndex.fieldNames()));
        this.isUnique = modelCacheIndex.unique();
    }

    /**
     * Metadata is looked up from the model's runtime class. An index with no field names yields an
     * empty key of the non-unique kind.
     */
    public <T extends ArsModel> CacheKey getCacheKey(T cachedModel) {
        ModelMetadata metadata = ModelMetadata.getMetadata(cachedModel.getClass());
        CacheKey result;
        if (isUnique()) {
            result = new CacheKey.UniqueCacheKey();
        } else {
            result = new CacheKey.NonUniqueCacheKey();
        }
        // add the applicable field values to the cache key
        for (String fieldName : fieldNames) {
            Field field = metadata.getField(fieldName);
            result.set(field, cachedModel.getModelAttribute(field));
        }
        return result;
    }

    public LinkedHashSet<String> getFieldNames() {
        return fieldNames;
    }

    public boolean isUnique() {
        return isUnique;
    }
}

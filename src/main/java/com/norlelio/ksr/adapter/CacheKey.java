/*
 * Holds a map of fields to values used to look models up in a cache. Equality and hashing use only
 * that map, so a UniqueCacheKey and a NonUniqueCacheKey with the same mappings are equal; the
 * subclass matters only to code that checks the key's type.
 */
package com.norlelio.ksr.adapter;

import com.norlelio.kql.modeling.Field;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.json.simple.JSONValue;

public abstract class CacheKey {

    public static class NonUniqueCacheKey extends CacheKey {
        public NonUniqueCacheKey() { super(); }
        public NonUniqueCacheKey(ArsModel model, Field ... fields) { super(model, fields); }
    }
    
    public static class UniqueCacheKey extends CacheKey {
        public UniqueCacheKey() { super(); }
        public UniqueCacheKey(ArsModel model, Field ... fields) { super(model, fields); }
    }
    
    /**
     * Changing this map through set also changes hashCode, so a key must not be modified after it
     * has been used as a hash map key.
     */
    private HashMap<Field,Object> values = new HashMap<Field,Object>();

    public CacheKey() {}
    
    public CacheKey(ArsModel model, Field ... fields) {
        for (Field field : fields) {
            // getModelAttribute returns the changed value when one exists and otherwise the loaded
            // value.
            values.put(field, model.getModelAttribute(field));
        }
    }
    
    /**
     * Replaces any earlier value for the field and returns this so calls can be chained.
     */
    public CacheKey set(Field field, Object value) {
        values.put(field, value);
        return this;
    }
    
    public Map<Field,Object> mappings() {
        // This is a read-only view, so later set calls show through it.
        return Collections.unmodifiableMap(values);
    }
    
    @Override
    public boolean equals(Object object) {
        // ObjectUtils.equals handles nulls, and because values is never null, any object that is
        // not a CacheKey compares as unequal.
        return ObjectUtils.equals(values, (object instanceof CacheKey) ? ((CacheKey)object).values : null);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName() + JSONValue.toJSONString(values);
    }
    
    public long getSizeInBytes() {
        // This is a fixed size estimate: 152 bytes plus 32 for each mapping, so two mappings give
        // 216.
        return 152+32*values.size();
    }
}

package com.norlelio.ksr.adapter;

import com.norlelio.kql.modeling.Field;
import com.norlelio.ksr.adapter.CacheKey.NonUniqueCacheKey;
import com.norlelio.ksr.adapter.CacheKey.UniqueCacheKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class that stores a collection of models. The map allows objects to be stored
 * as either lists or singles. The mappings are based on sets of field=value 
 * constraints.
 */
public class CacheMap<T extends ArsModel> {

    /**
     * Unique keys map to a single model and non-unique keys map to a HashMap of id to model; every
     * cast in this class depends on that split.
     */
    private final ConcurrentHashMap<CacheKey,Object> map;

    public CacheMap() {
        this.map = new ConcurrentHashMap<CacheKey,Object>();
    }

    /**
     * For example, a size of 100 gives ceil(100 / 0.75) = 134 as the initial capacity.
     */
    public CacheMap(int size) {
        // By dividing the size by the default load factor (0.75) we can make
        // sure that the ConcurrentHashMap can store a collection of the given
        // size without growing the underlying hash map.
        this.map = new ConcurrentHashMap<CacheKey,Object>((int) Math.ceil(size / 0.75));
    }

    public void clear() {
        map.clear();
    }
    
    /**
     * The empty NonUniqueCacheKey holds the list of every model, so its size is the total count,
     * or 0 before anything is stored under it.
     */
    public int count() {
        Map listMap = (Map) map.get(new NonUniqueCacheKey());
        return listMap == null ? 0 : listMap.size();
    }

    /**
     * Returns a deep copy so callers can change the result without touching the cached model;
     * returns null when the key is absent.
     */
    public T get(UniqueCacheKey key) {
        T result = null;

        // Retrieve the model from the map.
        T model = (T) map.get(key);
        if (model != null) {
            result = ArsModel.copy((T) map.get(key));
        }

        return result;
    }

    public RecordList<T> getAll() {
        return getList(new NonUniqueCacheKey());
    }

    /**
     * Returns the stored models themselves, not copies, for every unique key whose field names
     * exactly match the index.
     */
    public Map<CacheKey, T> getAll(CacheIndex cacheIndex) {
        // Unique keys hold single models, so only a unique index can be cast to T below.
        if (!cacheIndex.isUnique()) {
            throw new IllegalArgumentException("Only unique cache indexes can be used.");
        }
        
        Map<CacheKey,T> results = new HashMap<CacheKey,T>();
        for (Entry<CacheKey,Object> entry : map.entrySet()) {
            HashSet<String> fieldNames = new HashSet<String>();
            
            for (Field field : entry.getKey().mappings().keySet()) {
                fieldNames.add(field.getName());
            }
            
            if (fieldNames.equals(cacheIndex.getFieldNames())) {
                results.put(entry.getKey(), (T) entry.getValue());
            }
        }
        return results;
    }
    
    /**
     * Returns each matching key with a new RecordList over its stored models; the list is new but
     * the models are not copied.
     */
    public Map<CacheKey,RecordList<? extends ArsModel>> getAllLists(CacheIndex cacheIndex) {
        if (cacheIndex.isUnique()) {
            throw new IllegalArgumentException("Only non-unique cache indexes can be used.");
        }
        
        // Create a results hash map to return.  This hash map will contain
        // a mapping from each matching cache key to its list of records.
        Map<CacheKey,RecordList<? extends ArsModel>> results = new HashMap<CacheKey,RecordList<? extends ArsModel>>();
        
        // Loop through each of the cache keys in the cache map.
        for (Entry<CacheKey,Object> entry : map.entrySet() ) {
            HashSet<String> fieldNames = new HashSet<String>();
            
            // The mapping collection of the cache key is an ordered set of
            // field name to value so loop through the field names to produce
            // a set of names that can be compared to the provided cache index 
            // field names.
            for (Field field : entry.getKey().mappings().keySet()) {
                fieldNames.add(field.getName());
            }
            
            // If the field names are an exact match then add the value to the
            // results hash map.  This collection of values will be a recordlist.
            if (fieldNames.equals(cacheIndex.getFieldNames())) {
                results.put(entry.getKey(), new RecordList((Collection<T>) ((HashMap) entry.getValue()).values()));
            }
        }
        return results;
    }

    /**
     * An unknown key gives an empty list with a count of 0 rather than null.
     */
    public RecordList<T> getList(NonUniqueCacheKey key) {
        // Create a list to store the results in.
        RecordList<T> results = new RecordList<T>();
        
        // Retrieve the map of models that correspond to the key.
        Map<String,T> models = (Map<String,T>) map.get(key);
        
        // Create deep copies of the matched models and add them to the result set.
        if (models != null) {
            for (T model : models.values()) {
                results.add(ArsModel.copy(model));
            }
            // The count is set only here; it stays at its default of 0 when the key is absent.
            results.setCount(results.size());
        }

        // Return the list result.
        return results;
    }

	/**
	 * Unlike put, this adds to the existing id map in place instead of replacing it with a copy.
	 */
	public void preloadPut(NonUniqueCacheKey key, String id, T model) {
		Map<String, T> models = (Map<String, T>) map.get(key);

		// If there is no map for the key yet, initialize one and add it to the map.
		if (models == null) {
			models = new HashMap<String, T>();
			map.put(key, models);
		}
		
		models.put(id, model);
	}
	
    public void put(UniqueCacheKey key, T model) {
        map.put(key, model);
    }

    /**
     * Copy-on-write: a new map replaces the old one, so a reader already iterating the old map
     * never sees it change.
     */
    public void put(NonUniqueCacheKey key, String id, T model) {
        Map<String,T> models = new HashMap<String,T>();
        // Storing the same id again replaces the earlier model for that id.
        if (map.containsKey(key)) {
            models.putAll((Map<String,T>) map.get(key));
        }
        models.put(id, model);
        map.put(key, models);
    }

    public T remove(UniqueCacheKey key) {
        return (T) map.remove(key);
    }
    
    /**
     * Returns the removed model, or null when the key or id is absent.
     */
    public T remove(NonUniqueCacheKey key, String id) {
        T result = null;
        
        // Retrieve the models that have previously been stored with the key.
        Map<String,T> existingModels = (Map<String,T>) map.get(key);

        // If the model exists we need to remove it.
        if (existingModels != null && existingModels.containsKey(id)) {
            // Create a copy of the existing models to hold the data.
            Map<String,T> models = new HashMap<String,T>(existingModels);
            result = models.remove(id);

            // If the copy is empty then we can remove the key from the map.  If
            // it still has elements then update the map with the new copy.
            if (models.isEmpty()) {
                map.remove(key);
            }
            else {
                map.put(key, models);
            }
        }
        
        return result;
    }

    /**
     * This is an estimate built from fixed per-entry sizes plus each key's and each model's own
     * estimate.
     */
    public long getSizeInBytes() {
        // HashMap base
        long result = 24;
        
        // HashMap#Node
        result += 1664 + (36 * map.size());
        
        // Keep track of all the unique objects in the map since it is possible
        // to have multiple key-values map to the same object.
        HashSet<T> set = new HashSet<T>();

        // Calculate the size of all the keys and add the ArsModel objects to
        // the set to be calculated later.
        for (Entry<CacheKey, Object> entry : map.entrySet()) {
            result += entry.getKey().getSizeInBytes();
            if (entry.getKey() instanceof NonUniqueCacheKey) {
                // HashMap base
                result += 128 + (36 * ((HashMap) entry.getValue()).size());
            }

            if (entry.getValue() instanceof ArsModel) {
                set.add((T) entry.getValue());
            } else {
                for (T model : ((HashMap<String, T>) entry.getValue()).values()) {
                    set.add(model);
                }
            }
        }
        
        // Calculate the size of the unique models.
        for (T model : set) {
            result += model.getSizeInBytes();
        }
        return result;
    }
    
    /**
     * Each entry becomes {"key": {fieldName: value}, ...} followed by "value" for a unique key or
     * "values" for a non-unique key; the models are serialized from copies.
     */
    public List<Object> toJsonObject() {
        List<Object> result = new ArrayList<Object>();
 
        for (Entry<CacheKey,Object> mappingEntry : map.entrySet()) {
            LinkedHashMap<String,Object> mapping = new LinkedHashMap<String,Object>();
            
            LinkedHashMap<String,Object> key = new LinkedHashMap<String,Object>();
            for (Entry<Field,Object> keyEntry : mappingEntry.getKey().mappings().entrySet()) {
                key.put(keyEntry.getKey().getName(), keyEntry.getValue());
            }
            mapping.put("key", key);
            
            if (mappingEntry.getKey() instanceof UniqueCacheKey) {
                ArsModel model = get((UniqueCacheKey) mappingEntry.getKey());
                mapping.put("value", model.toJsonObject());
            } else {
                List<T> models = getList((NonUniqueCacheKey) mappingEntry.getKey());
                mapping.put("values", ArsModel.toJsonObject(models));
            }
            
            result.add(mapping);
        }
        
        return result;
    }
}

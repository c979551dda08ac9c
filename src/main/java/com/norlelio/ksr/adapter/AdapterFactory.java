/*
 * Creates Adapter instances tied to one system AdapterContext and keeps an in-memory cache of
 * model records, one CacheMap per model class. preloadCaches() saves a Registration cache event,
 * reads every record of each mapped model into fresh maps, and publishes them with that event's
 * id. processCacheEvents() then pages through newer events, keeps the last one per record, and
 * re-reads or removes that record in the cache. enableCaching() starts the monitor thread but
 * drops published maps, so event processing is skipped until preloadCaches() runs again. cacheLock
 * guards the maps, the monitor and the event cursor.
 */
package com.norlelio.ksr.adapter;

import com.norlelio.kql.Clause;
import com.norlelio.kql.Query;
import com.norlelio.ksr.models.Attribute;
import com.norlelio.ksr.models.AttributeDefinition;
import com.norlelio.ksr.models.Bridge;
import com.norlelio.ksr.models.BridgeModel;
import com.norlelio.ksr.models.BridgeModelAttribute;
import com.norlelio.ksr.models.BridgeModelAttributeMapping;
import com.norlelio.ksr.models.BridgeModelMapping;
import com.norlelio.ksr.models.BridgeModelQualification;
import com.norlelio.ksr.models.BridgeModelQualificationMapping;
import com.norlelio.ksr.models.BridgeModelQualificationParameter;
import com.norlelio.ksr.models.BridgedResource;
import com.norlelio.ksr.models.BridgedResourceParameter;
import com.norlelio.ksr.models.CacheEvent;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.ConfigurationItem;
import com.norlelio.ksr.models.DatasetMapping;
import com.norlelio.ksr.models.ServiceCatalog;
import com.norlelio.ksr.models.SimpleDataDefinition;
import com.norlelio.ksr.models.TaskServer;
import com.norlelio.ksr.models.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

/**
 * Provides access to a cache-enabled adapter instance.
 */
public class AdapterFactory {

    private static final Logger logger = Logger.getLogger(AdapterFactory.class);

    /**
     * Every adapter from getSystemAdapter shares this context, and so uses the thread-local server
     * user of whichever thread calls it.
     */
    private final AdapterContext systemContext;

    /**
     * Serializes monitor replacement, publication of cacheMaps, and both reading and advancing
     * lastCacheEventId.
     */
    private final Object cacheLock = new Object();
    private CacheEventMonitorThread cacheMonitor;
    /**
     * Id of the newest cache event already applied; set to the registration event id at preload
     * and moved forward by each fetched page.
     */
    private String lastCacheEventId;

    /**
     * Set true by enableCaching and never cleared in this class; event processing needs it
     * together with a non-null cacheMaps.
     */
    private boolean cachingEnabled = false;
    /**
     * Stays null until preloadCaches publishes a full set; enableCaching resets it to null.
     */
    private ConcurrentHashMap<Class, CacheMap> cacheMaps = null;

    /**
     * Models where cached results can be returned directly from the cache rather
     * than having to interact with (or relate to) other models.
     */
    private static final LinkedHashMap<String, Class> DIRECTLY_MAPPED_MODELS =
        new LinkedHashMap<String, Class>() {{
            // Keys are schema names compared with CacheEvent.getSchema(), and events for any other
            // schema are ignored. The insertion order here is the order in which preloadCaches
            // loads the models.
            put("KS_ATT_AttributeInstance", Attribute.class);
            put("KS_ATT_AttributeType", AttributeDefinition.class);
            put("KS_BRG_Attribute", BridgeModelAttribute.class);
            put("KS_BRG_AttributeMapping", BridgeModelAttributeMapping.class);
            put("KS_BRG_Bridge", Bridge.class);
            put("KS_BRG_Model", BridgeModel.class);
            put("KS_BRG_ModelMapping", BridgeModelMapping.class);
            put("KS_BRG_Parameter", BridgeModelQualificationParameter.class);
            put("KS_BRG_Qualification", BridgeModelQualification.class);
            put("KS_BRG_QualificationMapping", BridgeModelQualificationMapping.class);
            put("KS_RQT_BridgedResource", BridgedResource.class);
            put("KS_RQT_BridgedResourceParameter", BridgedResourceParameter.class);
            put("KS_SRV_Category", Catalog.class);
            put("KS_SRV_ConfigurationValue", ConfigurationItem.class);
            put("KS_SRV_DataSet", DatasetMapping.class);
            put("KS_RQT_ServiceCatalog_base", ServiceCatalog.class);
            put("KS_SRV_SimpleDataRequest", SimpleDataDefinition.class);
            put("KS_RQT_TaskServer", TaskServer.class);
            put("KS_SRV_SurveyTemplate", Template.class);
        }};

    public AdapterFactory(AdapterContext systemContext) {
        this.systemContext = systemContext;
    }
    
    public Adapter getAdapter(String impersonatedUsername) {
        throw new UnsupportedOperationException("Implemented, but not compatible with KSR.");
    }
    
    /**
     * A new Adapter is built on every call, bound to this factory and the system context.
     */
    public Adapter getSystemAdapter() {
        return new Adapter(this, systemContext);
    }
    
    public AdapterContext getSystemContext() {
        return systemContext;
    }
    
    /**
     * The returned objects from this method should be handled as read-only.
     * 
     * @return 
     */
    public Map<String, Object> getCacheJsonObject() {
        // A TreeMap keyed by class name gives output sorted by name; before preload the result is
        // empty.
        Map<String, Object> result = new TreeMap<String, Object>();

        if (cacheMaps != null) {
            for (Map.Entry<Class, CacheMap> entry : cacheMaps.entrySet()) {
                result.put(entry.getKey().getName(), entry.getValue().toJsonObject());
            }
        }

        return result;
    }

    /**
     * The returned objects from this method should be handled as read-only.
     * 
     * @return 
     */
    public Map<Class, CacheMap> getCacheMaps() {
        // The wrapper is a view of the map that is current at the call; a later preload replaces
        // the field, so an old view keeps showing the earlier maps.
        return cacheMaps == null
            ? Collections.<Class, CacheMap>emptyMap()
            : Collections.unmodifiableMap(cacheMaps);
    }
    
    /**
     * The returned objects from this method should be handled as read-only.
     * 
     * @param modelClass
     * @return 
     */
    public CacheMap getCacheMap(Class modelClass) {
        // Returns null both before preload and for a class that has no cache map.
        return cacheMaps == null ? null
            : cacheMaps.get(modelClass);
    }

    /**
     * Adds up each map's getSizeInBytes(); the total is 0 before preload.
     */
    public long getCacheSizeInBytes() {
        long result = 0;

        if (cacheMaps != null) {
            for (Map.Entry<Class, CacheMap> entry : cacheMaps.entrySet()) {
                long value = entry.getValue().getSizeInBytes();
                result += value;
            }
        }

        return result;
    }

    /**
     * A running monitor is only flagged inactive, not joined, before its replacement starts; the
     * new thread is named with its own id, such as CacheEventMonitor-42. Clearing cacheMaps makes
     * isCachingPreloaded false until preloadCaches runs.
     */
    public void enableCaching(int eventMonitorSleepDelayInMilliseconds) throws AdapterException {
        synchronized (cacheLock) {
            if (cacheMonitor != null && cacheMonitor.isActive()) {
                cacheMonitor.setActive(false);
            }

            cacheMaps = null;

            cacheMonitor = new CacheEventMonitorThread(this, eventMonitorSleepDelayInMilliseconds);
            cacheMonitor.setName("CacheEventMonitor-" + cacheMonitor.getId());
            cacheMonitor.start();

            cachingEnabled = true;
        }
    }

    public boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public boolean isCachingPreloaded() {
        return cacheMaps != null;
    }

    /**
     * Loading happens outside cacheLock into a local map, so readers keep seeing the previous
     * maps, or none, until the single publish step below.
     */
    public void preloadCaches() throws AdapterException {
        long start = System.currentTimeMillis();
        ConcurrentHashMap<Class, CacheMap> preloadedCacheMaps = new ConcurrentHashMap<Class, CacheMap>();
        Adapter adapter = getSystemAdapter();

        // create cache event registration entry
        CacheEvent registrationEvent = new CacheEvent();
        // A null schema matches no key in DIRECTLY_MAPPED_MODELS, so Registration events that turn
        // up in later event queries are skipped.
        registrationEvent.setOperation("Registration");
        registrationEvent.setSchema(null);
        registrationEvent.setRecordId(null);

        adapter.saveCacheEvent(registrationEvent);

        // load every directly mapped model
        for (Class modelClass : DIRECTLY_MAPPED_MODELS.values()) {
            loadCache(adapter, preloadedCacheMaps, modelClass);
        }

        // publish the preloaded cache maps; later cache event processing starts after the
        // registration entry, so the changes made while loading are replayed on them
        synchronized (cacheLock) {
            // Cursor and maps are set together under the lock, so event processing never applies
            // events against maps loaded at a different point.
            lastCacheEventId = registrationEvent.getId();
            cacheMaps = preloadedCacheMaps;
        }

        logger.info("Loaded initial cache data (" + (System.currentTimeMillis() - start) + "ms).");
    }

    /**
     * Queries for all cache events after {@code lastCacheEventId}, and invokes
     * {@link #processCacheEvents(List)}.
     *
     * @throws AdapterException
     */
    public void processCacheEvents() throws AdapterException {
        // The whole fetch and apply runs under cacheLock, so concurrent callers cannot advance
        // lastCacheEventId past events they have not applied. Nothing happens unless caching is
        // both enabled and preloaded.
        synchronized (cacheLock) {
            if (isCachingEnabled() && cacheMaps != null) {
                long start = System.currentTimeMillis();

                Adapter adapter = getSystemAdapter();
                List<CacheEvent> cacheEvents = new ArrayList<CacheEvent>();
                RecordList<CacheEvent> pagedCacheEvents;

                // Fetches pages of at most 1000 events in ascending id order, each page starting
                // after the last id seen. The loop repeats while a page's count() exceeds its
                // size(), that is while the limit cut the page short. With 2500 pending events the
                // pages hold 1000, 1000 and 500, and on the third count equals size, which ends
                // the loop.
                do {
                    pagedCacheEvents = adapter.retrieveCacheEvents(
                        CacheEvent.ID.greaterThan(lastCacheEventId),
                        Clause.limit(1000),
                        Clause.orderBy(CacheEvent.ID.ascending));

                    // All pages are gathered before compaction, so repeated events for one record
                    // are merged across page boundaries.
                    cacheEvents.addAll(pagedCacheEvents);

                    // if no events were returned, the last event id stays unchanged
                    if (pagedCacheEvents.last() != null) {
                        lastCacheEventId = pagedCacheEvents.last().getId();
                    }
                } while (pagedCacheEvents.count() > pagedCacheEvents.size());

                // Compaction keeps one event per schema and record id, the last one fetched.
                // Because pages are ascending, a change followed by a delete of the same record
                // leaves only the delete.
                CacheEventCompactor compactor = new CacheEventCompactor();
                compactor.addAll(cacheEvents);
                ArrayList<CacheEvent> compactedCacheEvents = compactor.getCompactedEvents();

                // Java monitors are reentrant, so the nested synchronized block in the list
                // overload does not block this thread.
                processCacheEvents(compactedCacheEvents);

                if (logger.isTraceEnabled()) {
                    long duration = System.currentTimeMillis() - start;
                    logger.trace("Processed " + cacheEvents.size() + " cache events for " + compactedCacheEvents.size() + " records (" + duration + "ms).");
                }
            }
        }
    }

    /**
     * Convenience method that delegates to {@link #processCacheEvents(List)}.
     *
     * @param cacheEvents
     * @throws AdapterException
     */
    public void processCacheEvents(CacheEvent ... cacheEvents) throws AdapterException {
        // Lets a caller apply chosen events directly; like the list overload, it does not move
        // lastCacheEventId.
        processCacheEvents(Arrays.asList(cacheEvents));
    }

    /**
     * Updates the cache using the given list of cache events.
     *
     * @param cacheEvents
     * @throws AdapterException
     */
    public void processCacheEvents(List<CacheEvent> cacheEvents) throws AdapterException {
        // Each non-delete event triggers a fresh genericRetrieve of the record, so the cache gets
        // the record's current server state rather than data carried by the event. That is why
        // applying only the last event per record is enough. Deletes remove entries by record id,
        // and events for unmapped schemas are skipped.
        synchronized (cacheLock) {
            if (isCachingEnabled() && cacheMaps != null) {
                Adapter adapter = getSystemAdapter();
                Class modelClass;

                for (CacheEvent event : cacheEvents) {
                    if (DIRECTLY_MAPPED_MODELS.containsKey(event.getSchema())) {
                        modelClass = DIRECTLY_MAPPED_MODELS.get(event.getSchema());

                        if (!event.isDelete()) {
                            storeCacheEntry(cacheMaps, adapter.genericRetrieve(modelClass, event.getRecordId()), false);
                        } else {
                            removeCacheEntry(cacheMaps, modelClass, event.getRecordId());
                        }
                    }
                }
            }
        }
    }
    
    /*---------------------------------------------------------------------------------------------
     * UTILITY METHODS
     *-------------------------------------------------------------------------------------------*/
    
    public void cleanup() {
        // Logs out only the calling thread's system user; users held by other threads are
        // untouched.
        systemContext.cleanup();
    }

    /**
     * Stops the monitor thread, then logs out the calling thread's system user.
     */
    public void teardown() {
        terminateCacheMonitor();
        cleanup();
    }

    /**
     * terminate() can block and be interrupted; the interrupt flag is restored so the caller's
     * thread still sees the interruption.
     */
    private void terminateCacheMonitor() {
        if (cacheMonitor != null) {
            try {
                cacheMonitor.terminate();
            } catch (InterruptedException e) {
                logger.warn("Thread interruption in " + CacheEventMonitorThread.class.getName() + ".terminate():", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
     * PRIVATE UTILITY METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Generically loads the cache entries for a given model class.
     *
     * @param <T>
     * @param systemAdapter
     * @param cacheMaps
     * @param modelClass
     * @throws AdapterException
     */
    private static <T extends ArsModel> void loadCache(Adapter systemAdapter, ConcurrentHashMap<Class, CacheMap> cacheMaps, Class<T> modelClass) throws AdapterException {
        /* --- get all records --- */

        long startTime = System.currentTimeMillis();

        // get all the records for the model
        RecordList<T> records = systemAdapter.genericRetrieveMultiple(modelClass, new Query());

        ArsModelMetadata metadata = ArsModelMetadata.getMetadata(modelClass);
        // Sizes the map for one entry per record per index: 200 records with 3 cache indexes give
        // a size hint of 600.
        CacheMap<T> cacheMap = new CacheMap<T>(records.size() * metadata.getCacheIndexes().size());

        // The map is registered before records are stored, so storeCacheEntry finds it instead of
        // creating a default-sized one.
        cacheMaps.put(modelClass, cacheMap);

        for (T record : records) {
            storeCacheEntry(cacheMaps, record, true);
        }

        /* --- debug report --- */

        if (logger.isDebugEnabled()) {
            logger.debug(
                "Loaded " + records.count() + " cache " +
                (records.count() == 1 ? "entry" : "entries") + " for the " +
                modelClass.getSimpleName() + " record " +
                "cache (" + (System.currentTimeMillis() - startTime) + "ms).");
        }
    }

    /**
     * Generically stores a cache entry in the given cache maps for the model class
     * of {@code model}. If a cache map does not exist for the model class, one
     * will be created.
     * 
     * If {@code isPreload} is true, non-unique index entries are stored with
     * {@code preloadPut} and no trace message is logged.
     * 
     * @param <T> the model type
     * @param cacheMaps the cache maps (concurrent-safe map of concurrent-safe cache map instances)
     * @param model the model instance to cache
     * @param isPreload indicates whether caching is occurring during the preload process
     */
    private static <T extends ArsModel> void storeCacheEntry(ConcurrentHashMap<Class, CacheMap> cacheMaps, T model, boolean isPreload) {
        long startTime = System.currentTimeMillis();

        ArsModelMetadata metadata = ArsModelMetadata.getMetadata(model.getClass());
        CacheMap<T> cacheMap = cacheMaps.get(model.getClass());

        // If no map exists for the class, a new one is offered with putIfAbsent. When another
        // thread won the race, its map is used, so entries are never split across two maps.
        if (cacheMap == null) {
            cacheMap = new CacheMap<T>();

            CacheMap<T> existingCacheMap = cacheMaps.putIfAbsent(model.getClass(), cacheMap);

            if (existingCacheMap != null) {
                cacheMap = existingCacheMap;
            }
        }

        // The previously cached version, found by its id key; null means the record is new and
        // there are no stale keys to remove.
        T cachedModel = cacheMap.get(metadata.getIdCacheKey(model));

        // generically iterate over cache indexes
        for (CacheIndex cacheIndex : metadata.getCacheIndexes()) {
            if (cacheIndex.isUnique()) {
                CacheKey.UniqueCacheKey modelCacheKey = (CacheKey.UniqueCacheKey) cacheIndex.getCacheKey(model);

                if (cachedModel != null) {
                    CacheKey.UniqueCacheKey cachedModelCacheKey = (CacheKey.UniqueCacheKey) cacheIndex.getCacheKey(cachedModel);

                    // if the key has changed, then remove the stale index
                    if (ObjectUtils.notEqual(cachedModelCacheKey, modelCacheKey)) {
                        cacheMap.remove(cachedModelCacheKey);
                    }
                }

                // A unique key maps to a single record, so put replaces whatever was stored there.
                cacheMap.put(modelCacheKey, model);
            } else {
                // A non-unique key holds several records told apart by id. If an indexed value
                // changed, say from A to B, this record's id is removed from the A entry only,
                // leaving other records under A in place, and is then added under B.
                CacheKey.NonUniqueCacheKey modelCacheKey = (CacheKey.NonUniqueCacheKey) cacheIndex.getCacheKey(model);

                if (cachedModel != null) {
                    CacheKey.NonUniqueCacheKey cachedModelCacheKey = (CacheKey.NonUniqueCacheKey) cacheIndex.getCacheKey(cachedModel);

                    // if the key has changed, then remove the stale index
                    if (ObjectUtils.notEqual(cachedModelCacheKey, modelCacheKey)) {
                        String cachedModelId = cachedModel.getModelAttribute(metadata.getIdField());
                        cacheMap.remove(cachedModelCacheKey, cachedModelId);
                    }
                }

                String modelId = model.getModelAttribute(metadata.getIdField());

                if (isPreload) {
                    cacheMap.preloadPut(modelCacheKey, modelId, model);
                } else {
                    cacheMap.put(modelCacheKey, modelId, model);
                }
            }
        }

        // Trace messages tell a new entry from an update and are not written during preload.
        if (!isPreload && logger.isTraceEnabled()) {
            if (cachedModel == null) {
                logger.trace("Created cache entry for " + model.getClass().getSimpleName() +
                    " record " + model.getModelAttribute(metadata.getIdField()) +
                    " (" + (System.currentTimeMillis() - startTime) + "ms).");
            } else {
                logger.trace("Updated cache entry for " + model.getClass().getSimpleName() +
                    " record " + model.getModelAttribute(metadata.getIdField()) +
                    " (" + (System.currentTimeMillis() - startTime) + "ms).");
            }
        }
    }

    /**
     * Creates an empty map when the class has none, so removing from an unloaded class changes
     * nothing apart from the trace message.
     */
    private static <T extends ArsModel> void removeCacheEntry(ConcurrentHashMap<Class, CacheMap> cacheMaps, Class<T> modelClass, String id) {
        long startTime = System.currentTimeMillis();

        ArsModelMetadata metadata = ArsModelMetadata.getMetadata(modelClass);
        CacheMap<T> cacheMap = cacheMaps.get(modelClass);

        if (cacheMap == null) {
            cacheMap = new CacheMap<T>();

            CacheMap<T> existingCacheMap = cacheMaps.putIfAbsent(modelClass, cacheMap);

            if (existingCacheMap != null) {
                cacheMap = existingCacheMap;
            }
        }

        // The keys to remove come from the cached copy found by id, since the event carries only
        // the id. If nothing is cached under that id, no entry is touched.
        T cachedModel = cacheMap.get(metadata.getIdCacheKey(id));

        if (cachedModel != null) {
            // generically iterate over cache indexes
            for (CacheIndex cacheIndex : metadata.getCacheIndexes()) {
                if (cacheIndex.isUnique()) {
                    CacheKey.UniqueCacheKey cachedModelCacheKey = (CacheKey.UniqueCacheKey) cacheIndex.getCacheKey(cachedModel);
                    cacheMap.remove(cachedModelCacheKey);
                } else {
                    CacheKey.NonUniqueCacheKey cachedModelCacheKey = (CacheKey.NonUniqueCacheKey) cacheIndex.getCacheKey(cachedModel);
                    // Only this record's id is dropped from the non-unique key, so other records
                    // sharing the key stay cached.
                    cacheMap.remove(cachedModelCacheKey, id);
                }
            }
        }

        // Logged even when no entry was found for the id.
        if (logger.isTraceEnabled()) {
            logger.trace("Removed cache entry for " + modelClass.getSimpleName() + " record " + id +
                " (" + (System.currentTimeMillis() - startTime) + "ms).");
        }
    }

    /**
     * Maps each schema and record id pair to the latest event added. LinkedHashMap keeps the
     * position of a key's first event while replacing its value, so compacted events come out in
     * first-seen order.
     */
    private static class CacheEventCompactor {

        private final LinkedHashMap<ImmutablePair<String, String>, CacheEvent> map =
            new LinkedHashMap<ImmutablePair<String, String>, CacheEvent>();

        public void add(CacheEvent cacheEvent) {
            map.put(new ImmutablePair<String, String>(cacheEvent.getSchema(), cacheEvent.getRecordId()), cacheEvent);
        }

        public void addAll(Collection<CacheEvent> cacheEvents) {
            for (CacheEvent cacheEvent : cacheEvents) {
                map.put(new ImmutablePair<String, String>(cacheEvent.getSchema(), cacheEvent.getRecordId()), cacheEvent);
            }
        }

        /**
         * Returns a new list, so later additions to the compactor do not change it.
         */
        public ArrayList<CacheEvent> getCompactedEvents() {
            return new ArrayList<CacheEvent>(map.values());
        }
    }
}

/*
 * Holds one process-wide AdapterFactory in a static field. Setting and teardown are serialized on
 * a private lock, while the getter and cleanup read without locking and rely on the volatile field
 * for visibility.
 */
package com.norlelio.ksr.config;

import com.norlelio.ksr.adapter.AdapterFactory;

import org.apache.log4j.Logger;

public class AdapterFactoryManager {
    
    private static final Logger logger = Logger.getLogger(AdapterFactoryManager.class);
    
    private static final Object lock = new Object();
    
    /**
     * Volatile so that unlocked readers see the factory most recently set by another thread.
     */
    private volatile static AdapterFactory adapterFactory;
    
    public static AdapterFactory getAdapterFactory() {
        return adapterFactory;
    }
    
    public static void setAdapterFactory(AdapterFactory adapterFactory) {
        synchronized (lock) {
            AdapterFactoryManager.adapterFactory = adapterFactory;
            
            if (logger.isTraceEnabled()) {
                logger.trace(adapterFactory.getClass().getSimpleName()
                    +"#"+System.identityHashCode(adapterFactory)
                    +" singleton initialized.");
            }
        }
    }
    
    public static void cleanup() {
        // Read once into a local so that the null check and the cleanup call use the same instance
        // even if another thread replaces the field in between.
        AdapterFactory factory = getAdapterFactory();
        
        if (factory != null) {
            factory.cleanup();
        }
    }
    
    public static void teardown() {
        synchronized(lock) {
            if (adapterFactory != null) {
                // Teardown leaves the field set, so getAdapterFactory still returns this factory
                // afterwards.
                adapterFactory.teardown();
                
                if (logger.isTraceEnabled()) {
                    logger.trace(adapterFactory.getClass().getSimpleName()
                        +"#"+System.identityHashCode(adapterFactory)
                        +" has been terminated.");
                }
            }
        }
    }
}

package com.norlelio.ksr.adapter;

import com.bmc.arsys.apitransport.session.ApiThreadLocalStorageBlock;
import com.norlelio.core.v1.logging.LoggingUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Periodically preloads the adapter caches and, once they are preloaded, processes pending cache
 * events through the AdapterFactory until the thread is deactivated or interrupted.
 */
public class CacheEventMonitorThread extends Thread {

    private static final Logger logger = Logger.getLogger(CacheEventMonitorThread.class);
    private static final HashMap<String, Object> COMPONENT_CONTEXT = new HashMap<String, Object>() {{ put("Component", "CacheEventMonitor"); }};

    private final AdapterFactory adapterFactory;
    private Boolean isActive;
    /**
     * Zero or negative makes isActive false, so the loop never runs.
     */
    private Integer waitIntervalInMilleseconds;

    public CacheEventMonitorThread(AdapterFactory adapterFactory, Integer waitIntervalInMilliseconds) {
        this.adapterFactory = adapterFactory;
        this.waitIntervalInMilleseconds = waitIntervalInMilliseconds;
    }

    public boolean isActive() {
        // Null means not yet started; run() sets it true unless setActive ran first.
        return (isActive != null && isActive && waitIntervalInMilleseconds > 0);
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    public Integer getWaitIntervalInMilliseconds() {
        return this.waitIntervalInMilleseconds;
    }

    public void setWaitIntervalInMilliseconds(Integer waitIntervalInMilleseconds) {
        this.waitIntervalInMilleseconds = waitIntervalInMilleseconds;
    }

    @Override
    public void run() {
        LoggingUtils.setContext(COMPONENT_CONTEXT);
        try {
            // Mark the thread as active
            synchronized(this) {
                // Keeps a setActive(false) made before start so the thread exits at once.
                if (isActive == null) {
                    isActive = true;
                }
            }

            logger.info("==============================================");
            logger.info("The cache event monitor has been started.");
            logger.info("==============================================");

            while (isActive()) {
                try {
                    // No event processing until the caches are preloaded; a failed preload is
                    // retried every cycle.
                    if (!adapterFactory.isCachingPreloaded()) {
                        adapterFactory.preloadCaches();
                    } else {
                        // process the pending cache events
                        adapterFactory.processCacheEvents();
                    }
                } catch(Exception e) {
                    // Exceptions are logged so one failed cycle does not end the thread.
                    logger.error("There was a problem processing cache events.", e);
                }

                // sleep until next cycle
                sleep(waitIntervalInMilleseconds);
            }
        } catch (InterruptedException e) {
            isActive = false;
        } finally {
            logger.info("The cache event monitor has been stopped.\n\n");

            //cleanup thread local storage
            adapterFactory.cleanup();
            LoggingUtils.popContext();
            ApiThreadLocalStorageBlock.registerTLB(null);
        }
    }

    /**
     * Blocks until run() finishes; calling it from the monitor thread itself would never return.
     */
    public void terminate() throws InterruptedException {
        // Stop the thread
        isActive = false;
        // Interrupt the thread if sleeping so we can safely exit
        interrupt();
        // Wait until the thread has terminated
        join();
    }
}

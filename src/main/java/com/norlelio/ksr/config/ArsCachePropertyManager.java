/*
 * Installs one shared FormCache into both ArsHelper and ArsPrecisionHelper when the context
 * belongs to an admin user; otherwise it logs a warning and sets both global caches to null.
 */
package com.norlelio.ksr.config;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.caching.FormCache;

import org.apache.log4j.Logger;

public class ArsCachePropertyManager {
    
    private static final Logger logger = Logger.getLogger(ArsCachePropertyManager.class);
    
    public static void setContext(HelperContext context) throws Exception {
        if (context.isAdminUser()) {
            // A single instance is passed to both helpers so they share cached form data.
            FormCache globalCache = new FormCache(context);

            ArsHelper.setGlobalFormCache(globalCache);
            ArsPrecisionHelper.setGlobalFormCache(globalCache);
        }
        else {
            logger.warn("Kinetic Request user is not a Remedy Admin, unable to " +
                    "initialize global form cache.  This may cause performance " +
                    "issues.");
            
            ArsHelper.setGlobalFormCache(null);
            ArsPrecisionHelper.setGlobalFormCache(null);
        }
    }
}

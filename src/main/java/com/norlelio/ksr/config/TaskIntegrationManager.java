/*
 * Holds one process-wide TaskIntegrator in a static field guarded by a lock for writes.
 * buildTaskIntegrator makes a new instance from the HelperContext's credentials, server and ports
 * plus a host identification string, but does not store it; the caller passes it to
 * setTaskIntegrator. cleanup and teardown act on the stored instance only when one is set, and
 * teardown runs under the same lock as setTaskIntegrator.
 */
package com.norlelio.ksr.config;

import com.kd.arsHelpers.HelperContext;
import com.norlelio.core.v1.environment.SystemInfo;
import com.norlelio.request.task.TaskIntegrator;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TaskIntegrationManager {

    private static final Logger logger = Logger.getLogger(TaskIntegrationManager.class);
    private static final Object lock = new Object();
    /**
     * Volatile so getTaskIntegrator, which reads without the lock, sees the instance most recently
     * stored by setTaskIntegrator.
     */
    private static volatile TaskIntegrator taskIntegrator = null;

    public static TaskIntegrator getTaskIntegrator() {
        return taskIntegrator;
    }

    public static void setTaskIntegrator(TaskIntegrator taskIntegrator) {
        synchronized (lock) {
            TaskIntegrationManager.taskIntegrator = taskIntegrator;

            if (logger.isTraceEnabled()) {
                logger.trace(taskIntegrator.getClass().getSimpleName() + "#" + System.identityHashCode(taskIntegrator) +
                    " singleton initialized.");
            }
        }
    }

    public static TaskIntegrator buildTaskIntegrator(HelperContext helperContext) {
        // Build the information based on the HelperContext from core
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("Username", helperContext.getUserName());
        properties.put("Password", helperContext.getPassword());
        properties.put("Server", helperContext.getServerName());
        // The properties map holds only strings, so both ports are turned into decimal strings
        // with String.valueOf.
        properties.put("Port", String.valueOf(helperContext.getTcpPort()));
        properties.put("Rpc", String.valueOf(helperContext.getRpcPort()));
        // Identification is the host info and the JVM working directory joined by a newline.
        String serverIdentification = SystemInfo.getHostInfo() + "\n" + System.getProperty("user.dir");

        // Return a new instance of the TaskIntegrator class
        return new TaskIntegrator(properties, serverIdentification);
    }

    public static void cleanup() {
        // Reads the field once into a local so the null check and the cleanup call act on the same
        // instance even if setTaskIntegrator runs at the same time.
        TaskIntegrator integrator = getTaskIntegrator();
        if (integrator != null) {
            integrator.cleanup();
        }
    }

    public static void teardown() {
        // Holding the lock stops a concurrent setTaskIntegrator from swapping the instance between
        // the null check and the teardown call.
        synchronized (lock) {
            if (TaskIntegrationManager.taskIntegrator != null) {
                TaskIntegrationManager.taskIntegrator.teardown();

                if (logger.isTraceEnabled()) {
                    logger.trace(taskIntegrator.getClass().getSimpleName() + "#" +
                        System.identityHashCode(taskIntegrator) + " has been terminated.");
                }
            }
        }
    }
}

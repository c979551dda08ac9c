package com.kd.ksr.ksl;

import com.norlelio.ksl.Evaluator;

/**
 * Static singleton for interacting with the Kinetic Security Layer.
 */
public class TemplateAccessEvaluator {
    private static final Object lock = new Object();
    /**
     * Volatile so that get(), which reads without the lock, sees the instance published by
     * prepare() or the null left by shutdown().
     */
    private static volatile Evaluator evaluator = null;
    
    /**
     * Get the Evaluator instance.
     * 
     * @return The Evaluator instance.
     */
    public static Evaluator get() {
        if (evaluator == null) {
            throw new IllegalStateException("Evaluator had not been prepared.");
        }
        return evaluator;
    }
    
    /**
     * Prepare the Evaluator singleton.
     * 
     * @param policyFilePath The path to the policy file.
     * @param loadPaths The array of additional policy load paths.
     */
    public static void prepare(String policyFilePath, String... loadPaths) {
        // Check and assignment share the lock so two concurrent prepare calls cannot both build an
        // Evaluator; a second call always throws instead.
        synchronized (lock) {
            if (evaluator != null) {
                throw new IllegalStateException("Evaluator was already prepared.");
            }
            evaluator = new Evaluator(policyFilePath, loadPaths);
        }
    }
    
    /**
     * Shutdown the Evaluator instance.
     */
    public static void shutdown() {
        synchronized (lock) {
            if (evaluator != null) {
                // The instance is shut down before the reference is cleared, and only while
                // holding the lock, so prepare cannot install a replacement mid-shutdown; calling
                // shutdown twice is a no-op.
                evaluator.shutdown();
                evaluator = null;
            }
        }
    }
}

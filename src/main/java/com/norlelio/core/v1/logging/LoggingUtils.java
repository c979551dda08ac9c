package com.norlelio.core.v1.logging;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.MDC;

/**
 * A per-thread logging context kept in log4j's MDC. setContext puts its entries into the MDC (for
 * example {"Component": "WebAccess"}, which ComponentFilter reads) and remembers the values they
 * replaced; popContext restores them. Calls nest, and each setContext must be matched by one
 * popContext on the same thread, usually in a finally block.
 */
public class LoggingUtils {
    /**
     * One stack per thread, holding the MDC values that each setContext replaced, so nested
     * contexts unwind in reverse order.
     */
    private static final ThreadLocal<Deque<Map<String,Object>>> previousContexts = new ThreadLocal<Deque<Map<String,Object>>>();

    public static void setContext(Map<String,Object> context) {
        Deque<Map<String,Object>> stack = previousContexts.get();
        if (stack == null) {
            stack = new ArrayDeque<Map<String,Object>>();
            previousContexts.set(stack);
        }
        // The replaced values; a null value means the key was not set.
        Map<String,Object> previous = new LinkedHashMap<String,Object>();
        for (Map.Entry<String,Object> entry : context.entrySet()) {
            // The current value is read before the put so that popContext can restore it; a key
            // that was not set records null and is removed again on pop.
            previous.put(entry.getKey(), MDC.get(entry.getKey()));
            // A null value in the context removes the key from the MDC while this context is
            // active.
            if (entry.getValue() == null) {
                MDC.remove(entry.getKey());
            } else {
                MDC.put(entry.getKey(), entry.getValue());
            }
        }
        stack.push(previous);
    }

    /**
     * Restores the MDC entries replaced by the last setContext of this thread. Does nothing when
     * there is no context to pop.
     */
    public static void popContext() {
        Deque<Map<String,Object>> stack = previousContexts.get();
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Map<String,Object> previous = stack.pop();
        for (Map.Entry<String,Object> entry : previous.entrySet()) {
            if (entry.getValue() == null) {
                MDC.remove(entry.getKey());
            } else {
                MDC.put(entry.getKey(), entry.getValue());
            }
        }
        // Dropping the empty stack clears the ThreadLocal, so a pooled thread keeps nothing once
        // every setContext has been popped.
        if (stack.isEmpty()) {
            previousContexts.remove();
        }
    }
}

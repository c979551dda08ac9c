package com.norlelio.profiling;

/**
 * Thrown by Profiler.stop when the stop does not match the innermost open call of the thread
 * (another name, or no open call at all). The message names both calls and where they were made.
 */
public class IllegalProfilerStateException extends Exception {
    /**
     * Checked, so callers of stop must handle a call that does not balance.
     */
    public IllegalProfilerStateException(String message) {
        super(message);
    }
}

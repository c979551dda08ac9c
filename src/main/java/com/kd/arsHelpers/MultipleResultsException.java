package com.kd.arsHelpers;

/**
 * Thrown when a query that expects a single record matches more than one.
 */
public class MultipleResultsException extends Exception {
    /**
     * The message is passed on unchanged, and no cause is attached.
     */
    public MultipleResultsException(String message) {
        super(message);
    }
}

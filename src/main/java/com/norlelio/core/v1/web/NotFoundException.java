package com.norlelio.core.v1.web;

/**
 * Thrown when a request names a route or item that does not exist.
 */
public class NotFoundException extends Exception {
    /**
     * A checked exception, so callers must catch or declare it.
     */
    public NotFoundException(String message) {
        super(message);
    }
}

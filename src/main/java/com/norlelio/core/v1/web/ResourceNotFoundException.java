package com.norlelio.core.v1.web;

/**
 * Thrown when a request names a resource (a file, a recording) that does not exist.
 */
public class ResourceNotFoundException extends Exception {
    /**
     * A checked exception, so callers must catch or declare it.
     */
    public ResourceNotFoundException(String message) {
        super(message);
    }
}

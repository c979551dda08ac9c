package com.norlelio.core.v1.web;

/**
 * Thrown when a request is missing required values or carries invalid ones.
 */
public class BadRequestException extends Exception {
    /**
     * A checked exception, so callers must catch or declare it.
     */
    public BadRequestException(String message) {
        super(message);
    }
}

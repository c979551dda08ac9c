package com.kd.arsHelpers;

/**
 * Thrown when an entry cannot be converted between SimpleEntry and the API's Entry, for example
 * for a field id the form does not have or a selection value that is not one of the field's
 * items. It is unchecked: the converting methods declare only ARException.
 */
public class TransformationException extends RuntimeException {
    /**
     * It passes straight through callers that catch only ARException.
     */
    public TransformationException(String message) {
        super(message);
    }
}

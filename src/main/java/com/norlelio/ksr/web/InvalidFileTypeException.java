package com.norlelio.ksr.web;

/**
 * Thrown when an uploaded file has an extension that is not one of the allowed file types.
 */
public class InvalidFileTypeException extends Exception {
    /**
     * Takes the message as given and keeps no cause.
     */
    public InvalidFileTypeException(String message) {
        super(message);
    }
}

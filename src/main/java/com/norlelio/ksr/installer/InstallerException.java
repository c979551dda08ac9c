package com.norlelio.ksr.installer;

/**
 * Used to indicate that an unrecoverable error was encountered during
 * installation.
 */
public class InstallerException extends Exception {

    /**
     * Constructor.
     *
     * @param cause The exception being wrapped.
     */
    public InstallerException(Exception cause) {
        // Wraps the cause without adding a message.
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param message The exception message.
     */
    public InstallerException(String message) {
        // For failures detected directly, with no underlying exception.
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message The exception message.
     * @param cause The exception being wrapped.
     */
    public InstallerException(String message, Exception cause) {
        // Keeps the cause for the log while adding installer context.
        super(message, cause);
    }

}

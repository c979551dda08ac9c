package com.norlelio.ksr.adapter;

/**
 * Checked error of the adapter: a server error while reading or saving model records (with the
 * server's message text), or a single-record query that matched more than one record.
 */
public class AdapterException extends Exception {
    public AdapterException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying server error as the cause, so its stack trace is not lost.
     */
    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}

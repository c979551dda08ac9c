package com.kd.ksr.locking;

/**
 * Checked error of submission locking: a template that is not lockable or needs authentication,
 * a lock held by someone else, or a failure to create, read or delete a lock record.
 */
public class LockException extends Exception {
    /**
     * Checked, so lock callers must handle or declare it. The cause form keeps the underlying
     * failure.
     */
    public LockException(String message) {
        super(message);
    }

    public LockException(String message, Throwable cause) {
        super(message, cause);
    }
}

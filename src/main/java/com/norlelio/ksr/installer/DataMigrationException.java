/*
 * Installer exception for data migration failures, built from a message, a cause, or both.
 */
package com.norlelio.ksr.installer;

public class DataMigrationException extends InstallerException {
    public DataMigrationException(Exception exception) {
        super(exception);
    }

    public DataMigrationException(String reason) {
        super(reason);
    }

    public DataMigrationException(String reason, Exception exception) {
        super(reason, exception);
    }
}

package com.norlelio.ksr.installer;

/**
 * An exception that takes place during the migration of the definitions.
 */
public class DefinitionMigrationException extends InstallerException
{
    /**
     * Wraps failures raised while migrating definitions.
     */
    public DefinitionMigrationException(String message) {
        super(message);
    }

    public DefinitionMigrationException(String message, Exception e) {
        super(message, e);
    }

    public DefinitionMigrationException(Exception e) {
        super(e);
    }

}

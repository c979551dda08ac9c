/*
 * Reports a group conflict found during data migration and extends DataMigrationException, so
 * handlers written for that type also catch it.
 */
package com.norlelio.ksr.installer;

public class GroupConflictException extends DataMigrationException {
    
    /*----------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *--------------------------------------------------------------------------------------------*/
    
    public GroupConflictException(String message) {
        super(message);
    }
    
    /**
     * Keeps the cause chained for diagnosis.
     */
    public GroupConflictException(String message, Exception e) {
        super(message, e);
    }

    public GroupConflictException(Exception e) {
        super(e);
    }
}

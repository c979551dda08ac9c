package com.kd.kineticSurvey.migration;

import java.util.List;

/**
 * The result of a FormComparison: the SimpleEntry records an import creates, overwrites and
 * deletes on one destination form. None of the lists is null.
 */
public class UpdatedRecords {
  /**
   * Raw lists of SimpleEntry records.
   */
  private final List recordsToCreate;
  private final List updatedRecords;
  private final List recordsToDelete;

  /**
   * The lists are stored as given, not copied, so they are shared with the caller.
   */
  public UpdatedRecords(List recordsToCreate, List updatedRecords, List recordsToDelete) {
    this.recordsToCreate = recordsToCreate;
    this.updatedRecords = updatedRecords;
    this.recordsToDelete = recordsToDelete;
  }

  /**
   * Returns the source records with no destination record of the same key. They carry no entry
   * id (and no field 1), so they are created with new ids.
   */
  public List getRecordsToCreate() {
    return recordsToCreate;
  }

  /**
   * Returns the source records that have a destination record of the same key. Each carries the
   * destination record's entry id (also as field 1), so the import overwrites that record.
   */
  public List getUpdatedRecords() {
    return updatedRecords;
  }

  /**
   * Returns the destination records with no source record of the same key, as read from the
   * destination (with their entry ids).
   */
  public List getRecordsToDelete() {
    return recordsToDelete;
  }
}

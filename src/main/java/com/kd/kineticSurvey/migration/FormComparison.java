package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares the records of one form in an import (the source) with the matching records on the
 * destination server, pairing them on a key field (the instance id, 179), and splits them into
 * records to create, to overwrite and to delete.
 */
public class FormComparison {
  /** The request id field, which the destination's merge uses as the id to overwrite. */
  private static final String REQUEST_ID_FIELD_ID = "1";

  private final List<SimpleEntry> sourceRecords;
  /**
   * A raw list. Each element is cast to SimpleEntry, so an element of another type throws
   * ClassCastException in buildUpdatedRecords.
   */
  private final List destinationRecords;
  private final String keyFieldId;

  /**
   * @param sourceRecords the records being imported
   * @param destinationRecords the destination's records of the same scope (SimpleEntry); null
   *        counts as none
   * @param keyFieldId the field the records are paired on
   */
  public FormComparison(List<SimpleEntry> sourceRecords, List destinationRecords, String keyFieldId) {
    this.sourceRecords = sourceRecords;
    this.destinationRecords = destinationRecords;
    this.keyFieldId = keyFieldId;
  }

  /**
   * Pairs the records on the key field: a source record with no destination record of the same
   * key is to be created (without an entry id); one with a destination record overwrites it (it
   * gets that record's entry id); a destination record with no source record of the same key, or
   * a second destination record of a key already paired, is to be deleted. A blank key pairs with
   * nothing. The source records are copied, not changed.
   */
  public UpdatedRecords buildUpdatedRecords() {
    // The LinkedHashMap keeps the destination order, so unpaired records are deleted in the order
    // they were read.
    Map<String,SimpleEntry> destinationByKey = new LinkedHashMap<String,SimpleEntry>();
    List recordsToDelete = new ArrayList();
    if (destinationRecords != null) {
      for (Object o : destinationRecords) {
        SimpleEntry destination = (SimpleEntry)o;
        String key = destination.getEntryFieldValue(keyFieldId);
        // The first record of a key is kept for pairing. For example, keys A, A and "" put the
        // second A and the blank record into the deletions.
        if (StringUtils.isBlank(key) || destinationByKey.containsKey(key)) {
          recordsToDelete.add(destination);
        } else {
          destinationByKey.put(key, destination);
        }
      }
    }

    List recordsToCreate = new ArrayList();
    List updatedRecords = new ArrayList();
    if (sourceRecords != null) {
      for (SimpleEntry source : sourceRecords) {
        String key = source.getEntryFieldValue(keyFieldId);
        // remove rather than get, so a destination record pairs with at most one source record. A
        // second source record with the same key is created instead.
        SimpleEntry destination = StringUtils.isBlank(key) ? null : destinationByKey.remove(key);
        if (destination == null) {
          recordsToCreate.add(copyWithEntryId(source, null));
        } else {
          updatedRecords.add(copyWithEntryId(source, destination.getEntryId()));
        }
      }
    }
    // This runs after the source loop, so only destination records left unpaired are deleted.
    recordsToDelete.addAll(destinationByKey.values());

    return new UpdatedRecords(recordsToCreate, updatedRecords, recordsToDelete);
  }

  /**
   * Copies a record with another entry id: with an id, field 1 is set to it; without, field 1 is
   * left out.
   */
  private static SimpleEntry copyWithEntryId(SimpleEntry source, String entryId) {
    SimpleEntry copy = new SimpleEntry(source.getFormName(), entryId);
    // A shallow copy: the SimpleEntryItems objects are shared with the source, so changing an item
    // changes both records.
    Hashtable items = new Hashtable(source.getEntryItems());
    // Any source request id is dropped. A created record carries none, and an overwritten one gets
    // the destination's id.
    items.remove(REQUEST_ID_FIELD_ID);
    if (entryId != null) {
      SimpleEntryItems requestId = new SimpleEntryItems();
      requestId.setFieldID(REQUEST_ID_FIELD_ID);
      // Typed CHAR because the entry id is text.
      requestId.setFieldType("CHAR");
      requestId.setValue(entryId);
      items.put(REQUEST_ID_FIELD_ID, requestId);
    }
    copy.setEntryItems(items);
    return copy;
  }
}

/*
 * Checks how FormComparison splits source records against destination records on a key field. A
 * source key that matches a destination record gives an update carrying the destination's id. A
 * source key with no match gives a create with no id. An unmatched destination record is a delete.
 * All records come from the entry helper.
 */
package com.kd.kineticSurvey.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.kd.arsHelpers.SimpleEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The create / update / delete split TemplateImport makes with FormComparison on the instance id
 * (179).
 */
public class FormComparisonTest {
    /**
     * Builds a question record with its key in field 179 and a name in field 700001833; field 1 is
     * set only when an id is given, so a null id leaves it empty.
     */
    private static SimpleEntry entry(String entryId, String instanceId, String name) {
        SimpleEntry entry = new SimpleEntry("KS_SRV_SurveyQuestion", entryId);
        if (entryId != null) entry.setEntryFieldValue("1", entryId);
        entry.setEntryFieldValue("179", instanceId);
        entry.setEntryFieldValue("700001833", name);
        return entry;
    }

    @Test
    public void recordsAreSplitOnTheKeyField() {
        // Source records carry the source server's request ids.
        List<SimpleEntry> source = Arrays.asList(
            entry("000000000000001", "KEY-A", "new name of A"),
            entry("000000000000002", "KEY-NEW", "only in the import"));
        SimpleEntry destA = entry("000000000000077", "KEY-A", "old name of A");
        SimpleEntry destGone = entry("000000000000078", "KEY-GONE", "only on the destination");
        List destination = new ArrayList(Arrays.asList(destA, destGone));

        // KEY-A is on both sides, KEY-NEW only in the source and KEY-GONE only in the destination,
        // so each of the three lists gets exactly one record.
        UpdatedRecords records = new FormComparison(source, destination, MigrationConstants.KS_KEY_FIELD_ID)
            .buildUpdatedRecords();

        assertEquals(1, records.getUpdatedRecords().size());
        SimpleEntry update = (SimpleEntry)records.getUpdatedRecords().get(0);
        // The update overwrites the destination record: its id, with the source's values.
        assertEquals("000000000000077", update.getEntryId());
        assertEquals("000000000000077", update.getEntryFieldValue("1"));
        assertEquals("new name of A", update.getEntryFieldValue("700001833"));

        assertEquals(1, records.getRecordsToCreate().size());
        SimpleEntry create = (SimpleEntry)records.getRecordsToCreate().get(0);
        // A create carries no id, so the merge gives it a new one.
        assertNull(create.getEntryId());
        assertNull(create.getEntryFieldValue("1"));
        assertEquals("KEY-NEW", create.getEntryFieldValue("179"));

        assertEquals(1, records.getRecordsToDelete().size());
        // assertSame: the delete is the destination's own object, not a copy.
        assertSame(destGone, records.getRecordsToDelete().get(0));

        // The source records themselves are left as they were.
        assertEquals("000000000000001", source.get(0).getEntryId());
        assertEquals("000000000000001", source.get(0).getEntryFieldValue("1"));
    }

    @Test
    public void noDestinationRecordsMeansAllCreates() {
        List<SimpleEntry> source = Arrays.asList(entry(null, "K1", "a"), entry(null, "K2", "b"));
        // A null destination list counts as having no records, so every source record becomes a
        // create.
        UpdatedRecords records = new FormComparison(source, null, "179").buildUpdatedRecords();
        assertEquals(2, records.getRecordsToCreate().size());
        assertTrue(records.getUpdatedRecords().isEmpty());
        assertTrue(records.getRecordsToDelete().isEmpty());
    }

    @Test
    public void duplicateDestinationKeyIsDeletedAndBlankKeyNeverPairs() {
        List<SimpleEntry> source = Arrays.asList(entry(null, "K1", "a"), entry(null, "", "blank"));
        // Two destination records share K1: the first in list order pairs with the source K1 and
        // the second is deleted; blank keys never pair, so the source blank record is created and
        // the destination blank record is deleted.
        SimpleEntry first = entry("000000000000010", "K1", "first");
        SimpleEntry second = entry("000000000000011", "K1", "second");
        SimpleEntry blank = entry("000000000000012", "", "blank");
        UpdatedRecords records = new FormComparison(source, Arrays.asList(first, second, blank), "179")
            .buildUpdatedRecords();
        assertEquals(1, records.getUpdatedRecords().size());
        assertEquals("000000000000010", ((SimpleEntry)records.getUpdatedRecords().get(0)).getEntryId());
        assertEquals(1, records.getRecordsToCreate().size());
        // The deletes keep the destination list order.
        assertEquals(Arrays.asList(second, blank), records.getRecordsToDelete());
    }
}

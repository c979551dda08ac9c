/*
 * Exercises ArsHelper and ArsPrecisionHelper against an AR server started in-process with one
 * imported form, converting between SimpleEntry and typed Entry objects in both directions.
 * startServer saves and clears both helpers' global form caches, starts the server, and imports
 * the form; stopServer stops it and puts the saved caches back, so the two must run as a pair.
 * Every test shares the static server, context and form, and entries are never deleted. Each query
 * therefore narrows by entry id, or by a description that only one test writes.
 */
package com.kd.arsHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.caching.FormCache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.ar.ArServer;

/**
 * Entries written and read through ArsHelper and ArsPrecisionHelper against the stand-in AR server:
 * SimpleEntry to Entry and back, field types, enum names, empty and absent fields, the total match
 * count and the single-entry rule.
 */
public class SimpleEntryArsHelperTest {
    private static final String FORM = "KS_TEST_SimpleEntryHelpers";
    /**
     * Status items are numbered from zero in this order: the number 2 reads back as Delete and the
     * name Active becomes 1, which the later tests rely on.
     */
    private static final String FORM_DEF = "{\"type\": \"Form\", \"name\": \"" + FORM + "\", \"fields\": ["
        + "{\"id\": 7, \"name\": \"Status\", \"type\": \"ENUM\", \"items\": [\"New\", \"Active\", \"Delete\"]},"
        + "{\"id\": 8, \"name\": \"Short Description\", \"type\": \"CHAR\", \"length\": 255},"
        + "{\"id\": 179, \"name\": \"instanceId\", \"type\": \"CHAR\", \"length\": 38},"
        + "{\"id\": 536870913, \"name\": \"Count\", \"type\": \"INTEGER\"},"
        + "{\"id\": 536870914, \"name\": \"Due\", \"type\": \"TIME\"}"
        + "]}";

    /**
     * Shared by all tests and created once in startServer, so a test's entries stay visible to the
     * tests after it.
     */
    private static ArServer server;
    private static HelperContext context;
    /**
     * Holds the caches found at class start so that stopServer can hand them back to the web
     * application.
     */
    private static FormCache webAppFormCache;
    private static FormCache webAppPrecisionFormCache;

    @BeforeClass
    public static void startServer() throws Exception {
        // A web application started by another test in this JVM keeps its own server's forms in the global cache.
        webAppFormCache = ArsHelper.getGlobalFormCache();
        // Cleared for the length of this class so that the helpers see this server's form rather
        // than forms cached from another server.
        ArsHelper.setGlobalFormCache(null);
        webAppPrecisionFormCache = ArsPrecisionHelper.getGlobalFormCache();
        ArsPrecisionHelper.setGlobalFormCache(null);
        // Started with port 0, and the context then connects to whatever port getPort reports.
        server = ArServer.start(0, "Demo", "demo");
        context = new HelperContext("Demo", "demo", "localhost", server.getPort(), 0);
        // The definition is imported from a file path, so the JSON is written to a temporary file
        // that is removed when the JVM exits.
        File def = File.createTempFile("simple-entry-helpers", ".def");
        def.deleteOnExit();
        Files.write(def.toPath(), FORM_DEF.getBytes(StandardCharsets.UTF_8));
        ARServerUser user = context.getContext();
        user.importDefFromFile(def.getAbsolutePath(), 33);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        ArsHelper.setGlobalFormCache(webAppFormCache);
        ArsPrecisionHelper.setGlobalFormCache(webAppPrecisionFormCache);
    }

    /**
     * The description is always set, and a null argument leaves that field out of the entry
     * entirely. The entry has no id, so the helper creates a record and returns the id it was
     * given.
     */
    private static String create(String description, String status, String count, String due) throws Exception {
        SimpleEntry entry = new SimpleEntry();
        entry.setFormName(FORM);
        entry.setEntryFieldValue("8", description);
        if (status != null) entry.setEntryFieldValue("7", status);
        if (count != null) entry.setEntryFieldValue("536870913", count);
        if (due != null) entry.setEntryFieldValue("536870914", due);
        return new ArsHelper(context, FORM).doSetSimpleEntry(entry, true);
    }

    @Test
    public void simpleEntryIsWrittenAndReadBackWithTypesAndEnumNames() throws Exception {
        String id = create("written", "Active", "42", "01/02/2020 10:20:30");
        assertNotNull(id);

        // Field 1 holds the entry id, so this qualification matches exactly the record just
        // created.
        SimpleEntry read = new ArsPrecisionHelper(context).getSingleSimpleEntry(FORM, "'1'=\"" + id + "\"");
        assertEquals(id, read.getEntryId());
        assertEquals(FORM, read.getFormName());
        assertEquals("written", read.getEntryFieldValue("8"));
        assertEquals("CHAR", read.getEntryFieldType("8"));
        assertEquals("written", read.getEntryFieldValueObject("8").getValue());
        // Enum values read back by name, whether written by name or by number.
        assertEquals("Active", read.getEntryFieldValue("7"));
        assertEquals("ENUM", read.getEntryFieldType("7"));
        assertEquals("42", read.getEntryFieldValue("536870913"));
        assertEquals("INTEGER", read.getEntryFieldType("536870913"));
        // The time is written and read as the same string, so the helper's date format must
        // survive a round trip unchanged.
        assertEquals("01/02/2020 10:20:30", read.getEntryFieldValue("536870914"));
        assertEquals("TIME", read.getEntryFieldType("536870914"));
        // The server fills the instance id.
        assertTrue(read.getEntryFieldValue("179").length() > 0);
    }

    @Test
    public void emptyFieldReadsEmptyAndAbsentFieldReadsNull() throws Exception {
        // Only the description is written, so Count exists on the form but holds no value.
        String id = create("empty count", null, null, null);
        SimpleEntry read = new ArsPrecisionHelper(context).getSingleSimpleEntry(FORM, "'1'=\"" + id + "\"");
        // A form field without a value reads as an empty string while its value object is null.
        assertEquals("", read.getEntryFieldValue("536870913"));
        assertNull(read.getEntryFieldValueObject("536870913"));
        // Status was never written yet reads New, the first item, because the server fills it.
        assertEquals("New", read.getEntryFieldValue("7"));
        // Field 999 is not on the form, so both its value and its type are null rather than empty.
        assertNull(read.getEntryFieldValue("999"));
        assertNull(read.getEntryFieldType("999"));
    }

    @Test
    public void entryWithIdUpdatesTheRecordAndEnumNumberIsAccepted() throws Exception {
        String id = create("before", "New", "1", null);
        // Giving the entry an id makes doSetSimpleEntry update that record instead of creating a
        // new one.
        SimpleEntry update = new SimpleEntry(FORM, id);
        update.setEntryFieldValue("8", "after");
        // A number is accepted in place of a name: 2 selects the third item, Delete.
        update.setEntryFieldValue("7", "2");
        assertEquals(id, new ArsHelper(context, FORM).doSetSimpleEntry(update, true));

        // The list is untyped, so each element must be cast to SimpleEntry.
        List list = new ArsHelper(context, FORM).doGetSimpleEntryList("'1'=\"" + id + "\"");
        assertEquals(1, list.size());
        SimpleEntry read = (SimpleEntry)list.get(0);
        assertEquals("after", read.getEntryFieldValue("8"));
        assertEquals("Delete", read.getEntryFieldValue("7"));
        assertEquals("1", read.getEntryFieldValue("536870913"));
    }

    @Test
    public void simpleEntryBecomesTypedEntryAndBack() throws Exception {
        ArsHelper helper = new ArsHelper(context, FORM);
        // The id is only carried through the conversion here, and nothing is written to the
        // server.
        SimpleEntry entry = new SimpleEntry(FORM, "000000000000099");
        entry.setEntryFieldValue("8", "typed");
        entry.setEntryFieldValue("7", "Active");
        entry.setEntryFieldValue("536870913", "7");
        // An empty Value converts to a field with a null value, which transformToSimpleEntry turns
        // back into an empty string.
        entry.setEntryFieldValue("536870914", new Value());

        Entry arsEntry = helper.transformToArsEntry(entry, context.getContext());
        assertEquals("000000000000099", arsEntry.getEntryId());
        assertEquals(DataType.CHAR, arsEntry.get(8).getDataType());
        assertEquals(DataType.ENUM, arsEntry.get(7).getDataType());
        assertEquals(1, arsEntry.get(7).getIntValue());
        assertEquals(DataType.INTEGER, arsEntry.get(536870913).getDataType());
        assertNull(arsEntry.get(536870914).getValue());

        SimpleEntry back = helper.transformToSimpleEntry(arsEntry);
        assertEquals("typed", back.getEntryFieldValue("8"));
        assertEquals("Active", back.getEntryFieldValue("7"));
        assertEquals("7", back.getEntryFieldValue("536870913"));
        assertEquals("", back.getEntryFieldValue("536870914"));
    }

    @Test
    public void unknownFieldEnumNameOrDateIsATransformationException() throws Exception {
        ArsHelper helper = new ArsHelper(context, FORM);
        SimpleEntry unknownField = new SimpleEntry();
        unknownField.setFormName(FORM);
        // 536870999 is not a field of the form, and the exception message must name the id.
        unknownField.setEntryFieldValue("536870999", "x");
        try {
            helper.transformToArsEntry(unknownField, context.getContext());
            fail("an unknown field must not convert");
        } catch (TransformationException expected) {
            assertTrue(expected.getMessage().contains("536870999"));
        }

        SimpleEntry unknownEnum = new SimpleEntry();
        unknownEnum.setFormName(FORM);
        unknownEnum.setEntryFieldValue("7", "Nonsense");
        try {
            helper.transformToArsEntry(unknownEnum, context.getContext());
            fail("an unknown selection name must not convert");
        } catch (TransformationException expected) {
            assertTrue(expected.getMessage().contains("Nonsense"));
        }

        SimpleEntry badDate = new SimpleEntry();
        badDate.setFormName(FORM);
        // Only the helper's own date format converts; any other text must fail rather than leave
        // the field empty.
        badDate.setEntryFieldValue("536870914", "2020-01-02");
        try {
            helper.transformToArsEntry(badDate, context.getContext());
            fail("a date not in the helper's format must not clear the field");
        } catch (TransformationException expected) {
            assertTrue(expected.getMessage().contains("2020-01-02"));
        }
    }

    @Test
    public void listCarriesTotalCountAndSingleEntryRefusesSeveralMatches() throws Exception {
        // Three records share the description counted, and their Count values are 1, 2 and 3.
        create("counted", null, "1", null);
        create("counted", null, "2", null);
        create("counted", null, "3", null);

        RecordCount count = new RecordCount();
        LinkedHashMap<String,String> sort = new LinkedHashMap<String,String>();
        // Sorting by Count in descending order puts 3 first.
        sort.put("536870913", "desc");
        // Only fields 1 and Count are requested, with at most 2 rows from offset 0. The
        // RecordCount still receives the full match count of 3, and field 8 comes back absent.
        SimpleEntry[] page = new ArsPrecisionHelper(context).getSimpleEntryList(FORM, "'8'=\"counted\"",
            new String[] {"1", "536870913"}, sort, 2, 0L, count);
        assertEquals(3, count.getValue());
        assertEquals(2, page.length);
        assertEquals("3", page[0].getEntryFieldValue("536870913"));
        assertEquals("2", page[1].getEntryFieldValue("536870913"));
        assertNull(page[0].getEntryFieldValue("8"));

        // The same qualification matches three records, so asking for a single entry must throw.
        try {
            new ArsPrecisionHelper(context).getSingleSimpleEntry(FORM, "'8'=\"counted\"");
            fail("three matches are not a single entry");
        } catch (MultipleResultsException expected) {
            // expected
        }
    }
}

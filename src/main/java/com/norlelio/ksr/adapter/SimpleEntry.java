package com.norlelio.ksr.adapter;

import java.util.LinkedHashMap;

/**
 * The adapter's plain record: field id to string value, in insertion order, with the name of the
 * schema (form) the record belongs to. Field 1 holds the request id of a saved record.
 */
public class SimpleEntry extends LinkedHashMap<Integer,String> {
    private final String schemaName;

    /**
     * The schema name is fixed here; the field values start empty.
     */
    public SimpleEntry(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }
}

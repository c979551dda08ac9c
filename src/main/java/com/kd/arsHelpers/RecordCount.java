package com.kd.arsHelpers;

/**
 * Out-parameter for a list query: when a caller passes one, ArsPrecisionHelper asks the server for
 * the total number of matching records and stores it here.
 */
public class RecordCount {
    /**
     * Stays 0 on a new instance until a count is stored.
     */
    private int value;

    public RecordCount() {
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

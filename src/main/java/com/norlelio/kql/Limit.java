package com.norlelio.kql;

/**
 * The LIMIT clause of a query: the largest number of records to return.
 */
public class Limit extends Clause {
    private Integer limit;

    public Limit(Integer limit) {
        this.limit = limit;
    }

    public Integer getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        // The value is not checked; a null limit renders as "LIMIT null".
        return "LIMIT " + limit;
    }
}

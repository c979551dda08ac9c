package com.norlelio.kql;

/**
 * The OFFSET clause of a query: the number of matching records to skip.
 */
public class Offset extends Clause {
    private Integer offset;

    public Offset(Integer offset) {
        this.offset = offset;
    }

    public Integer getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        // The value is not checked; a null offset renders as "OFFSET null".
        return "OFFSET " + offset;
    }
}

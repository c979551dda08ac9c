package com.norlelio.ksr.adapter;

import java.util.ArrayList;
import java.util.Collection;

/** This class extends the array list object and adds a count property. */
public class RecordList<T> extends ArrayList<T> {

    /**
     * The record count, which is set independently of the list size and
     * defaults to 0.
     */
    private Integer count = 0;

    public RecordList() {
        super();
    }

    public RecordList(Collection<? extends T> objects) {
        super(objects);
    }

    /**
     * This is the stored count, which can differ from size().
     */
    public Integer count() {
        return this.count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    /**
     * Returns null on an empty list instead of throwing.
     */
    public T first() {
        return size() > 0 ? (T) get(0) : null;
    }

    public T last() {
        return size() > 0 ? (T) get(size() - 1) : null;
    }
}

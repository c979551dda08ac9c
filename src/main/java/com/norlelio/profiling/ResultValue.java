/*
 * Sums the count and nanosecond time of the calls that share one attribute set; ResultGroup.values
 * builds it and then calls add once for each such call node.
 */
package com.norlelio.profiling;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The calls of one name with one set of attributes, summed. Times are in milliseconds.
 */
public class ResultValue {
    private final Map<String,String> attributes;
    private long count = 0;
    private long totalNanos = 0;

    ResultValue(Map<String,String> attributes) {
        // Copied, so later puts on the source attribute map do not change this value.
        this.attributes = new LinkedHashMap<String,String>(attributes);
    }

    void add(long count, long nanos) {
        this.count += count;
        this.totalNanos += nanos;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public long getCount() {
        return count;
    }

    public double getTotalTime() {
        // Divides by one million: 2,500,000 ns gives 2.5 ms.
        return totalNanos / 1000000.0;
    }

    public double getAverageTime() {
        return (count == 0) ? 0.0 : getTotalTime() / count;
    }
}

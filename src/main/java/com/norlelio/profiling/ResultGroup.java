package com.norlelio.profiling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A set of calls of one name from a Profile, for example all "Display Page" calls, that can be
 * narrowed by attributes (subgroup) and followed into the calls made inside them (children,
 * descendant). Counts and times are summed over the calls of the group; times are in
 * milliseconds.
 */
public class ResultGroup {
    private final String name;
    /**
     * Package-private so ResultRoot can group these calls directly.
     */
    final List<CallNode> calls;

    ResultGroup(String name, List<CallNode> calls) {
        this.name = name;
        this.calls = calls;
    }

    public String getName() {
        return name;
    }

    /**
     * The calls made directly inside the calls of this group, one group per call name, in the
     * order first seen.
     */
    public Collection<ResultGroup> children() {
        List<CallNode> children = new ArrayList<CallNode>();
        for (CallNode call : calls) {
            children.addAll(call.children);
        }
        // Children of different calls with the same name form one group, whatever their
        // attributes.
        return groupByName(children);
    }

    /**
     * The calls of the given name made directly inside the calls of this group (an empty group
     * when there are none).
     */
    public ResultGroup child(String callName) {
        for (ResultGroup child : children()) {
            if (child.getName().equals(callName)) {
                return child;
            }
        }
        // A missing name gives an empty group rather than null: count 0, total 0, average 0.
        return new ResultGroup(callName, new ArrayList<CallNode>());
    }

    /**
     * The calls of this group whose attributes have all the given values.
     */
    public ResultGroup subgroup(Map<String,String> attributeFilter) {
        List<CallNode> result = new ArrayList<CallNode>();
        for (CallNode call : calls) {
            boolean matches = true;
            // An empty filter keeps every call.
            for (Map.Entry<String,String> entry : attributeFilter.entrySet()) {
                // Objects.equals lets a null filter value match a call that lacks that attribute.
                if (!Objects.equals(call.attributes.get(entry.getKey()), entry.getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(call);
            }
        }
        return new ResultGroup(name, result);
    }

    /**
     * The calls of the given name among the calls of this group and, at any depth, the calls
     * made inside them. A matching call's own calls are not searched further, so no time is
     * counted twice.
     */
    public ResultGroup descendant(String callName) {
        List<CallNode> result = new ArrayList<CallNode>();
        for (CallNode call : calls) {
            collect(result, call, callName);
        }
        return new ResultGroup(callName, result);
    }

    /**
     * The calls of this group summed by distinct set of attributes.
     */
    public Collection<ResultValue> values() {
        // Keyed by the attribute map's content, so calls with equal attributes under different
        // parents sum into one value.
        Map<Map<String,String>,ResultValue> result = new LinkedHashMap<Map<String,String>,ResultValue>();
        for (CallNode call : calls) {
            ResultValue value = result.get(call.attributes);
            if (value == null) {
                value = new ResultValue(call.attributes);
                result.put(call.attributes, value);
            }
            value.add(call.count, call.totalNanos);
        }
        return new ArrayList<ResultValue>(result.values());
    }

    public long getCount() {
        long count = 0;
        for (CallNode call : calls) {
            count += call.count;
        }
        return count;
    }

    /**
     * The summed time of the calls, in milliseconds.
     */
    public double getTotalTime() {
        long nanos = 0;
        for (CallNode call : calls) {
            nanos += call.totalNanos;
        }
        // Nanoseconds to milliseconds: 120500000 ns is 120.5 ms.
        return nanos / 1000000.0;
    }

    /**
     * The average time of one call, in milliseconds; 0 when there are no calls.
     */
    public double getAverageTime() {
        long count = getCount();
        // Summed time over summed count: 120.5 ms over 3 calls is 40.167 ms.
        return (count == 0) ? 0.0 : getTotalTime() / count;
    }

    static List<ResultGroup> groupByName(List<CallNode> calls) {
        Map<String,List<CallNode>> byName = new LinkedHashMap<String,List<CallNode>>();
        for (CallNode call : calls) {
            List<CallNode> named = byName.get(call.name);
            if (named == null) {
                named = new ArrayList<CallNode>();
                // LinkedHashMap keeps the groups in the order the names first appear.
                byName.put(call.name, named);
            }
            named.add(call);
        }
        List<ResultGroup> result = new ArrayList<ResultGroup>();
        for (Map.Entry<String,List<CallNode>> entry : byName.entrySet()) {
            result.add(new ResultGroup(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    private static void collect(List<CallNode> result, CallNode call, String callName) {
        if (call.name.equals(callName)) {
            result.add(call);
        } else {
            for (CallNode child : call.children) {
                collect(result, child, callName);
            }
        }
    }
}

package com.norlelio.profiling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of an aggregated call graph: all calls of one name, with one set of attributes, made
 * at the same place in the graph (under the same parent node). Count and time are summed over
 * those calls. An open call has a node of its own, with its start time; its finished child calls
 * are merged into its children as they stop.
 */
class CallNode {
    final String name;
    final Map<String,String> attributes;
    final StackTraceElement caller;
    final long startTime;
    final long generation;
    long count;
    long totalNanos;
    final List<CallNode> children = new ArrayList<CallNode>();

    /**
     * An open call, started now.
     */
    CallNode(String name, StackTraceElement caller, long generation) {
        this.name = name;
        // An open call starts with no attributes; setAttribute fills them while it is open, before
        // it is merged.
        this.attributes = new LinkedHashMap<String,String>();
        this.caller = caller;
        // Used only as a difference: stop subtracts this from a later System.nanoTime reading.
        this.startTime = System.nanoTime();
        this.generation = generation;
    }

    /**
     * An aggregate node, holding no calls yet.
     */
    CallNode(String name, Map<String,String> attributes) {
        this.name = name;
        // Copied, so later changes to the given map do not change this node's grouping key.
        this.attributes = new LinkedHashMap<String,String>(attributes);
        this.caller = null;
        this.startTime = 0;
        this.generation = 0;
    }

    /**
     * Adds the finished call tree (count and time) into the children of this node, merging it
     * with the child of the same name and attributes.
     */
    void merge(CallNode call) {
        CallNode target = null;
        for (CallNode child : children) {
            // Attributes compare as maps, so insertion order does not matter: {a=1, b=2} merges
            // with {b=2, a=1}.
            if (child.name.equals(call.name) && child.attributes.equals(call.attributes)) {
                target = child;
                break;
            }
        }
        if (target == null) {
            target = new CallNode(call.name, call.attributes);
            children.add(target);
        }
        target.count += call.count;
        target.totalNanos += call.totalNanos;
        // Grandchildren merge under the target, not this node, so each call keeps its depth.
        for (CallNode grandchild : call.children) {
            target.merge(grandchild);
        }
    }

    /**
     * A deep copy, so a profile stays fixed while the profiler goes on recording.
     */
    CallNode copy() {
        CallNode result = new CallNode(name, attributes);
        result.count = count;
        result.totalNanos = totalNanos;
        for (CallNode child : children) {
            result.children.add(child.copy());
        }
        return result;
    }

    String describe() {
        return "\"" + name + "\"" + ((caller == null) ? "" : " (" + caller + ")");
    }
}

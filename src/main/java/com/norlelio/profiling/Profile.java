package com.norlelio.profiling;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The call graph recorded by a Profiler at one moment. Times are in milliseconds.
 */
public class Profile {
    private final List<CallNode> outermostCalls;

    Profile(List<CallNode> outermostCalls) {
        // Kept as given; buildProfile passes the children of a copy made for this profile alone.
        this.outermostCalls = outermostCalls;
    }

    /**
     * The graph: its children are the outermost calls, grouped by name.
     */
    public ResultRoot graph() {
        return new ResultRoot(outermostCalls);
    }

    /**
     * All calls at any depth: the children are grouped by call name, wherever the calls were
     * made.
     */
    public ResultRoot list() {
        // Depth first, a parent before its children, so groupByName meets the names in that order.
        List<CallNode> all = new ArrayList<CallNode>();
        addAll(all, outermostCalls);
        return new ResultRoot(all);
    }

    /**
     * Prints the graph with the calls grouped by name (all attributes together), one call name a
     * line, indented two spaces for each level:
     * "Display Page - count: 3, total: 120.500 ms, average: 40.167 ms".
     */
    public void printGroupedCallGraph(PrintStream stream) {
        for (ResultGroup group : graph().children()) {
            print(stream, group, "");
        }
    }

    private static void print(PrintStream stream, ResultGroup group, String indent) {
        stream.println(indent + group.getName()
            + " - count: " + group.getCount()
            + ", total: " + String.format("%.3f", group.getTotalTime()) + " ms"
            + ", average: " + String.format("%.3f", group.getAverageTime()) + " ms");
        for (ResultGroup child : group.children()) {
            print(stream, child, indent + "  ");
        }
    }

    private static void addAll(List<CallNode> result, List<CallNode> calls) {
        for (CallNode call : calls) {
            result.add(call);
            // A call and a call of the same name nested in it are both listed, so in list() their
            // times overlap.
            addAll(result, call.children);
        }
    }
}

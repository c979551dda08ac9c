package com.norlelio.profiling;

import java.util.Collection;
import java.util.List;

/**
 * The top of a Profile: its children are the profile's calls themselves (the outermost calls for
 * Profile.graph, every call for Profile.list), grouped by name.
 */
public class ResultRoot extends ResultGroup {

    ResultRoot(List<CallNode> calls) {
        super("", calls);
    }

    @Override
    public Collection<ResultGroup> children() {
        // Groups the profile's own calls, not their children, so the top level is not skipped.
        return groupByName(calls);
    }
}

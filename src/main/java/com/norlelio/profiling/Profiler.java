package com.norlelio.profiling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Times nested calls and aggregates them into a call graph. Each thread has its own stack of open
 * calls: start opens a call inside the innermost open call of the thread, and stop closes it.
 * When the outermost call of a thread stops, its tree is added to the graph, where calls with the
 * same name and attributes at the same place are summed (count and time). buildProfile returns a
 * copy of the graph.
 *
 * One profiler may be shared by all threads.
 */
public class Profiler {
    /**
     * One stack per thread, so start and stop need no lock; only the shared graph and generation
     * are guarded.
     */
    private final ThreadLocal<Deque<CallNode>> activeCallStacks = new ThreadLocal<Deque<CallNode>>();
    /** The aggregated graph: its children are the outermost calls. Guarded by this. */
    private final CallNode root = new CallNode("", Collections.<String,String>emptyMap());
    /** Raised by clear, so calls that were open during a clear are not added afterwards. */
    private long generation = 0;

    /**
     * Opens a call on the current thread.
     *
     * @param name The call name, for example "Display Page".
     * @param caller Where the call was made, reported when the calls do not balance.
     */
    public void start(String name, StackTraceElement caller) {
        Deque<CallNode> stack = activeCallStacks.get();
        if (stack == null) {
            stack = new ArrayDeque<CallNode>();
            activeCallStacks.set(stack);
        }
        long currentGeneration;
        // Read under the lock, since clear changes it from other threads.
        synchronized (this) {
            currentGeneration = generation;
        }
        // The call keeps the generation it began in; stop adds it to the graph only if no clear
        // came between.
        stack.push(new CallNode(name, caller, currentGeneration));
    }

    /**
     * Closes the innermost open call of the current thread, which must have the given name. If it
     * does not, or no call is open, all open calls of the thread are dropped (their timings could
     * not be trusted) and an IllegalProfilerStateException is thrown.
     */
    public void stop(String name, StackTraceElement caller) throws IllegalProfilerStateException {
        Deque<CallNode> stack = activeCallStacks.get();
        if (stack == null || stack.isEmpty()) {
            throw new IllegalProfilerStateException("Stop of \"" + name + "\""
                + ((caller == null) ? "" : " (" + caller + ")") + " with no open call.");
        }
        CallNode call = stack.peek();
        if (!call.name.equals(name)) {
            // Removed before throwing, so the next start on this thread begins a fresh stack.
            activeCallStacks.remove();
            throw new IllegalProfilerStateException("Stop of \"" + name + "\""
                + ((caller == null) ? "" : " (" + caller + ")") + " while the open call is "
                + call.describe() + "; the " + stack.size() + " open call(s) of the thread were dropped.");
        }
        stack.pop();
        // Each finished call counts once; its time is stop minus start, in nanoseconds.
        call.count = 1;
        call.totalNanos = System.nanoTime() - call.startTime;
        if (stack.isEmpty()) {
            // Removed once the stack is empty, so a thread holds no empty stack between outermost
            // calls.
            activeCallStacks.remove();
            synchronized (this) {
                // Calls started before the last clear are dropped, so a cleared graph gets no
                // earlier time.
                if (call.generation == generation) {
                    root.merge(call);
                }
            }
        } else {
            // Merged into the parent while the parent is still open; the parent carries it to the
            // graph when it stops.
            stack.peek().merge(call);
        }
    }

    /**
     * Sets an attribute on the innermost open call of the current thread; does nothing when no
     * call is open. Calls are summed separately for each set of attributes.
     */
    public void setAttribute(String name, String value) {
        Deque<CallNode> stack = activeCallStacks.get();
        if (stack != null && !stack.isEmpty()) {
            stack.peek().attributes.put(name, value);
        }
    }

    /**
     * Returns the names of the open calls of the current thread, outermost first.
     */
    public List<String> getActiveCallStack() {
        List<String> result = new ArrayList<String>();
        Deque<CallNode> stack = activeCallStacks.get();
        if (stack != null) {
            // ArrayDeque.push adds at the front, so the descending iterator walks outermost first.
            Iterator<CallNode> iterator = stack.descendingIterator();
            while (iterator.hasNext()) {
                result.add(iterator.next().name);
            }
        }
        return result;
    }

    /**
     * Discards the recorded graph and the open calls of the current thread. Calls still open on
     * other threads are not added when they stop.
     */
    public void clear() {
        synchronized (this) {
            root.children.clear();
            generation++;
        }
        // Only this thread's stack can be reached here; other threads' open calls are kept out by
        // the generation.
        activeCallStacks.remove();
    }

    /**
     * Returns a copy of the graph recorded so far.
     */
    public Profile buildProfile() {
        CallNode copy;
        synchronized (this) {
            copy = root.copy();
        }
        return new Profile(copy.children);
    }
}

/*
 * Records calls through Profiler's static API into a named Recording and checks the Profile built
 * from it. Global analytics is switched off before each test and restored afterwards; each test's
 * recording is ended and removed. One test nests a JSP call in two page calls for template T1,
 * adds a bare page call for T2, and checks counts, times, attribute subgroups, the flat list and
 * the printed graph. The other stops a root call while a child call is still open, checks the
 * reported exception and that the next root call records.
 */
package com.kd.ksr.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.norlelio.profiling.Profile;
import com.norlelio.profiling.ResultGroup;
import com.norlelio.profiling.ResultValue;

/**
 * A session recording as the servlets fill it (startRoot, start, setAttribute, stop) and as
 * DiagnosticsConsole reads it (graph, subgroup, descendant, list, values, printGroupedCallGraph).
 */
public class ProfilerTest {
    private Recording recording;
    /**
     * Whether global analytics was on before the test, so the After method turns it back on only
     * in that case.
     */
    private boolean globalAnalytics;

    /** The test's calls stay out of the server recording that other tests of the JVM may read. */
    @Before
    public void disableGlobalAnalytics() {
        globalAnalytics = Profiler.isGlobalAnalyticsEnabled();
        Profiler.disableGlobalAnalytics();
    }

    @After
    public void endRecording() {
        // recording is still null when a test fails before starting one, hence the check.
        Profiler.endRecording();
        if (recording != null) {
            Profiler.removeRecording(recording.getId());
        }
        if (globalAnalytics) {
            Profiler.enableGlobalAnalytics();
        }
    }

    @Test
    public void recordedCallsAreTimedAndAggregatedIntoTheCallGraph() throws Exception {
        recording = Profiler.startRecording("Test");
        // Two equal passes, each sleeping 20 ms inside the JSP call, so the two JSP calls total at
        // least 40 ms.
        for (int i = 0; i < 2; i++) {
            Call page = Profiler.startRoot("Display Page");
            page.setAttribute("Template Id", "T1");
            Call jsp = Profiler.start("Render JSP");
            jsp.setAttribute("JSP Page", "/display.jsp");
            Thread.sleep(20);
            jsp.stop();
            page.stop();
        }
        // A third page call with no children, so "Display Page" counts 3 but only 2 of them for
        // T1.
        Call other = Profiler.startRoot("Display Page");
        other.setAttribute("Template Id", "T2");
        other.stop();

        Profile profile = recording.getProfiler().buildProfile();
        assertEquals(3, profile.graph().child("Display Page").getCount());
        // Selecting Template Id T1 keeps the two page calls from the loop.
        ResultGroup page = profile.graph().child("Display Page").subgroup(Collections.singletonMap("Template Id", "T1"));
        assertEquals(2, page.getCount());
        ResultGroup jsp = page.descendant("Display Page").descendant("Render JSP");
        assertEquals(2, jsp.getCount());
        // Page time includes the nested JSP time, so it can never be less.
        assertTrue(jsp.getTotalTime() >= 40 && page.getTotalTime() >= jsp.getTotalTime());
        ResultValue jspValue = jsp.values().iterator().next();
        assertEquals("/display.jsp", jspValue.getAttribute("JSP Page"));
        // Both JSP calls share one attribute value, so their single value has the group's average.
        assertEquals(jsp.getAverageTime(), jspValue.getAverageTime(), 0.0001);

        // The template ids as DiagnosticsConsole.showProfile collects them, from calls at any depth
        Set<String> templateIds = new HashSet<String>();
        // The flat list reaches calls at any depth, so both template ids are found.
        for (ResultGroup group : profile.list().children()) {
            for (ResultValue value : group.values()) {
                if (value.getAttribute("Template Id") != null) {
                    templateIds.add(value.getAttribute("Template Id"));
                }
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("T1", "T2")), templateIds);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        profile.printGroupedCallGraph(new PrintStream(out, true));
        String graph = out.toString();
        // The printed graph puts the root line first and indents the child by two spaces.
        assertTrue(graph, graph.startsWith("Display Page - count: 3,") && graph.contains("\n  Render JSP - count: 2,"));
    }

    @Test
    public void anUnbalancedStopIsReportedAndTheNextRootCallRecords() {
        recording = Profiler.startRecording("Test");
        Call root = Profiler.startRoot("Submit Page");
        // Left open, so stopping the root below is unbalanced.
        Profiler.start("Validation");    // never stopped
        root.stop();

        assertEquals(1, recording.getIllegalProfilerStateExceptions().size());
        assertTrue(recording.getIllegalProfilerStateExceptions().get(0).toString().contains("\"Validation\""));
        // The unbalanced root call is reported, not counted.
        assertEquals(0, recording.getProfiler().buildProfile().graph().child("Submit Page").getCount());

        Call again = Profiler.startRoot("Submit Page");
        // Balanced this time, so the root and its child each count once.
        Profiler.start("Validation").stop();
        again.stop();
        ResultGroup submit = recording.getProfiler().buildProfile().graph().child("Submit Page");
        assertEquals(1, submit.getCount());
        assertEquals(1, submit.child("Validation").getCount());
    }
}

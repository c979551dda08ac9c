/*
 * Runs ParameterHandler's main with standard error captured and fails if anything was printed
 * there.
 */
package com.kd.kineticSurvey.impl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The redirect URL builder's self-check prints no failures. */
public class ParameterHandlerTest {
	@Test
	public void selfCheckPrintsNoFailures() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true, "UTF-8"));
		try {
			ParameterHandler.main(new String[0]);
		} finally {
			// Restored in finally, so the real stream comes back even if main throws.
			System.setErr(err);
		}
		assertEquals("", printed.toString("UTF-8"));
	}
}

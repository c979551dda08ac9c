package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;

import java.util.List;

public class DiffTaskTree extends Diff {

	// These are the fields that we need to pull data from
	private final String LABEL = "700001000";

	public void setup(String name, List c, List d, List u) {
		super.setup(name, c, d, u);
		super.setHumanName("Task Trees");
	}

	/* This prints out a diff of a particular item */
	protected String printItem(Object item) {
		SimpleEntry s = (SimpleEntry) item;
		return super.printItem(s.getEntryFieldValue(LABEL));
	}
	
}

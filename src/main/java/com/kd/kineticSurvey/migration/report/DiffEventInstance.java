package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;

import java.util.List;

public class DiffEventInstance extends Diff {

  // These are the fields that we need to pull data from
     private final String LABEL = "700000030";

	/**
	 * The row is labelled "Tasks" whatever form name was passed in.
	 */
	public void setup(String name, List c, List d, List u) {
		super.setup(name, c, d, u);
		super.setHumanName("Tasks");
	}

	/* This prints out a diff of a particular item */
	protected String printItem(Object item) {
		SimpleEntry s = (SimpleEntry) item;
		return super.printItem(s.getEntryFieldValue(LABEL));
	}
	
}

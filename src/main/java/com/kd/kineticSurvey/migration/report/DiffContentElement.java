package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;

import java.util.List;

public class DiffContentElement extends Diff {

    // These are the fields that we need to pull data from
       private final String LABEL = "1002";
       private final String TYPE = "700001202";

	/**
	 * The row is labelled "Elements"; items must be SimpleEntry records.
	 */
	public void setup(String name, List c, List d, List u) {
		super.setup(name, c, d, u);
		super.setHumanName("Elements");
	}

	/* This prints out a diff of a particular item */
	protected String printItem(Object item) {
		SimpleEntry s = (SimpleEntry) item;
		String result = "";
		if (
		        !(s.getEntryFieldValue(TYPE).equalsIgnoreCase("Question") ||
		          s.getEntryFieldValue(TYPE).equalsIgnoreCase("Button"))) {
    		StringBuilder sb = new StringBuilder();
    		sb.append(s.getEntryFieldValue(TYPE));
    		sb.append(": ");
    		sb.append(s.getEntryFieldValue(LABEL));
    		result = super.printItem(sb.toString());
		}
		return result;
	}
	
}

package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;

import java.util.List;

public class DiffAttributeInstance extends Diff {

  // These are the fields that we need to pull data from
     private final String TYPE = "710000069";
     private final String VALUE = "710000073";

	/**
	 * Items are expected to be SimpleEntry records; printItem casts them without a check.
	 */
	public void setup(String name, List c, List d, List u) {
		super.setup(name, c, d, u);
		super.setHumanName("Attributes");
	}

	/* This prints out a diff of a particular item */
	protected String printItem(Object item) {
		SimpleEntry s = (SimpleEntry) item;
		StringBuilder sb = new StringBuilder();
		sb.append("Type: ");
		sb.append(s.getEntryFieldValue(TYPE));
		sb.append(" - Value: ");
		sb.append(s.getEntryFieldValue(VALUE));
		return super.printItem(sb.toString());
	}
	
}

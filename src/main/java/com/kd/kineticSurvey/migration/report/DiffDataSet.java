package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;

import java.util.List;

public class DiffDataSet extends Diff {

    // These are the fields that we need to pull data from
       private final String NAME = "700000829";
       private final String LABEL = "700000810";

	/**
	 * The row is labelled "DataSets"; items must be SimpleEntry records.
	 */
	public void setup(String name, List c, List d, List u) {
		super.setup(name, c, d, u);
		super.setHumanName("DataSets");
	}

	/* This prints out a diff of a particular item */
	protected String printItem(Object item) {
		SimpleEntry s = (SimpleEntry) item;
		StringBuilder sb = new StringBuilder();
		sb.append("DataSet: ");
		sb.append(s.getEntryFieldValue(NAME));
		sb.append(" - Label: ");
		sb.append(s.getEntryFieldValue(LABEL));
		return super.printItem(sb.toString());
	}
	
}

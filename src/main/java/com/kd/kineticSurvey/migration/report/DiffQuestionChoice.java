package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;

import java.util.List;

public class DiffQuestionChoice extends Diff {

	// These are the fields that we need to pull data from
	private final String CHOICE_TYPE = "700000800";
    private final String VALUE = "700000810";

    /**
     * The row is labelled "Question Choices"; items must be SimpleEntry records.
     */
    public void setup(String name, List c, List d, List u) {
		super.setup(name, c, d, u);
		super.setHumanName("Question Choices");
	}

	/* This prints out a diff of a particular item */
	protected String printItem(Object item) {
		SimpleEntry s = (SimpleEntry) item;
        StringBuilder sb = new StringBuilder();
        sb.append("Type: ");
        sb.append(s.getEntryFieldValue(CHOICE_TYPE));
        sb.append(" - Value: ");
        sb.append(s.getEntryFieldValue(VALUE));
		return super.printItem(sb.toString());
	}
	
}

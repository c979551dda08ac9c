package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;

import java.util.List;

public class DiffCatalogCategories extends Diff {

  // These are the fields that we need to pull data from
     private final String CATALOG = "600000500";
     private final String CATEGORY = "700401900";

	/**
	 * The row is labelled "Catalog Categories"; items must be SimpleEntry records.
	 */
	public void setup(String name, List c, List d, List u) {
		super.setup(name, c, d, u);
		super.setHumanName("Catalog Categories");
	}

	/* This prints out a diff of a particular item */
	protected String printItem(Object item) {
		SimpleEntry s = (SimpleEntry) item;
        StringBuilder sb = new StringBuilder();
        sb.append("Catalog: ");
        sb.append(s.getEntryFieldValue(CATALOG));
        sb.append(" - Category: ");
        sb.append(s.getEntryFieldValue(CATEGORY));
		return super.printItem(sb.toString());
	}
	
}

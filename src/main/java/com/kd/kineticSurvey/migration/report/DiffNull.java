package com.kd.kineticSurvey.migration.report;

import java.util.List;

/**
 * A diff for forms that are processed but left out of the report.
 */
public class DiffNull extends Diff {

    public void setup(String name, List c, List d, List u) {
        super.setup(name, c, d, u);
    }

    /* Prints nothing for this form */
    protected String printDifferences() {
        // An empty string adds no row to the report table, although the lists are still stored by
        // setup.
        return "";
    }
}

/*
 * Renders the same four-cell row as Diff for items that are plain tree-name strings. If an
 * exception has been stored with setException before printDifferences runs, it also adds a
 * full-width warning row below. Each item is cast to String and escaped by Diff.printItem(String).
 */
package com.kd.kineticSurvey.migration.report;

import java.util.Iterator;
import java.util.List;

public class DiffTask4Tree extends Diff {

	/**
	 * Stays null unless setException is called, and while it is null no warning row is printed.
	 */
	private Exception task4ApiException;

	public void setup(String name, List c, List d, List u) {
		super.setup(name, c, d, u);
		super.setHumanName("Task 4+ Trees");
	}

	/* This prints out a diff of the form */
	protected String printDifferences() {
		StringBuilder out = new StringBuilder();

		out.append("<tr valign='top'>")
			.append(printFormName())
			.append(printItems(this.created))
			.append(printItems(this.deleted))
			.append("<td><ul class=\"list-unstyled\"><li>")
			.append(this.updated.size())
			.append((this.updated.size() == 1) ? (" item ") : (" items "))
			.append("will be overwritten</li></ul></td>")

			.append("</tr>")
		;

		// colspan 4 spans the four columns of the table that TemplateImportReport builds. The
		// message is escaped, and a null message shows as the text null.
		if (task4ApiException != null) {
			out
				.append("<tr valign='top' class='alert alert-warning'><td colspan='4'>")
				.append("Warning: ")
				.append(escapeHtml(task4ApiException.getMessage()))
				.append("</td></tr>")
			;
		}

		return out.toString();
	}

	protected String printItems(List formItems) {
		StringBuilder sb = new StringBuilder();
		sb.append("<td>");
		sb.append("<ul class=\"list-unstyled\">");
		Iterator i = formItems.iterator();
		while (i.hasNext()) {
			Object item = i.next();
			// item is typed Object, so this reaches the printItem(Object) override below.
			sb.append(printItem(item));
		}
		sb.append("</ul>");
		sb.append("</td>");
		return sb.toString();
	}
	
	protected String printItem(Object item) {
		// An element that is not a String throws ClassCastException. The super call binds at
		// compile time to Diff.printItem(String), which does the escaping.
		String treeName = (String) item;
		return super.printItem(treeName);
	}

	public void setException(Exception task4ApiException) {
		this.task4ApiException = task4ApiException;
	}

	/**
	 * A local copy is needed because Diff.escapeHtml is private and cannot be seen from here.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
}

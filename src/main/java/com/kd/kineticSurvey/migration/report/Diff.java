/*
 * Builds one HTML table row per form comparison: a name cell, a list of created items, a list of
 * deleted items and a count of updated items. setup must run before printDifferences, because all
 * three lists are read there and a null list throws. printItems walks a list and hands each
 * element to printItem(Object), which subclasses override to pull fields from an entry and pass a
 * String to printItem(String) for escaping. The base printItem(Object) yields an empty list item.
 */
package com.kd.kineticSurvey.migration.report;

import java.util.Iterator;
import java.util.List;

public class Diff {

	/**
	 * Text shown in the row's first cell. setup sets it to the form name, and setHumanName can
	 * replace it afterwards while formName keeps the original.
	 */
	private String humanName;
	private String formName;
	/**
	 * These are kept by reference, not copied. created and deleted are printed item by item, while
	 * updated is only counted.
	 */
	protected List created;
	protected List deleted;
	protected List updated;

	/**
	 * Subclasses call this first and then setHumanName, so the display name they set is not
	 * overwritten here.
	 */
	public void setup(String name, List c, List d, List u) {
		this.formName = name;
		this.humanName = name;
		this.created = c;
		this.deleted = d;
		this.updated = u;
	}

	public String getFormName(){
		return formName;
	}

	public void setHumanName(String name) {
		this.humanName = name;
	}

	public String getHumanName() {
		return this.humanName;
	}

	/* This prints out the table cell holding the form's display name */
	protected String printFormName() {
		StringBuilder out = new StringBuilder();
		out.append("<td>");
		out.append(escapeHtml(this.humanName));
		out.append("</td>");
		return out.toString();
	}


	/* This prints out a diff of the form */
	protected String printDifferences() {
		StringBuilder out = new StringBuilder();

		out.append("<tr valign='top'>");
		out.append(printFormName());
		out.append(printItems(this.created));
		out.append(printItems(this.deleted));

		out.append("<td><ul class=\"list-unstyled\"><li>");
		out.append(this.updated.size());
		// For example, a size of 1 gives "1 item will be overwritten", and 0 or 3 give "items".
		if (this.updated.size() == 1) {
			out.append(" item ");
		} else {
			out.append(" items ");
		}
		out.append("will be overwritten</li></ul></td>");

		out.append("</tr>");
		return out.toString();
	}

	protected String printItems(List formItems) {
		StringBuilder sb = new StringBuilder();
		sb.append("<td>");
		sb.append("<ul class=\"list-unstyled\">");
		Iterator i = formItems.iterator();
		while (i.hasNext()) {
			Object item = i.next();
			// item is typed Object, so this always dispatches to the printItem(Object) override,
			// even when the element is a String.
			sb.append(printItem(item));
		}
		sb.append("</ul>");
		sb.append("</td>");
		return sb.toString();
	}
	
	protected String printItem(Object item) {
		return "<li></li>";
	}

	protected String printItem(String item) {
		// Escaping here covers every subclass that routes its text through this overload.
		return "<li>" + escapeHtml(item) + "</li>";
	}

	/**
	 * Replaces five characters, so "a<b" becomes "a&lt;b". A null input returns null, which
	 * StringBuilder.append writes as the text null.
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

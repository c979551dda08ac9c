/*
 * Writes an HTML import-confirmation page into a caller-supplied StringBuilder. It starts with
 * details read from an info file in the import directory and a fixed list of actions. Next comes a
 * four-column table with one row block from each Diff, and last a footer constant. Values read
 * from the file are escaped before output. If the file cannot be read, those details are left out
 * and the rest of the page is still built.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.kineticSurvey.migration.MigrationConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TemplateImportReport {
    private static final org.apache.log4j.Logger logger = Logger.getLogger(TemplateImportReport.class);
    /**
     * Prefix put in front of this class's debug log messages.
     */
    private static String loggerID = "MIGN::RPT::";

    /**
     * The sections are appended in this fixed order, and nothing is returned.
     */
    public void runReport(StringBuilder sb, File importFiles, List<Diff> formDiffs){

    	diffReportInfo(sb, importFiles);
        diffReportDetails(sb, formDiffs);
        diffReportFooter(sb);
    }

    private void diffReportInfo(StringBuilder sb, File importFiles){

    	HashMap<String, String> infos = new HashMap<String, String>();
    	File infoFile = null;
    	BufferedReader br = null;
    	try {
    		// The info file name is a constant placed inside the given directory's absolute path.
    		infoFile = new File(importFiles.getAbsolutePath() + File.separatorChar + MigrationConstants.EXPORT_INFO);
    		br = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));
    		for(String line = br.readLine(); line != null; line = br.readLine()){
    			// The limit of 2 splits only at the first colon, so "TEMPLATE NAME:My:Form" gives
    			// key "TEMPLATE NAME" and value "My:Form".
    			String[] kv = line.split(":", 2);
    			// Lines with no colon are skipped. For a repeated key, the later line wins.
    			if(kv != null && kv.length == 2){
    				infos.put(kv[0], kv[1]);
    			}
    		}
    		br.close();
    	}catch(Exception e){
    		// Any failure, such as a missing file, is logged only at debug level. Pairs read
    		// before the failure are kept.
    		if(logger.isDebugEnabled()) logger.debug(loggerID + e.toString());
    	}

		// Each pair holds the key expected in the file and the label printed before its value, and
		// list order sets display order. Keys must match exactly, and values are not trimmed, so
		// "EXPORTED ON: x" keeps its leading space.
		LinkedList<String[]> labels = new LinkedList<String[]>();
		labels.add(new String[]{"TEMPLATE NAME"," Template Name: "});
		labels.add(new String[]{"ARSERVER EXPORTED FROM"," Created From: "});
		labels.add(new String[]{"EXPORTED ON", " Created On: "});

		// This banner is written every time, whatever the info file held.
		sb.append("<span class='warn'>***** WARNING *****<span class='needspace warn'>This template exists on the destination Remedy server!</span></span>");
		sb.append("<div class='msgHd'>");
			sb.append("<h3>Import File Information</h3>");
			sb.append("<ul>");
				for(String[] label:labels){
					// Keys that are absent are skipped, so an empty or unread file leaves an empty
					// list.
					if(infos.containsKey(label[0])){
						sb.append("<li>");
						sb.append(label[1]);
						sb.append(escapeHtml(infos.get(label[0])));
						sb.append("</li>");
					}
				}
			sb.append("</ul>");
		sb.append("</div>");
		sb.append("<div class='msgInfo'>");
			sb.append("<h3>The following actions will be performed by the import process:</h3>");
			sb.append("<ul>");
				sb.append("<li>New records will be created.</li>");
				sb.append("<li>Records marked to be removed will be <span class='warn'>deleted</span> from the server.</li>");
				sb.append("<li class='warn'>If any questions or question choices are to be deleted, existing answers related to these questions will also be deleted.</li>");
				sb.append("<li>All remaining existing records will be overwritten with data from the import file.</li>");
			sb.append("</ul>");
		sb.append("</div>");
    }

    private void diffReportDetails(StringBuilder sb, List<Diff> formDiffs){

    	sb.append("<div class='msgDetails'>");
			// HTML Breakout of Differences
			sb.append("<table width='99%' border='0'>");
			// The four columns line up with the name, created, deleted and updated cells each Diff
			// row emits.
			sb.append("<col width='*' align='left'/>");
			sb.append("<col class='create' width='25%' align='left'/>");
			sb.append("<col class='delete' width='25%' align='left'/>");
			sb.append("<col class='update' width='25%' align='left'/>");

			sb.append("<thead>");
			sb.append("<tr>");
			sb.append("<th class='form' align='left'>Item</th><th class='create' align='left'>New</th><th class='delete' align='left'>Remove</th><th class='update' align='left'>Update</th>");
			sb.append("</tr>");
			sb.append("</thead>");

			// Output Report
			sb.append("<tbody>");
			StringBuilder out = new StringBuilder();
			// Rows come out in list order. A DiffNull adds nothing, and a DiffTask4Tree may add an
			// extra warning row.
			Iterator i = formDiffs.iterator();
			while (i.hasNext()) {
				// Each element must be a Diff. The protected printDifferences can be called here
				// because both classes share a package.
				Diff d = (Diff) i.next();
				out.append(d.printDifferences());
			}
			sb.append(out.toString());
			sb.append("</tbody>");
			sb.append("</table>");

    	sb.append("</div>");
    }

    private void diffReportFooter(StringBuilder sb){
    	// The constant is appended as is, without escaping.
    	sb.append(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ);
    }

    /**
     * Same five-character escaping as in Diff. A null input returns null.
     */
    private static String escapeHtml(String s) {
    	if (s == null) {
    		return null;
    	}
    	StringBuilder out = new StringBuilder(s.length());
    	for (int k = 0; k < s.length(); k++) {
    		char c = s.charAt(k);
    		switch (c) {
    			case '&': out.append("&amp;"); break;
    			case '<': out.append("&lt;"); break;
    			case '>': out.append("&gt;"); break;
    			case '"': out.append("&quot;"); break;
    			case '\'': out.append("&#39;"); break;
    			default: out.append(c);
    		}
    	}
    	return out.toString();
    }
}

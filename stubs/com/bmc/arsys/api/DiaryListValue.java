// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.util.ArrayList;

/** A diary: its entries, plus text to append when it is written. */
public class DiaryListValue extends ArrayList<DiaryItem> {
	private static final long serialVersionUID = 1L;
	private String appendedText;

	public DiaryListValue() {
	}

	public String getAppendedText() {
		return appendedText;
	}

	public void setAppendedText(String appendedText) {
		this.appendedText = appendedText;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (DiaryItem item : this) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(item.getText());
		}
		if (appendedText != null) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(appendedText);
		}
		return sb.toString();
	}
}

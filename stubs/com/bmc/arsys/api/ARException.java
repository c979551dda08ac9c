// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.List;

/** The error of a server call: a non-empty list of status entries; the first one is the error. */
public class ARException extends Exception {
	private static final long serialVersionUID = 1L;
	private final List<StatusInfo> lastStatus;

	public ARException(List<StatusInfo> status) {
		super(text(status));
		this.lastStatus = new ArrayList<StatusInfo>(status);
	}

	public ARException(int messageType, long messageNum, String messageText, String appendedText) {
		this(List.of(new StatusInfo(messageType, messageNum, messageText, appendedText)));
	}

	public List<StatusInfo> getLastStatus() {
		return lastStatus;
	}

	private static String text(List<StatusInfo> status) {
		StringBuilder sb = new StringBuilder();
		for (StatusInfo info : status) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(info.toString());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getMessage();
	}
}

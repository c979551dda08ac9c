// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** One server message: type 0 = note, 1 = warning, 2 = error. */
public class StatusInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int messageType;
	private final long messageNum;
	private final String messageText;
	private final String appendedText;

	public StatusInfo(int messageType, long messageNum, String messageText, String appendedText) {
		this.messageType = messageType;
		this.messageNum = messageNum;
		this.messageText = messageText;
		this.appendedText = appendedText;
	}

	public int getMessageType() { return messageType; }
	public long getMessageNum() { return messageNum; }
	public String getMessageText() { return messageText; }
	public String getAppendedText() { return appendedText; }

	@Override
	public String toString() {
		String kind = messageType == 2 ? "ERROR" : messageType == 1 ? "WARNING" : "NOTE";
		return kind + " (" + messageNum + "): " + messageText
			+ (appendedText == null || appendedText.isEmpty() ? "" : "; " + appendedText);
	}
}

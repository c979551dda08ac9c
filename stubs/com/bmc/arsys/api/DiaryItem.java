// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** One diary entry: when, who, what. */
public class DiaryItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Timestamp timestamp;
	private final String user;
	private final String text;

	public DiaryItem(Timestamp timestamp, String user, String text) {
		this.timestamp = timestamp;
		this.user = user;
		this.text = text;
	}

	public Timestamp getTimestamp() { return timestamp; }
	public String getUser() { return user; }
	public String getText() { return text; }
}

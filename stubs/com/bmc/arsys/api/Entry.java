// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.util.HashMap;
import java.util.Map;

/** A record: field id to value, with its entry id. */
public class Entry extends HashMap<Integer, Value> {
	private static final long serialVersionUID = 1L;
	private String entryId;

	public Entry() {
	}

	public Entry(Map<Integer, Value> values) {
		super(values);
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}
}

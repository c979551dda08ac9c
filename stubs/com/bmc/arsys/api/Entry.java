// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.util.HashMap;

/** A record: field id to value. Its entry id is field 1, as the callers read and write it. */
public class Entry extends HashMap<Integer, Value> {
	private static final long serialVersionUID = 1L;

	public Entry() {
	}

	public String getEntryId() {
		Value id = get(1);
		return id == null ? null : id.toString();
	}

	public void setEntryId(String entryId) {
		if (entryId == null || entryId.isEmpty()) {
			remove(1);
		} else {
			put(1, new Value(entryId));
		}
	}
}

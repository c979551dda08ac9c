// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** A form name and entry id; the stand-in reads the entry id. */
public class EntryKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String entryId;

	public EntryKey(String formName, String entryId) {
		// The form name is dropped here; the real EntryKey keeps it.
		this.entryId = entryId;
	}

	public String getEntryID() { return entryId; }
}

// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** A field to list in getListEntry; the stand-in lists every field. */
public class EntryListFieldInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public EntryListFieldInfo(int fieldId) {
	}
}

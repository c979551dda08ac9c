// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** Ids of the core fields. */
public enum CoreFieldId {
	EntryId(1), Submitter(2), CreateDate(3), AssignedTo(4), LastModifiedBy(5), ModifiedDate(6), Status(7),
	ShortDescription(8), StatusHistory(15);

	private final int id;

	CoreFieldId(int id) {
		this.id = id;
	}

	public int getFieldId() {
		return id;
	}
}

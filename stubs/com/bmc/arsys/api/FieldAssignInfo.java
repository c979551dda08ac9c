// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** One assignment of a set-fields action: field id and what is assigned. */
public class FieldAssignInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final AssignInfo assignment;

	public FieldAssignInfo(int fieldId, AssignInfo assignment) {
		// The field id is dropped here; the real class keeps it.
		this.assignment = assignment;
	}

	public AssignInfo getAssignment() { return assignment; }
}

// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** What an assignment assigns: a value. */
public class AssignInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Value value;

	public AssignInfo(Value value) {
		this.value = value;
	}

	public Value getValue() {
		return value;
	}
}

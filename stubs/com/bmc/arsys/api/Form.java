// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** A form: its type (1 regular, 2 join, 4 display-only) and when it was last changed. */
public class Form implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int formType;
	private final Timestamp lastUpdateTime;

	public Form(String name, int formType, Timestamp lastUpdateTime) {
		// The name is dropped here; the real Form keeps it.
		this.formType = formType;
		this.lastUpdateTime = lastUpdateTime;
	}

	public int getFormType() { return formType; }
	public Timestamp getLastUpdateTime() { return lastUpdateTime; }
}

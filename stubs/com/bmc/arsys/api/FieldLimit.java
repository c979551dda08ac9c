// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** The limits of a field, by data type. */
public abstract class FieldLimit implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int dataType;

	protected FieldLimit(int dataType) {
		this.dataType = dataType;
	}

	public int getDataType() {
		return dataType;
	}
}

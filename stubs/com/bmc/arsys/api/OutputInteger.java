// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** An out-parameter holding an int, e.g. the total number of matches of a list call. */
public class OutputInteger implements Serializable {
	private static final long serialVersionUID = 1L;
	private int value;

	public OutputInteger() {
	}

	public OutputInteger(int value) {
		this.value = value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	public long longValue() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}

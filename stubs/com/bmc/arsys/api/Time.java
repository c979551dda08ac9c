// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** A time of day, in seconds since midnight. */
public class Time implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long value;

	public Time(long seconds) {
		this.value = seconds;
	}

	public long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Time && ((Time) o).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}

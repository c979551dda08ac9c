// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;
import java.util.Date;

/** A date and time, in seconds since the epoch. */
public class Timestamp implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long value;

	/** Now. */
	public Timestamp() {
		this(System.currentTimeMillis() / 1000L);
	}

	public Timestamp(long seconds) {
		this.value = seconds;
	}

	public Timestamp(Date date) {
		this(Math.floorDiv(date.getTime(), 1000L));
	}

	public long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Timestamp && ((Timestamp) o).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	/** The plain number of seconds. */
	@Override
	public String toString() {
		return Long.toString(value);
	}
}

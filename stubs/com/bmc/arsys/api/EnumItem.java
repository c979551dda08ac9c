// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** One item of an enum field. */
public class EnumItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final int number;

	public EnumItem(String name, int number) {
		this.name = name;
		this.number = number;
	}

	public String getEnumItemName() { return name; }
	public int getEnumItemNumber() { return number; }
}

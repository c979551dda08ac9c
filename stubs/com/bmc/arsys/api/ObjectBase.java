// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** A registered definition (filter, menu, escalation, image, container...): its type and name. */
public class ObjectBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String type;
	private final String name;

	public ObjectBase(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getName() { return name; }

	@Override
	public String toString() {
		return type + " " + name;
	}
}

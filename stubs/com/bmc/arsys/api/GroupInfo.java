// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A group: its id, its name and its names (name and long name). */
public class GroupInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int id;
	private final String name;
	private final List<String> groupNames;

	public GroupInfo(int id, String name, List<String> groupNames) {
		this.id = id;
		this.name = name;
		this.groupNames = new ArrayList<String>(groupNames);
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public List<String> getGroupNames() { return groupNames; }

	@Override
	public String toString() {
		return id + " " + name;
	}
}

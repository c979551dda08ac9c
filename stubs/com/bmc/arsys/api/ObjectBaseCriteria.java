// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** Which properties of a definition to retrieve. The stand-in always returns complete objects. */
public class ObjectBaseCriteria implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int NAME = 1;
	public static final int CHANGE_DIARY = 2;
	public static final int HELP_TEXT = 4;
	public static final int OWNER = 8;
	public static final int TIMESTAMP = 16;

	public void setPropertiesToRetrieve(int properties) {
	}

	public void setRetrieveAll(boolean retrieveAll) {
	}
}

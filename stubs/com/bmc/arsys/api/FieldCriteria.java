// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** Field properties to retrieve. */
public class FieldCriteria extends ObjectBaseCriteria {
	private static final long serialVersionUID = 1L;
	public static final int FIELD_NAME = 32;
	public static final int DATATYPE = 64;
	public static final int LIMIT = 128;
}

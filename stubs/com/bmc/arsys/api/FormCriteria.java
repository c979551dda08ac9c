// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** Form properties to retrieve. */
public class FormCriteria extends ObjectBaseCriteria {
	private static final long serialVersionUID = 1L;
	public static final int SCHEMA_TYPE = 32;
}

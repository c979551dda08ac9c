// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** Menu properties to retrieve. */
public class MenuCriteria extends ObjectBaseCriteria {
	private static final long serialVersionUID = 1L;
}

// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** Core fields; the application names only the status history. */
public enum CoreFieldId {
	StatusHistory
}

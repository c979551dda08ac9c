// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** Client-side API logging settings; the stand-in does not log. */
public class LoggingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public LoggingInfo() {
	}

	public void setType(long type) { }
	public void setWriteToFileOrStatus(long writeToFileOrStatus) { }
	public void enable(boolean enabled) { }
}

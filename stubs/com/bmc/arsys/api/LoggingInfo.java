// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** Client-side API logging settings; kept, never acted on by the stand-in. */
public class LoggingInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private long type;
	private long writeToFileOrStatus;
	private boolean enabled;

	public LoggingInfo() {
	}

	public void setType(long type) { this.type = type; }
	public long getType() { return type; }
	public void setWriteToFileOrStatus(long writeToFileOrStatus) { this.writeToFileOrStatus = writeToFileOrStatus; }
	public long getWriteToFileOrStatus() { return writeToFileOrStatus; }
	public void enable(boolean enabled) { this.enabled = enabled; }
	public boolean isEnabled() { return enabled; }
}

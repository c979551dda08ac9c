// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/**
 * A parsed qualification. Opaque to the application; holds the server's canonical text of it (fields by id).
 */
public class QualifierInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String text;

	public QualifierInfo(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}

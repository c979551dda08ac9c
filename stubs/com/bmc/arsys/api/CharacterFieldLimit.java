// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** The limit of a character field: its maximum length, 0 for unlimited. */
public class CharacterFieldLimit extends FieldLimit {
	private static final long serialVersionUID = 1L;
	private final int maxLength;

	public CharacterFieldLimit(int maxLength) {
		super(DataType.CHAR.toInt());
		this.maxLength = maxLength;
	}

	public int getMaxLength() {
		return maxLength;
	}
}

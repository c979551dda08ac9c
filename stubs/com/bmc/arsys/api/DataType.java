// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** Data types with their numeric codes. */
public enum DataType {
	NULL(0), KEYWORD(1), INTEGER(2), REAL(3), CHAR(4), DIARY(5), ENUM(6), TIME(7), BITMASK(8), BYTES(9),
	DECIMAL(10), ATTACHMENT(11), CURRENCY(12), DATE(13), TIME_OF_DAY(14),
	JOIN(30), TRIM(31), CONTROL(32), TABLE(33), COLUMN(34), PAGE(35), PAGE_HOLDER(36), ULONG(40), COORDS(41);

	private final int code;

	DataType(int code) {
		this.code = code;
	}

	public int toInt() {
		return code;
	}

	/** The type of a code; unknown codes give NULL. */
	public static DataType toDataType(int code) {
		for (DataType t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		return NULL;
	}
}

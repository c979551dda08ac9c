// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.Serializable;

/** A sort key: field id and order (1 ascending, 2 descending). */
public class SortInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int fieldId;
	private final int sortOrder;

	public SortInfo(int fieldId, int sortOrder) {
		this.fieldId = fieldId;
		this.sortOrder = sortOrder;
	}

	public int getFieldId() { return fieldId; }
	public int getSortOrder() { return sortOrder; }
}

// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.List;

/** A set-fields action: its assignments. */
public class SetFieldsAction extends ActiveLinkAction {
	private static final long serialVersionUID = 1L;
	private final List<FieldAssignInfo> setFieldsList;

	public SetFieldsAction(List<FieldAssignInfo> setFieldsList) {
		this.setFieldsList = new ArrayList<FieldAssignInfo>(setFieldsList);
	}

	public List<FieldAssignInfo> getSetFieldsList() {
		return setFieldsList;
	}
}

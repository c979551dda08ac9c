// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.List;

/** An active link: its actions. */
public class ActiveLink extends ObjectBase {
	private static final long serialVersionUID = 1L;
	private final List<ActiveLinkAction> actionList;

	public ActiveLink(String name, List<ActiveLinkAction> actionList) {
		super("ActiveLink", name);
		this.actionList = new ArrayList<ActiveLinkAction>(actionList);
	}

	public List<ActiveLinkAction> getActionList() {
		return actionList;
	}
}

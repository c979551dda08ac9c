// Stand-in for the AR System Java API class com.bmc.arsys.apitransport.session.ApiThreadLocalStorageBlock,
// which is not available here. The stand-in keeps no thread-local API state, so registering does nothing.
package com.bmc.arsys.apitransport.session;

public class ApiThreadLocalStorageBlock {

	private ApiThreadLocalStorageBlock() {
	}

	/** Sets the thread's API state; callers pass null to clear it. Nothing is kept. */
	public static void registerTLB(Object block) {
	}
}

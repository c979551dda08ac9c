// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

/** Connection pooling settings. The stand-in keeps one connection per ARServerUser and has no pool. */
public class ProxyManager {
	private static boolean useConnectionPooling;
	private static int connectionLimit;

	/** Pool information of one server. */
	public static class PoolInfo {
		private final String serverName;

		public PoolInfo(String serverName) {
			this.serverName = serverName;
		}

		public String getPoolServerName() { return serverName; }
		public int getPoolFree() { return 0; }
		public int getPoolInUse() { return 0; }
		public int getPoolNotCreated() { return 0; }
	}

	private ProxyManager() {
	}

	public static boolean isUseConnectionPooling() {
		return useConnectionPooling;
	}

	public static void setUseConnectionPooling(boolean use) {
		useConnectionPooling = use;
	}

	public static void setConnectionLimits(int limit) {
		connectionLimit = limit;
	}

	public static int getMaxProxiesPerServer() {
		return connectionLimit;
	}

	/** No pools exist. */
	public static PoolInfo[] getPoolInformation() {
		return new PoolInfo[0];
	}

	/** The (non-pooling) manager object. */
	public static Object getProxyManager() {
		return INSTANCE;
	}

	private static final ProxyManager INSTANCE = new ProxyManager();
}

/*
 * Gathers host, JVM and memory facts into a sorted map and writes startup banners to the log4j
 * logger. getSystemProperties builds the map from private helpers that catch lookup failures and
 * put fallback text in their place, and printSystemInfo adds servlet-context entries before
 * logging each pair in key order. The other static printers log AR server connection pooling, jar
 * versions and AR server settings. Two of them print only a "not configured" line while
 * RemedyHandler reports initial startup, and printSystemInfoEnd logs a blank line.
 */
package com.kd.kineticSurvey.beans;

import com.bmc.arsys.api.ProxyManager;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class SystemInfo {
	private static final Logger logger = Logger.getLogger(SystemInfo.class);

	public SortedMap <String, String> getSystemProperties() {
		// Because the map is a TreeMap, entries come back in alphabetical key order rather than
		// the order they are put here, so "Host Info" is logged before "Java Location".
		SortedMap <String, String> properties = Collections.synchronizedSortedMap(new TreeMap<String, String>());

		// Host Info
		properties.put("Host Info", getHostInfo());
		
		// Host Operating System
		properties.put("Host OS", getHostOS());
		
		// Java Location
		properties.put("Java Location", getSystemProperty("java.home"));
		
		// Java Library Path
		properties.put("Java Library Path", getSystemProperty("java.library.path"));

		// JVM Information
		properties.put("Java Version",getJavaVersion());
		
		// The runtime figures are a snapshot taken at call time; the value stored as "Runtime Min
		// Memory" is totalMemory, the heap the JVM holds at that moment, so it can differ between
		// calls.
		Runtime rt = java.lang.Runtime.getRuntime();
		
		// Number of Processors
		properties.put("Runtime Available Processors", Integer.toString(rt.availableProcessors()));
		
		// Max Runtime Memory
		properties.put("Runtime Max Memory", toMb(rt.maxMemory()));
		
		// Min Runtime Memory
		properties.put("Runtime Min Memory", toMb(rt.totalMemory()));
		
		return properties;
	}
	
	/**
	 * Only an exception yields the empty string; an unset property comes back as null, which
	 * StringBuffer.append in the callers writes as the text "null".
	 */
	private String getSystemProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Produces "name version (arch)", for example "Linux 5.4 (amd64)".
	 */
	private String getHostOS() {
		StringBuffer sb = new StringBuffer();
		sb.append(getSystemProperty("os.name")). append(" ");
		sb.append(getSystemProperty("os.version")).append(" (");
		sb.append(getSystemProperty("os.arch")).append(")");
	
		return sb.toString();
	}

	/**
	 * Produces "hostname (ip)"; each part does its own getLocalHost lookup, so one part can show
	 * its fallback text while the other succeeds.
	 */
	private String getHostInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append(getHostName()).append(" (");
		sb.append(getHostIP()).append(")");
	
		return sb.toString();
	}

	private String getJavaVersion() {
		StringBuffer sb = new StringBuffer();
		sb.append(getSystemProperty("java.runtime.name"));
		sb.append(" (").append(getSystemProperty("java.runtime.version")).append(")");
		
		return sb.toString();
	}

	private String getHostIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			return "Unknown IP";
		}
	}

	private String getHostName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception e) {
			return "Unknown Hostname";
		}
	}

	/**
	 * Integer division by 1048576 (1024 x 1024) truncates, so 1572864 bytes gives "1 MB" and
	 * anything under 1048576 gives "0 MB".
	 */
	private String toMb(long bytes) {
		return Long.toString((bytes/1048576)) + " MB";
	}
	
	public static void printConnectionPooling() {
		// Pooling counts as enabled only when the active proxy manager's simple class name is
		// exactly PoolingProxyManager; any other class is reported as disabled.
		boolean poolingEnabled = ProxyManager.getProxyManager().getClass().getSimpleName().equals("PoolingProxyManager");

		// Connection Pooling
		logger.info("==============================================");
		logger.info("AR Server Connection Pooling");
		logger.info("==============================================");

		// When the server is not configured, neither the pool limit nor the pool list is queried.
		if (RemedyHandler.isInitialStartup()) {
			logger.info("    Remedy server is not configured.");
		} else {
			StringBuffer buffer = new StringBuffer("    ");

			buffer.append("Connection Pooling: ");
			buffer.append((poolingEnabled) ? "Enabled" : "Disabled");
			buffer.append(" -  Max Connections: ");
			buffer.append(RemedyHandler.API_CONNECTION_LIMIT);
			logger.info(buffer.toString());

			// Display the information about each API pool.
			for (ProxyManager.PoolInfo pool : ProxyManager.getPoolInformation()) {
				// Each pool is logged on its own line with its free, in-use and not-created
				// connection counts.
				buffer = new StringBuffer("    ");
				buffer.append("Pool: ").append(pool.getPoolServerName()).append(" - ");
				buffer.append(pool.getPoolFree()).append(" free, ");
				buffer.append(pool.getPoolInUse()).append(" in use, ");
				buffer.append(pool.getPoolNotCreated()).append(" not created.");
				logger.info(buffer.toString());
			}

		}
	}
	
	public static void printSystemInfo(ServletContext ctx) {
		SystemInfo si = new SystemInfo();
	
		// System Info
		SortedMap <String, String> props = si.getSystemProperties();
		// These entries are added after the map is built, so they sort in among the other keys;
		// put replaces any existing entry with the same key.
		props.put("Application Directory", SurveyUtilities.getContextBasePath(ctx));
		props.put("Web Server",ctx.getServerInfo());
		
		Iterator <String> it = props.keySet().iterator();
		logger.info("==============================================");
		logger.info("System Information");
		logger.info("==============================================");
		while (it.hasNext()) {
			String key = it.next();
			StringBuffer sb = new StringBuffer("    ");
			sb.append(key).append(": ").append(props.get(key));
			logger.info(sb.toString());
		}
	}
	
	/**
	 * Logs an empty line to separate the startup banner blocks from later log output.
	 */
	public static void printSystemInfoEnd() {
		logger.info("");
	}
	
	public static void printApplicationInfo () {
		// Application Jar Version Information
		logger.info("==============================================");
		logger.info("Application Information");
		logger.info("==============================================");

		JarInfo ji = new JarInfo();
		// The loop passes indices 1 through getJarCount() inclusive; with a count of zero, only
		// the banner is logged.
		for (int i = 1; i < ji.getJarCount()+1; i++) {
			StringBuffer sb = new StringBuffer("    ");
			sb.append(ji.getJarKey(i)).append(": ").append(ji.getJarVersion(i));
			logger.info(sb.toString());
		}
	}
	
	public static void printArServerInfo () {
		// AR Server Information
		logger.info("==============================================");
		logger.info("AR Server Information");
		logger.info("==============================================");
		
		if (RemedyHandler.isInitialStartup()) {
			logger.info("    Remedy server is not configured.");
		}
		else {
			StringBuffer sb = null;
		
			// Every RemedyHandler call in this table runs before any line is logged. A missing
			// DEFAULT_SERVER property appends "null" after its label.
			String arrayAttributes[][] = {
					{"AR Server Name: ", ((String)RemedyHandler.getProperties().get("DEFAULT_SERVER"))},
					{"AR Server Version: ", RemedyHandler.getServerVersionString()},
					{"TCP Port: ", Integer.toString(RemedyHandler.DEFAULT_TCP)},
					{"RPC Port: ", Integer.toString(RemedyHandler.DEFAULT_RPC)},
					{"Answer RPC Port: ", Integer.toString(RemedyHandler.ANSWER_THREAD_RPC)},
					{"Force Password Change Support: ", Boolean.toString(RemedyHandler.checkSupportForUserPasswordChange())},
					{"Use Impersonated User: ", Boolean.toString(RemedyHandler.usesImpersonatedUser())}};
		
			for (int i=0; i<arrayAttributes.length; i++) {
				sb = new StringBuffer("    ");
				sb.append(arrayAttributes[i][0]).append(arrayAttributes[i][1]);
				logger.info(sb.toString());
			}
		}
	}
}

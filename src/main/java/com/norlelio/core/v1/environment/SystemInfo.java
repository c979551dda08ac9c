/*
 * Gathers display strings about the local host and Java runtime: getEnvironmentInfo fills an
 * insertion-ordered map from system properties, Runtime memory and processor figures and
 * getHostInfo, which joins the two local address lookups. A failed host lookup yields placeholder
 * text instead of an exception, so each key still gets a string.
 */
package com.norlelio.core.v1.environment;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes the host and the Java runtime the application runs on.
 */
public class SystemInfo {

    /**
     * Returns "host name (IP address)" of the local host.
     */
    public static String getHostInfo() {
        return getHostName() + " (" + getHostAddress() + ")";
    }

    /**
     * Returns a new mutable map of labelled host and runtime details, in display order.
     */
    public static Map<String,String> getEnvironmentInfo() {
        Runtime runtime = Runtime.getRuntime();
        Map<String,String> result = new LinkedHashMap<String,String>();
        result.put("Host Info", getHostInfo());
        result.put("Host OS", System.getProperty("os.name") + " " + System.getProperty("os.version")
            + " (" + System.getProperty("os.arch") + ")");
        result.put("Java Version", System.getProperty("java.runtime.name")
            + " (" + System.getProperty("java.runtime.version") + ")");
        result.put("Java Location", System.getProperty("java.home"));
        // Free, total and max memory are read separately at call time, so they are a snapshot
        // rather than one consistent reading.
        result.put("Runtime Available Processors", String.valueOf(runtime.availableProcessors()));
        result.put("Runtime Max Memory", toMb(runtime.maxMemory()));
        result.put("Runtime Total Memory", toMb(runtime.totalMemory()));
        result.put("Runtime Free Memory", toMb(runtime.freeMemory()));
        result.put("Working Directory", System.getProperty("user.dir"));
        return result;
    }

    private static String getHostName() {
        // Any failure, including an unresolvable local host, is caught so the environment report
        // can still be built.
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            return "Unknown Hostname";
        }
    }

    private static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "Unknown IP";
        }
    }

    /**
     * Integer division by 1024 * 1024 truncates, so 1,572,864 bytes gives "1 MB".
     */
    private static String toMb(long bytes) {
        return (bytes / 1048576) + " MB";
    }
}

// Stand-in for the StringUtils class bundled with the AR System Java API
// (com.bmc.thirdparty.org.apache.commons.lang), which is not available here: hands on to commons-lang3.
package com.bmc.thirdparty.org.apache.commons.lang;

public class StringUtils {

	private StringUtils() {
	}

	/** Null-safe equality. */
	public static boolean equals(String a, String b) {
		return org.apache.commons.lang3.StringUtils.equals(a, b);
	}
}

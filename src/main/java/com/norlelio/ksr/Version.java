/*
 * Reports fixed build identity values and assembles a dotted version string from the numeric parts
 * plus an optional patch suffix; every member is static and nothing changes at run time.
 */
package com.norlelio.ksr;

import org.apache.commons.lang3.StringUtils;

public class Version {

    private static final Integer major = 5;
    private static final Integer minor = 2;
    private static final Integer tiny = 0;
    private static final String patch = "";
    private static final String implementationName = "Kinetic Request / Kinetic Survey";
    private static final String implementationVendor = "Example Vendor";
    private static final String releaseDate = "2015-01-13";

    public static String getImplementationName() {
        return implementationName;
    }
    
    public static String getImplementationVendor() {
        return implementationVendor;
    }

    public static int getMajorVersionNum() {
        return major;
    }

    public static int getMinorVersionNum() {
        return minor;
    }

    public static int getTinyVersionNum() {
        return tiny;
    }
    
    public static String getPatchVersionString() {
        return patch;
    }

    /**
     * Joins major, minor and tiny with dots, giving "5.2.0" for the current values; the patch is
     * appended only when it holds non-whitespace text.
     */
    public static String getVersion() {
        Integer[] versionArray = {getMajorVersionNum(),
                                   getMinorVersionNum(),
                                   getTinyVersionNum()};
        String versionSeparator = ".";
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.join(versionArray, versionSeparator));
        // if patch is not blank, add a separator and the patch string
        if (!StringUtils.isBlank(getPatchVersionString())) {
            sb.append(versionSeparator).append(getPatchVersionString());
        }
        return sb.toString();
    }
    
    public static String getReleaseDate() {
        return releaseDate;
    }

}

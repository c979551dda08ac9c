package com.kd.arsHelpers.utils;

/**
 * The helpers' array utilities: those of commons-lang3.
 */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}

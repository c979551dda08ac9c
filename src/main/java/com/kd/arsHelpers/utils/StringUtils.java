package com.kd.arsHelpers.utils;

/**
 * The helpers' string utilities: those of commons-lang3.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}

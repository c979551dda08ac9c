package com.norlelio.core.v1.web;

import java.nio.charset.StandardCharsets;

/**
 * URL encoding for building request paths.
 */
public class Encoder {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Percent-encodes a value for use as one path segment (RFC 3986): every UTF-8 byte other than
     * the unreserved characters (letters, digits, '-', '.', '_', '~') becomes %XX, so '/' is %2F
     * and a space is %20. Returns null for null.
     */
    public static String encodePathSegment(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking gives 0 to 255, so the bytes of non-ASCII characters are never mistaken for
            // ASCII characters.
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                result.append(c);
            } else {
                // Writes the high nibble, then the low one. The masks undo the sign extension of
                // negative bytes: 0xC3 gives "%C3".
                result.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
            }
        }
        return result.toString();
    }
}

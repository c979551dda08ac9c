/*
 * Supplies one shared CSRF token name for the cookie, request parameter and session attribute,
 * plus random token values.
 */
package com.norlelio.ksr.web;

import java.util.UUID;

public class CsrfToken {
    public static final String COOKIE_NAME = "CsrfToken";
    public static final String REQUEST_PARAMETER_NAME = "CsrfToken";
    public static final String SESSION_ATTRIBUTE_NAME = "CsrfToken";
    private CsrfToken() {}
    
    public static String generate() {
        // Each call returns a new random UUID string.
        return UUID.randomUUID().toString();
    }
}

// Stand-in for the platform's security utilities.
package com.syratec.core.security.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class SecurityUtil {
    private static final String BEARER = "Bearer ";
    private static final ThreadLocal<HttpServletResponse> RESPONSE = new ThreadLocal<>();

    private SecurityUtil() {
    }

    public static void setCurrentHttpServletResponse(HttpServletResponse response) {
        RESPONSE.set(response);
    }

    public static HttpServletResponse getCurrentHttpServletResponse() {
        return RESPONSE.get();
    }

    /**
     * The token of an "Authorization: Bearer ..." header, or null.
     */
    public static String getAuthorizationBearerToken(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith(BEARER) ? header.substring(BEARER.length()).trim() : null;
    }

    /**
     * The stand-in knows no token ages.
     */
    public static boolean isTokenAgeYoungerThan(String token, int seconds, boolean strict) {
        return false;
    }
}

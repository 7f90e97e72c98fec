// Stand-in for the platform's utilities.
package com.syratec.svc.base.util;

public final class Utils {
    private Utils() {
    }

    public static long nowEpochSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}

// Stand-in for the platform's compile-time auto-logging annotation.
package com.syratec.logging.annotation;

public @interface StrategyAutoLog {
    AutoLogLevel publicMethods();

    AutoLogLevel nonPublicMethods();

    LogVoidExit voidExit();

    Class<?>[] excludedParents();
}

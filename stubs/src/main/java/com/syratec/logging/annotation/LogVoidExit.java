// Stand-in for the platform's auto-logging void-exit choice.
package com.syratec.logging.annotation;

public enum LogVoidExit {
    NO
}

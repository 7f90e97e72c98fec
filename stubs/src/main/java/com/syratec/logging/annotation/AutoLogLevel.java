// Stand-in for the platform's auto-logging levels.
package com.syratec.logging.annotation;

public enum AutoLogLevel {
    DEBUG, TRACE
}

/*
 * Package-targeted annotation, kept only in source, carrying an auto-logging strategy: public
 * methods at DEBUG, non-public ones at TRACE, no logging on void exits, and Object excluded as a
 * parent.
 */
package com.syratec.clients.versioning;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@StrategyAutoLog(
        publicMethods = AutoLogLevel.DEBUG,
        nonPublicMethods = AutoLogLevel.TRACE,
        voidExit = LogVoidExit.NO,
        excludedParents = {Object.class}
)
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@interface LogStrategy {
}

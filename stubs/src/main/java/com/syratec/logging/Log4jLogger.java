// Stand-in for the platform's log4j 2 logger.
package com.syratec.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

public class Log4jLogger extends ExtendedLoggerWrapper implements ILogger {

    private Log4jLogger(ExtendedLogger logger) {
        super(logger, logger.getName(), logger.getMessageFactory());
    }

    public static ILogger build(Class<?> type) {
        return new Log4jLogger((ExtendedLogger) LogManager.getLogger(type));
    }
}

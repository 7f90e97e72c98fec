// Stand-in for the platform's logger interface: a log4j 2 Logger.
package com.syratec.logging;

import org.apache.logging.log4j.Logger;

public interface ILogger extends Logger {
}

// Stand-in for the platform's injector of session ids into the logging context.
package com.syratec.core.app.logger;

import com.syratec.core.app.Session;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.ThreadContext;

public final class LoggerContextInjector {
    private LoggerContextInjector() {
    }

    public static void injectContext(HttpServletRequest request, Session session) {
        if (session != null) {
            ThreadContext.put("domainId", session.getDomainId());
            if (session.getUser() != null) {
                ThreadContext.put("userId", session.getUser().getId());
            }
        }
    }

    public static void clearContext() {
        ThreadContext.clearMap();
    }
}

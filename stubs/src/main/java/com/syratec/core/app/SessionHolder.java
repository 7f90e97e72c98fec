// Stand-in for the platform's holder of the current thread's session.
package com.syratec.core.app;

public final class SessionHolder {
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<>();

    private SessionHolder() {
    }

    public static void setSession(Session session) {
        SESSION.set(session);
    }
}

// Stand-in for the platform's client applications.
package com.syratec.inf.interfaces;

public enum WebApplication {
    WEB_AGENT(1),
    WEB_SUPERVISOR(2);

    private final int id;

    WebApplication(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

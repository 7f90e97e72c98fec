// Stand-in for the platform's user roles.
package com.syratec.svc.common;

public enum UserRole {
    AGENT("Agent"),
    SUPERVISOR("Supervisor");

    private final String vccRoleName;

    UserRole(String vccRoleName) {
        this.vccRoleName = vccRoleName;
    }

    public String vccRoleName() {
        return vccRoleName;
    }
}

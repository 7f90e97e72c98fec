// Stand-in for the platform's user session.
package com.syratec.core.app;

import com.syratec.core.security.data.UserPrincipal;

public class Session {
    private Long orgId;
    private String domainId;
    private UserPrincipal user;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public UserPrincipal getUser() {
        return user;
    }

    public void setUser(UserPrincipal user) {
        this.user = user;
    }
}

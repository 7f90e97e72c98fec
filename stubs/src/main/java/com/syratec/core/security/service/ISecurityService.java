// Stand-in for the platform's security service: sessions by bearer token, metadata by org id.
package com.syratec.core.security.service;

import com.syratec.core.app.Session;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.svc.common.UserRole;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ISecurityService {
    private Map<String, Session> sessions = new HashMap<>();
    private Map<Long, Metadata> metadata = new HashMap<>();

    public void setSessions(Map<String, Session> sessions) {
        this.sessions = sessions;
    }

    public void setMetadata(Map<Long, Metadata> metadata) {
        this.metadata = metadata;
    }

    public Session getAuthorizedSession(HttpServletRequest request) {
        return getSession(SecurityUtil.getAuthorizationBearerToken(request));
    }

    public Session getSession(String token) {
        return token == null ? null : sessions.get(token);
    }

    public Metadata getMetadata(UserRole role, Session session) {
        return getMetadata(session.getOrgId());
    }

    public Metadata getMetadata(Long orgId) {
        return metadata.get(orgId);
    }
}

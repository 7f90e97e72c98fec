// Stand-in for the platform's routing cookie manager: holds the users whose routing cookies are stale.
package com.syratec.core.security.cookies;

import com.syratec.core.app.Session;
import com.syratec.core.security.service.auth.data.ClusterInfo;
import com.syratec.core.security.service.auth.data.DataCenterInfo;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.security.util.SecurityUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;

public class CookieManager {
    static final String ROUTE_COOKIE = "ui_route";

    private final Set<String> staleUserIds = ConcurrentHashMap.newKeySet();

    public void setStaleUserIds(Set<String> staleUserIds) {
        this.staleUserIds.addAll(staleUserIds);
    }

    /**
     * For a user with stale cookies, writes a cookie naming the active data center's first UI host
     * to the current response, forgets the user and returns true; otherwise false.
     */
    public boolean updateCookies(Session session, Metadata metadata) {
        DataCenterInfo activeDC = metadata == null ? null : metadata.getActiveDataCenter();
        if (session.getUser() == null || activeDC == null || activeDC.getUiUrls().isEmpty()
                || !staleUserIds.remove(session.getUser().getId())) {
            return false;
        }
        ClusterInfo ui = activeDC.getUiUrls().get(0);
        SecurityUtil.getCurrentHttpServletResponse().addCookie(new Cookie(ROUTE_COOKIE, ui.getHost()));
        return true;
    }
}

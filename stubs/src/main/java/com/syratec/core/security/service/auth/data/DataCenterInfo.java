// Stand-in for the platform's data center description.
package com.syratec.core.security.service.auth.data;

import java.util.ArrayList;
import java.util.List;

public class DataCenterInfo {
    private boolean active;
    private List<ClusterInfo> uiUrls = new ArrayList<>();

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<ClusterInfo> getUiUrls() {
        return uiUrls;
    }

    public void setUiUrls(List<ClusterInfo> uiUrls) {
        this.uiUrls = uiUrls;
    }
}

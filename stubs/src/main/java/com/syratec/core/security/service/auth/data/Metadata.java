// Stand-in for the platform's domain metadata: its data centers.
package com.syratec.core.security.service.auth.data;

import java.util.ArrayList;
import java.util.List;

public class Metadata {
    private List<DataCenterInfo> dataCenters = new ArrayList<>();

    /**
     * The first data center marked active, or null.
     */
    public DataCenterInfo getActiveDataCenter() {
        return dataCenters.stream().filter(DataCenterInfo::isActive).findFirst().orElse(null);
    }

    public List<DataCenterInfo> getDataCenters() {
        return dataCenters;
    }

    public void setDataCenters(List<DataCenterInfo> dataCenters) {
        this.dataCenters = dataCenters;
    }
}

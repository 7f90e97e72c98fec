// Stand-in for the platform's cloud configuration provider: configurations by domain id.
package com.syratec.cloud.svc.common;

import java.util.HashMap;
import java.util.Map;

public class ICloudConfigProvider {
    private Map<Long, CloudConfiguration> configurations = new HashMap<>();

    public void setConfigurations(Map<Long, CloudConfiguration> configurations) {
        this.configurations = configurations;
    }

    public CloudConfiguration getConfig(Long domainId) {
        return configurations.get(domainId);
    }
}

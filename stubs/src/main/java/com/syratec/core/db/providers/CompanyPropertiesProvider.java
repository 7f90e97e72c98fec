// Stand-in for the platform's company properties: properties by company id.
package com.syratec.core.db.providers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CompanyPropertiesProvider {
    static final String DEFAULT_CLOUD_SERVICE_URL = "cloud.service.default-url";

    private Map<Long, Map<String, String>> properties = new HashMap<>();

    public void setProperties(Map<Long, Map<String, String>> properties) {
        this.properties = properties;
    }

    public Map<String, String> getCompanyProperties(Long companyId) {
        return properties.getOrDefault(companyId, Collections.emptyMap());
    }

    public String getDefaultCloudServiceBaseUrl(Long companyId) {
        return getCompanyProperties(companyId).get(DEFAULT_CLOUD_SERVICE_URL);
    }
}

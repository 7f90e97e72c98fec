// Stand-in for the platform's cache of company ids by org id.
package com.syratec.core.security.service;

import java.util.HashMap;
import java.util.Map;

public class CompanyIdCache {
    private Map<Long, Long> companyIds = new HashMap<>();

    public void setCompanyIds(Map<Long, Long> companyIds) {
        this.companyIds = companyIds;
    }

    public Long getCompanyId(Long orgId) {
        return companyIds.get(orgId);
    }
}

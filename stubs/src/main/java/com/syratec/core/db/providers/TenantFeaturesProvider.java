// Stand-in for the platform's tenant features: features by tenant id.
package com.syratec.core.db.providers;

import com.syratec.inf.acct.interfaces.TenantFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TenantFeaturesProvider {
    private Map<Long, Set<TenantFeature>> features = new HashMap<>();

    public void setFeatures(Map<Long, Set<TenantFeature>> features) {
        this.features = features;
    }

    public boolean hasFeature(Long tenantId, TenantFeature feature) {
        return features.containsKey(tenantId) && features.get(tenantId).contains(feature);
    }
}

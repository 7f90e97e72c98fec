// Stand-in for the platform's feature manager: flag values by name, optionally per domain id.
package com.syratec.svc.features.interfaces;

import java.util.HashMap;
import java.util.Map;

public class IFeatureManager {
    private Map<String, Boolean> flags = new HashMap<>();
    private Map<String, Map<String, Boolean>> domainFlags = new HashMap<>();

    public void setFlags(Map<String, Boolean> flags) {
        this.flags = flags;
    }

    public void setDomainFlags(Map<String, Map<String, Boolean>> domainFlags) {
        this.domainFlags = domainFlags;
    }

    /**
     * The domain's value, else the global one, else null.
     */
    public Boolean getValue(String flag, String domainId) {
        Map<String, Boolean> domain = domainId == null ? null : domainFlags.get(domainId);
        return domain != null && domain.containsKey(flag) ? domain.get(flag) : flags.get(flag);
    }

    public enum FeatureType {
        Boolean
    }
}

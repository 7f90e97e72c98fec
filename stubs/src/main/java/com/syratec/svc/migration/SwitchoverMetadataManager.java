// Stand-in for the platform's switchover metadata: the org ids being switched over.
package com.syratec.svc.migration;

import java.util.HashSet;
import java.util.Set;

public class SwitchoverMetadataManager {
    private Set<Long> orgIds = new HashSet<>();

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isSwitchingOver(Long orgId) {
        return orgIds.contains(orgId);
    }
}

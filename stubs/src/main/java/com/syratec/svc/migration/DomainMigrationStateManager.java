// Stand-in for the platform's domain migration state: the org ids in maintenance.
package com.syratec.svc.migration;

import java.util.HashSet;
import java.util.Set;

public class DomainMigrationStateManager {
    private Set<Long> orgIds = new HashSet<>();

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isInMaintenance(Long orgId) {
        return orgIds.contains(orgId);
    }
}

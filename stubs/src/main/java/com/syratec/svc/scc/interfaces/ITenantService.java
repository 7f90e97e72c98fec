// Stand-in for the platform's tenant service: a list of tenants.
package com.syratec.svc.scc.interfaces;

import com.syratec.svc.scc.info.Tenant;

import java.util.ArrayList;
import java.util.List;

public class ITenantService {
    private List<Tenant> tenants = new ArrayList<>();

    public void setTenants(List<Tenant> tenants) {
        this.tenants = tenants;
    }

    public Tenant getCachedTenantByName(String name) {
        return tenants.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }

    public Tenant getCachedTenantBySccId(Long sccId) {
        return tenants.stream().filter(t -> t.getSccId().equals(sccId)).findFirst().orElse(null);
    }
}

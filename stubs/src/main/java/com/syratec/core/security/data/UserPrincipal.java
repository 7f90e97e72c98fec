// Stand-in for the platform's signed-in user.
package com.syratec.core.security.data;

import java.util.EnumSet;
import java.util.Set;

public class UserPrincipal {
    private String id;
    private Long tenantId;
    private Long sccTenantId;
    private Set<PermissionEnum> permissions = EnumSet.noneOf(PermissionEnum.class);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getSccTenantId() {
        return sccTenantId;
    }

    public void setSccTenantId(Long sccTenantId) {
        this.sccTenantId = sccTenantId;
    }

    public void setPermissions(Set<PermissionEnum> permissions) {
        this.permissions = permissions;
    }

    public boolean hasPermission(PermissionEnum permission) {
        return permissions.contains(permission);
    }
}

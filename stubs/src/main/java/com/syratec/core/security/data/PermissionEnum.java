// Stand-in for the platform's user permissions.
package com.syratec.core.security.data;

public enum PermissionEnum {
    ENABLE_RESPONSIVE_DESIGN_UX
}

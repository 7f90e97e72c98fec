// Stand-in for the platform's tenant features.
package com.syratec.inf.acct.interfaces;

public enum TenantFeature {
    FORCE_RESP_UX_PLUS_INT
}

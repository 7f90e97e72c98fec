/*
 * Builds the full versioning context and checks that the OAuthStateToTenantCache bean maps
 * state-alpha to tenant 501. For an unknown state it must return null rather than throw.
 */
package com.syratec.clients.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class OAuthStateToTenantCacheTest {

    @Test
    public void tenantIdOfStoredStateAndNullForUnknownOne() {
        try (GenericXmlApplicationContext context = VersioningContext.start()) {
            OAuthStateToTenantCache cache = context.getBean(OAuthStateToTenantCache.class);
            assertEquals(Long.valueOf(501), cache.getTenantIdByState("state-alpha"));
            assertNull(cache.getTenantIdByState("unknown"));
        }
    }
}

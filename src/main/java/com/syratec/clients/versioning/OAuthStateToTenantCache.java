/*
 * Maps OAuth state values to tenant IDs by loading every row of one query into a map and caching
 * that map for 500 ms. The query must be injected through its setter and init must run before
 * getTenantIdByState, since the supplier is null until then. Lookups within the TTL share one map;
 * the first call after expiry reruns the query.
 */
package com.syratec.clients.versioning;

import com.syratec.core.db.ISQLDataEntity;
import com.syratec.core.db.Query;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OAuthStateToTenantCache {
    @Resource(name="sqlDataEntity")
    private ISQLDataEntity sqlDataEntity;

    private Query getStateToTenantIdQuery;
    private final static long STATE_TO_TENANT_CACHE_TTL_MSEC = 500;

    private Supplier<Map<String, Long>> stateToTenantIdMapSupplier;

    private static final Logger LOG = LogManager.getLogger(OAuthStateToTenantCache.class.getName());

    @PostConstruct
    public void init() {
        // Each get within 500 ms of a load returns the same map; the next get after that reloads
        // it.
        stateToTenantIdMapSupplier = Suppliers.memoizeWithExpiration(this::getAllStatesToTenant, STATE_TO_TENANT_CACHE_TTL_MSEC, TimeUnit.MILLISECONDS);
    }

    public void setGetStateToTenantIdQuery(Query getStateToTenantIdQuery) {
        this.getStateToTenantIdQuery = getStateToTenantIdQuery;
    }

    public Long getTenantIdByState(String state) {
        Map<String, Long> map = stateToTenantIdMapSupplier.get();
        return map == null ? null : map.get(state);
    }

    /**
     * Returns map of stateValue -> tenantId for all tenants
     */
    private Map<String, Long> getAllStatesToTenant() {
        Map<String, Long> map = new HashMap<>();

        try {
            sqlDataEntity.select(getStateToTenantIdQuery, Collections.emptyMap(), rowData -> {
                Long tenantId = rowData.getLong("tenant_id");
                String stateValue = rowData.getString("state_value");
                // A duplicate state value overwrites the earlier row's tenant ID.
                map.put(stateValue, tenantId);
            });
        } catch (Exception e) {
            // Rows read before the failure stay in the returned map, and that partial or empty map
            // is cached for the full TTL.
            LOG.catching(e);
        }

        LOG.trace("getAllStatesToTenant: {}", map);

        return map;
    }
}

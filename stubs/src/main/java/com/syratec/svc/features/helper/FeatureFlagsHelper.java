// Stand-in for the platform's feature flag helper.
package com.syratec.svc.features.helper;

import com.syratec.core.app.Session;
import com.syratec.svc.features.interfaces.IFeatureManager;

public final class FeatureFlagsHelper {
    private FeatureFlagsHelper() {
    }

    /**
     * The session domain's value, else the global value, else Boolean.FALSE.
     */
    public static Object checkFeature(String flag, Session session, IFeatureManager featureManager,
            IFeatureManager.FeatureType type) {
        Boolean value = featureManager.getValue(flag, session == null ? null : session.getDomainId());
        return value == null ? Boolean.FALSE : value;
    }
}

package com.syratec.clients.versioning.cloud;

import com.syratec.svc.scc.cloud.CloudConfiguration;

/**
 * Supplies a UiConfigurationsApi client for a given cloud configuration.
 */
public interface UiConfigurationsClientProvider {
    UiConfigurationsApi getUiConfigurationsApi(CloudConfiguration cloudConfiguration);
}

package com.syratec.clients.versioning.cloud;

import com.syratec.cloud.svc.common.CloudConfiguration;

/**
 * Supplies a UiConfigurationsApi client bound to a given cloud configuration's service.
 */
public interface UiConfigurationsClientProvider {

    /**
     * Retrieve UiConfigurationsApi client for requested {@link CloudConfiguration}.
     *
     * @param cloudConfiguration cloud configuration value.
     * @return UiConfigurationsApi.
     */
    UiConfigurationsApi getUiConfigurationsApi(CloudConfiguration cloudConfiguration);
}

/*
 * Hands out one UiConfigurationsApi client per distinct pair of service and auth URIs, building
 * each on first request and reusing it afterwards. A cache key is made from the given
 * configuration, and the loader builds an OkHttp client with bearer authentication whose base URL
 * is the service URI plus a "ui-configurations" segment.
 */
package com.syratec.clients.versioning.cloud.impl;

import com.syratec.clients.versioning.cloud.UiConfigurationsApi;
import com.syratec.clients.versioning.cloud.UiConfigurationsClientProvider;
import com.syratec.cloud.svc.common.CloudConfiguration;
import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Objects;

import org.springframework.web.util.UriComponentsBuilder;

public class UiConfigurationsClientProviderImpl implements UiConfigurationsClientProvider {

    /**
     * Guava evicts entries once about 20 distinct URI pairs have been loaded, so a later request
     * for an evicted pair builds a new client.
     */
    private static final int MAX_CACHE_SIZE = 20;

    private final LoadingCache<CacheKey, UiConfigurationsApi> cache =
            CacheBuilder
                    .newBuilder()
                    .maximumSize(MAX_CACHE_SIZE)
                    .build(new UiConfigurationsApiCacheLoader());

    @Override
    public UiConfigurationsApi getUiConfigurationsApi(CloudConfiguration cloudConfiguration) {

        // getUnchecked wraps any exception thrown while loading in Guava's
        // UncheckedExecutionException instead of a checked ExecutionException.
        return cache.getUnchecked(new CacheKey(cloudConfiguration));
    }


    private static final class UiConfigurationsApiCacheLoader
            extends CacheLoader<CacheKey, UiConfigurationsApi> {

        private static final String UI_CONFIGURATIONS_SERVICE_PATH = "ui-configurations";

        @Override
        public UiConfigurationsApi load(CacheKey key) {


            // The client holds the token provider of whichever configuration first loaded this
            // key.
            return (UiConfigurationsApi)
                    new ServiceClientBuilder(buildUiConfigurationsServicePath(key.getServiceUri()), UiConfigurationsApi.class.getName())
                            .setAuthTokenProvider(key.getAuthTokenProvider())
                            .setHttpClientType(HttpClientType.OKHTTP)
                            .setAuthType(AuthType.BEARER)
                            .build();

        }

        private String buildUiConfigurationsServicePath(String cloudUrl) {
            return UriComponentsBuilder.fromHttpUrl(cloudUrl).pathSegment(UI_CONFIGURATIONS_SERVICE_PATH).build().toString() + "/";
        }
    }

    private static final class CacheKey {

        private final String serviceUri;
        private final String authUri;
        private final AuthTokenProvider authTokenProvider;

        CacheKey(CloudConfiguration config) {

            // Requires config.getData() to be non-null.
            this.serviceUri = config.getData().getServiceUri();
            this.authUri = config.getData().getAuthUri();
            this.authTokenProvider = config.getAuthTokenProvider();

        }

        public String getServiceUri() {
            return serviceUri;
        }

        public AuthTokenProvider getAuthTokenProvider() {
            return authTokenProvider;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            // Equality leaves out authTokenProvider, so configurations that differ only in token
            // provider share one cached client.
            return Objects.equals(serviceUri, cacheKey.serviceUri) &&
                    Objects.equals(authUri, cacheKey.authUri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(serviceUri, authUri);
        }
    }

}

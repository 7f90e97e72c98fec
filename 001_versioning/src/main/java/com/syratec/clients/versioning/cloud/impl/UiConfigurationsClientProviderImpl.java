package com.syratec.clients.versioning.cloud.impl;

import com.syratec.clients.versioning.cloud.UiConfigurationsApi;
import com.syratec.clients.versioning.cloud.UiConfigurationsClientProvider;
import com.syratec.service.client.HttpClientType;
import com.syratec.service.client.ServiceClientBuilder;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.svc.scc.cloud.CloudConfiguration;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Objects;

import org.springframework.web.util.UriComponentsBuilder;

public class UiConfigurationsClientProviderImpl implements UiConfigurationsClientProvider {

  /**
   * Caps the number of distinct service/auth URI pairs kept; beyond 20, Guava evicts the least
   * recently used client, which is rebuilt on the next request.
   */
  private static final int MAX_CACHE_SIZE = 20;
  private final LoadingCache<CacheKey, UiConfigurationsApi> cache;

  public UiConfigurationsClientProviderImpl() {
    this.cache = CacheBuilder.newBuilder().maximumSize(MAX_CACHE_SIZE)
        .build(new UiConfigurationsApiCacheLoader());
  }

  @Override
  public UiConfigurationsApi getUiConfigurationsApi(final CloudConfiguration cloudConfiguration) {
    // Loader failures, such as a non-HTTP service URI, surface as Guava's unchecked exception.
    return cache.getUnchecked(new CacheKey(cloudConfiguration));
  }

  private static final class UiConfigurationsApiCacheLoader extends
      CacheLoader<CacheKey, UiConfigurationsApi> {

    private static final String UI_CONFIGURATIONS_SERVICE_PATH = "ui-configurations";

    @Override
    public UiConfigurationsApi load(CacheKey key) {

      return (UiConfigurationsApi) new ServiceClientBuilder(
          buildUiConfigurationsServicePath(key.getServiceUri()),
          UiConfigurationsApi.class.getName())
          .setAuthTokenProvider(key.getAuthTokenProvider())
          .setHttpClientType(HttpClientType.OKHTTP)
          .setAuthType(AuthType.BEARER)
          .build();
    }

    private String buildUiConfigurationsServicePath(final String cloudUrl) {

      return UriComponentsBuilder.fromHttpUrl(cloudUrl)
          .path(UI_CONFIGURATIONS_SERVICE_PATH)
          .build().toString() + "/";
    }
  }

  private static final class CacheKey {

    private final String serviceUri;
    private final String authUri;
    private final AuthTokenProvider authTokenProvider;

    /**
     * config and config.getData() must be non-null.
     */
    CacheKey(final CloudConfiguration config) {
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
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      CacheKey cacheKey = (CacheKey) o;
      // The token provider is not part of the key, so configurations sharing both URIs reuse the
      // client built with the first provider seen.
      return Objects.equals(serviceUri, cacheKey.serviceUri) &&
          Objects.equals(authUri, cacheKey.authUri);
    }

    @Override
    public int hashCode() {
      return Objects.hash(serviceUri, authUri);
    }
  }
}

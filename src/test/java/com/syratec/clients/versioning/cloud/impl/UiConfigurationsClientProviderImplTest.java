/*
 * Checks UiConfigurationsClientProviderImpl against a MockWebServer. The client must call beneath
 * the service URI's ui-configurations path and send the token as a bearer header. A second
 * configuration with the same URIs but a different token must get the very same client, because
 * the cache key leaves the token provider out.
 */
package com.syratec.clients.versioning.cloud.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syratec.clients.versioning.cloud.UiConfigurationsApi;
import com.syratec.cloud.svc.common.CloudConfiguration;
import com.syratec.service.client.auth.AuthTokenProvider;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class UiConfigurationsClientProviderImplTest {

    /**
     * The auth URI is fixed here, so the configurations built by this method differ only in
     * service URI and token.
     */
    private static CloudConfiguration configuration(String serviceUri, String token) {
        CloudConfiguration.Data data = new CloudConfiguration.Data();
        data.setServiceUri(serviceUri);
        data.setAuthUri("http://auth.test/");
        CloudConfiguration configuration = new CloudConfiguration();
        configuration.setData(data);
        configuration.setAuthTokenProvider(new AuthTokenProvider(token));
        return configuration;
    }

    @Test
    public void clientCallsServiceWithBearerTokenAndIsSharedPerUriPair() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Responses are served in the order they were queued: the first request gets 200 with
            // an empty JSON body, the second gets 404.
            server.enqueue(new MockResponse().setBody("{}"));
            server.enqueue(new MockResponse().setResponseCode(404));
            // The URL ends in /api with no trailing slash, and the provider adds
            // /ui-configurations/ beneath it, as the recorded paths show.
            String serviceUri = server.url("/api").toString();
            UiConfigurationsClientProviderImpl provider = new UiConfigurationsClientProviderImpl();
            UiConfigurationsApi api = provider.getUiConfigurationsApi(configuration(serviceUri, "secret"));

            assertTrue(api.getConsumer("101", "WEB_AGENT").execute().isSuccessful());
            assertEquals(404, api.getUiConfiguration("101", "WEB_AGENT").execute().code());
            // takeRequest returns requests in the order they arrived, so the first one is the
            // consumer call.
            RecordedRequest consumer = server.takeRequest();
            assertEquals("/api/ui-configurations/v2/domains/101/applications/WEB_AGENT/consumer", consumer.getPath());
            assertEquals("Bearer secret", consumer.getHeader("Authorization"));
            assertEquals("/api/ui-configurations/v2/domains/101/applications/WEB_AGENT/ui-configuration",
                    server.takeRequest().getPath());
            // assertSame rather than assertEquals: with the same service and auth URIs, the cached
            // instance comes back even though the token differs.
            assertSame(api, provider.getUiConfigurationsApi(configuration(serviceUri, "other")));
        }
    }
}

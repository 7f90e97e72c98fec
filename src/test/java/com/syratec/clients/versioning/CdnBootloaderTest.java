/*
 * Runs the versioning context against a MockWebServer that answers as the UI configurations
 * service, and checks, for each bearer token, whether the console page is expected as a CDN
 * bootloader or as a plain build. The server URL and the CDN login flag are set as system
 * properties before the context is built.
 */
package com.syratec.clients.versioning;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class CdnBootloaderTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own server.
     */
    private final MockWebServer uiConfigurations = new MockWebServer();

    @After
    public void stop() throws Exception {
        // Clears both properties as well, so test classes that build a context later don't inherit
        // them.
        uiConfigurations.shutdown();
        System.clearProperty("ui-configurations.uri");
        System.clearProperty("cdn.login");
    }

    @Test
    public void bootloaderFollowsFlagsAndProvisionedConsumer() throws Exception {
        uiConfigurations.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the consumer lookup for domain 108 and application WEB_AGENT answers 200.
                // Every other path gets 404, and both kinds of response carry an empty JSON object
                // as body.
                return new MockResponse().setResponseCode(request.getPath().equals(
                        "/ui-configurations/v2/domains/108/applications/WEB_AGENT/consumer") ? 200 : 404).setBody("{}");
            }
        });
        uiConfigurations.start();
        // The root URL ends in a slash, and the expected cdnUri below is this same URL with stable
        // appended.
        System.setProperty("ui-configurations.uri", uiConfigurations.url("/").toString());
        System.setProperty("cdn.login", "true");
        try (GenericXmlApplicationContext context = VersioningContext.start()) {
            // For cdn-token, the page must be a bootloader whose cdnUri is built from the mock
            // server's URL.
            assertThat(VersioningContext.get(context, "/consoles/main.html", "cdn-token").getContentAsString(),
                    containsString("bootloader=consoles.v1.0\ncdnUri=" + uiConfigurations.url("/") + "stable\n"
                            + "base=/five9_clients/consoles.v1.0/\n"));
            // For unprovisioned-token, a plain build page is expected, not a bootloader.
            assertThat(VersioningContext.get(context, "/consoles/main.html", "unprovisioned-token").getContentAsString(),
                    containsString("build=consoles.v1.0\n"));
            // For cdn-deployment-token, a bootloader is expected, but its CDN URI does not come
            // from the mock server.
            assertThat(VersioningContext.get(context, "/consoles/main.html", "cdn-deployment-token").getContentAsString(),
                    containsString("bootloader=consoles.v1.0\ncdnUri=https://cdn.eu.example.test/stable\n"));
            assertThat(VersioningContext.get(context, "/consoles/main.html", "agent-token").getContentAsString(),
                    containsString("build=consoles.v1.0\n"));
            // Without a token, version 1.1 is expected as a bootloader on the alpha channel, with
            // the latest base path.
            assertThat(VersioningContext.get(context, "/consoles/main.html", null).getContentAsString(),
                    containsString("bootloader=consoles.v1.1\ncdnUri=https://cdn.prod.example.test/alpha\n"
                            + "base=/five9_clients/consoles_latest/\n"));
        }
    }
}

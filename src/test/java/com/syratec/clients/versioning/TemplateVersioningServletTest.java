/*
 * Drives TemplateVersioningServlet through a single Spring context shared by every test, sending
 * mock GET requests with or without a bearer token and checking rendered pages, redirects and
 * status codes. Each token selects a different user set-up in the loaded contexts, so every
 * assertion names its case by that token. A test that changes shared state leaves the change in
 * place for later tests unless it undoes it: the new build directory stays, while the cluster port
 * is restored in a finally block.
 */
package com.syratec.clients.versioning;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syratec.core.data.IDataStore;
import com.syratec.core.security.service.auth.data.ClusterInfo;
import com.syratec.core.security.service.auth.data.Metadata;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

public class TemplateVersioningServletTest {

    /**
     * Built once in start() and closed in stop(), so all tests share one context and any state the
     * tests leave in it.
     */
    private static GenericXmlApplicationContext context;

    @BeforeClass
    public static void start() {
        context = VersioningContext.start();
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /**
     * A null token sends no Authorization header.
     */
    private static MockHttpServletResponse get(String uri, String token) throws Exception {
        return VersioningContext.get(context, uri, token);
    }

    @Test
    public void redirectUrlStripsLeadingQuestionMarkKeepsEqualsInValueAndAddsReloadAndTime() {
        // The query is passed with its leading question mark. The test expects that mark to be
        // stripped, the value x=y to stay whole, and reload=true plus a numeric t parameter to be
        // appended.
        String url = TemplateVersioningServlet.getRedirectUrl("http://h/p", "?a=1&b=x=y");
        assertThat(url, containsString("a=1"));
        assertThat(url, containsString("b=x=y"));
        assertThat(url, containsString("reload=true"));
        // The \b before t stops the pattern from matching a t that ends another name: in at=5, for
        // example, there is no word boundary between a and t.
        assertTrue(url.matches("http://h/p\\?.*\\bt=\\d+.*"));
        // String.matches must match the whole string, so an empty query must yield exactly ?t=
        // followed by digits, with no reload flag.
        assertTrue(TemplateVersioningServlet.getRedirectUrl("http://h/p", "").matches("http://h/p\\?t=\\d+"));
    }

    @Test
    public void startSwitchesOffNearCachingAndReadsKnownVersions() {
        // The connector has setters only, so its private fields are read by reflection. Start-up
        // is expected to have switched off both near cache flags and set the store to null.
        Object connector = context.getBean("sessionDataStore", IDataStore.class).getDataStoreConfiguration();
        assertEquals(false, ReflectionTestUtils.getField(connector, "nearCacheEnabled"));
        assertEquals(false, ReflectionTestUtils.getField(connector, "nearCacheGetOpEnabled"));
        assertNull(ReflectionTestUtils.getField(connector, "nearCacheStore"));
        // hasItems still passes if more versions are present, for example one added by the rescan
        // test.
        @SuppressWarnings("unchecked")
        Set<String> versions = (Set<String>) ReflectionTestUtils.getField(
                context.getBean(TemplateVersioningServlet.class), "allKnownVersions");
        assertThat(versions, hasItems("1.0", "1.1"));
    }

    @Test
    public void anonymousPageRendersLatestTargetWithDefaultsAndCompanyZeroHeapIds() throws Exception {
        // With no token, tenant or state, the latest build 1.1 is expected, with version=latest,
        // the company-0 heap ids and an empty rollbar token.
        String page = get("/consoles/main.html", null).getContentAsString();
        assertThat(page, containsString("build=consoles.v1.1\nbase=/five9_clients/consoles.v1.1/\nversion=latest\n"));
        assertThat(page, containsString("webagent_heap_id=agent-heap-0\n"));
        assertThat(page, containsString("chatconsole_heap_id=chat-heap-0\n"));
        assertThat(page, containsString("rollbar_access_token=\n"));
    }

    @Test
    public void anonymousPageForTenantUsesItsDomainVersionAndCompanyChatHeapId() throws Exception {
        // An unknown tenant name falls back to build 1.1 instead of failing.
        String page = get("/consoles/main.html?tenant=alpha", null).getContentAsString();
        assertThat(page, containsString("build=consoles.v1.0\n"));
        assertThat(page, containsString("chatconsole_heap_id=chat-heap-1001\n"));
        assertThat(get("/consoles/main.html?tenant=nobody", null).getContentAsString(),
                containsString("build=consoles.v1.1\n"));
    }

    @Test
    public void anonymousPageForOauthStateUsesItsTenantsVersion() throws Exception {
        // state-alpha maps to tenant 501 in OAuthStateToTenantCacheTest, and that tenant's version
        // 1.0 is expected here. An unknown state gets 1.1.
        assertThat(get("/consoles/main.html?state=state-alpha", null).getContentAsString(),
                containsString("build=consoles.v1.0\n"));
        assertThat(get("/consoles/main.html?state=unknown", null).getContentAsString(),
                containsString("build=consoles.v1.1\n"));
    }

    @Test
    public void signedInPageRendersMetadataVersionWithConfigContext() throws Exception {
        // The expected lines are joined into one contiguous block, so the assertion also fixes the
        // order in which the page writes them.
        String page = get("/consoles/main.html", "agent-token").getContentAsString();
        assertThat(page, containsString("build=consoles.v1.0\nbase=/five9_clients/consoles.v1.0/\nversion=1.0\n"
                + "domain=localhost\nui_mode=classic\ncustomJsUrl=\ncustomCssUrl=\n"
                + "chromeExtensionId=newestextension\nwebagent_heap_id=agent-heap-1001\n"));
        assertThat(page, containsString("rollbar_access_api=https://rollbar-proxy.example.test/101\n"
                + "rollbar_access_token=rollbar-token-101\n"));
        // For responsive-token only ui_mode is checked; the other lines are already covered by
        // agent-token.
        assertThat(get("/consoles/main.html", "responsive-token").getContentAsString(),
                containsString("ui_mode=responsive\n"));
    }

    @Test
    public void signedInPageTakesUiVersionFromCustomJsUrlAndResponsiveModeFromSccTenantFeature() throws Exception {
        String page = get("/consoles/main.html", "tenant-token").getContentAsString();
        assertThat(page, containsString("build=consoles.v1.0\n"));
        assertThat(page, containsString("ui_mode=responsive\n"));
        // The custom JS and CSS URLs are expected unchanged in the page, including the uiversion
        // query.
        assertThat(page, containsString("customJsUrl=https://custom.example.test/102/agent.js?uiversion=1.0\n"
                + "customCssUrl=https://custom.example.test/102/agent.css\n"));
    }

    @Test
    public void signedInVersionFallsBackToOtherDataCenters() throws Exception {
        // The same tenant-token gets console build 1.0 above, yet its help redirect is expected at
        // v1.1.
        assertEquals("https://help.example.test/v1.1/a.html",
                get("/help/a.html", "tenant-token").getRedirectedUrl());
    }

    @Test
    public void unknownVersionFallsBackToLatestUntilARescanFindsItsBuild() throws Exception {
        get("/consoles/main.html", null);
        // undeployed-token's version is 1.2, as the final assertion shows. While no consoles.v1.2
        // directory exists, it gets build 1.1 and version=1.1 rather than latest.
        assertThat(get("/consoles/main.html", "undeployed-token").getContentAsString(),
                containsString("build=consoles.v1.1\nbase=/five9_clients/consoles.v1.1/\nversion=1.1\n"));
        // catalina.home points at the temp copy made by VersioningContext.start(), so the new
        // build goes there and not into the source tree.
        Path build = Files.createDirectory(Paths.get(System.getProperty("catalina.home"), "webapps/five9_clients/consoles.v1.2"));
        // $version in the template is filled in, so the whole body must be exactly build=new 1.2.
        Files.write(build.resolve("main.html.vm"), "build=new $version".getBytes(StandardCharsets.UTF_8));
        Files.write(build.resolve("chrome_extensions.txt"), "1.0:id".getBytes(StandardCharsets.UTF_8));
        // The same token is sent again without restarting the context, so the servlet is expected
        // to find the new build on its own.
        assertEquals("build=new 1.2", get("/consoles/main.html", "undeployed-token").getContentAsString());
    }

    @Test
    public void noVersionOrMissingTemplateOrUnknownPathGives404() throws Exception {
        // These cover four separate 404 cases: a user with no version on a template path, the same
        // user on a redirect path, a template missing from a valid build, and a path no handler
        // knows.
        assertEquals(404, get("/consoles/main.html", "noversion-token").getStatus());
        assertEquals(404, get("/help/a.html", "noversion-token").getStatus());
        assertEquals(404, get("/consoles/missing.html", "agent-token").getStatus());
        assertEquals(404, get("/nothing/here", null).getStatus());
    }

    @Test
    public void redirectUrlsAppendFileNameAndQueryOrRefuseBlankTargets() throws Exception {
        // An anonymous help request redirects to latest and keeps its query; with no query, the
        // signed-in URL ends at the file name.
        assertEquals("https://help.example.test/latest/index.html?x=1",
                get("/help/index.html?x=1", null).getRedirectedUrl());
        assertEquals("https://help.example.test/v1.0/index.html",
                get("/help/index.html", "agent-token").getRedirectedUrl());
        // For admin-help, the requested x.html is replaced by guide.html.
        assertEquals("https://admin.example.test/v1.0/guide.html",
                get("/admin-help/x.html", "agent-token").getRedirectedUrl());
        // Without a token, admin-help is refused with 403 instead of redirected.
        assertEquals(403, get("/admin-help/x.html", null).getStatus());
    }

    @Test
    public void staleCookiesRedirectToSameUrlOnceUnlessDomainIsInMaintenance() throws Exception {
        // The expected redirect goes back to the same URL, keeping role=Agent and adding
        // reload=true, and sets the ui_route cookie to localhost.
        MockHttpServletResponse first = get("/consoles/main.html?role=Agent", "stale-token");
        assertTrue(first.getRedirectedUrl().matches("http://localhost:8080/consoles/main.html\\?.*reload=true.*"));
        assertThat(first.getRedirectedUrl(), containsString("role=Agent"));
        assertEquals("localhost", first.getCookie("ui_route").getValue());
        // A second request for the same user is expected to render normally, so the stale state is
        // used up by the first request.
        assertNull(get("/consoles/main.html", "stale-token").getRedirectedUrl());
        MockHttpServletResponse maintenance = get("/consoles/main.html", "maintenance-token");
        assertNull(maintenance.getRedirectedUrl());
        assertThat(maintenance.getContentAsString(), containsString("build=consoles.v1.0\n"));
    }

    @Test
    public void routeChangesToActiveUiClusterHostUnlessSwitchingOver() throws Exception {
        // A 302 to the active UI cluster host is expected, keeping the path and query as they are.
        MockHttpServletResponse moved = get("/consoles/main.html?a=1", "reroute-token");
        assertEquals(302, moved.getStatus());
        assertEquals("http://127.0.0.1:8080/consoles/main.html?a=1", moved.getRedirectedUrl());
        // The cluster info is a live object in the shared context, so the port change is undone in
        // finally; otherwise later tests would see a host without a port.
        ClusterInfo cluster = context.getBean("remoteMetadata", Metadata.class).getActiveDataCenter().getUiUrls().get(0);
        cluster.setPort(null);
        try {
            // With no port set, the redirect is expected to use https and leave out the port.
            assertEquals("https://127.0.0.1/consoles/main.html", get("/consoles/main.html", "reroute-token").getRedirectedUrl());
        } finally {
            cluster.setPort("8080");
        }
        // switchover-token keeps the current host and gets a plain build page rather than a
        // bootloader.
        MockHttpServletResponse kept = get("/consoles/main.html", "switchover-token");
        assertNull(kept.getRedirectedUrl());
        assertThat(kept.getContentAsString(), not(containsString("bootloader")));
        assertThat(kept.getContentAsString(), containsString("build=consoles.v1.0\n"));
    }
}

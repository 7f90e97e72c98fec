/*
 * Serves the HTML entry pages of the web clients and answers configured redirect URIs for them.
 * handleRequest looks the URI up first among the client paths, which are rendered from Velocity
 * templates, then among the redirect URLs, and answers 404 when neither matches. Both paths first
 * load the session, then may end the request early with a redirect when cookies are updated or the
 * user's UI cluster lives on another host. Pages are built either from default values, with the UI
 * version taken from a tenant name or OAuth state, or from a per-session Velocity context holding
 * the version, file-system properties, customizations and heap ids. Known version directories and
 * resolved "_latest" symlinks are cached in fields shared by all requests, and the four setters
 * must be called before any request is handled.
 */
package com.syratec.clients.versioning;

import com.syratec.cc.interfaces.WebCustomizationValue;
import com.syratec.clients.versioning.cloud.Consumer;
import com.syratec.clients.versioning.cloud.UiConfigurationsApi;
import com.syratec.clients.versioning.cloud.UiConfigurationsClientProvider;
import com.syratec.cloud.svc.common.CloudConfiguration;
import com.syratec.cloud.svc.common.ICloudConfigProvider;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.common.Version;
import com.syratec.core.data.IDataStore;
import com.syratec.core.data.store.connector.AerospikeConnector;
import com.syratec.core.db.providers.CompanyPropertiesProvider;
import com.syratec.core.db.providers.TenantFeaturesProvider;
import com.syratec.core.db.providers.WebCustomizationsProvider;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.security.cookies.CookieManager;
import com.syratec.core.security.data.PermissionEnum;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.CompanyIdCache;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.service.auth.data.ClusterInfo;
import com.syratec.core.security.service.auth.data.DataCenterInfo;
import com.syratec.core.security.service.auth.data.Metadata;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.inf.acct.interfaces.TenantFeature;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.farm.FarmManager;
import com.syratec.svc.base.util.Utils;
import com.syratec.svc.common.UserRole;
import com.syratec.svc.features.helper.FeatureFlagsHelper;
import com.syratec.svc.features.interfaces.IFeatureManager;
import com.syratec.svc.migration.DomainMigrationStateManager;
import com.syratec.svc.migration.SwitchoverMetadataManager;
import com.syratec.svc.scc.info.Tenant;
import com.syratec.svc.scc.interfaces.ITenantService;
import com.syratec.svc.settings.ClientSettingsServiceHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.Charsets;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.springframework.ui.velocity.VelocityEngineUtils;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import retrofit2.Response;

/**
 * Spring request handler; collaborators are injected by resource name, while the client, redirect
 * and path lists and the file-system properties arrive through the setters at the end of the
 * class.
 */
public class TemplateVersioningServlet implements HttpRequestHandler {

	private static final ILogger LOG = Log4jLogger.build(TemplateVersioningServlet.class);

	/**
	 * Model key for the third-party logging token; createModel always puts an empty value under
	 * it, so a template sees the key even when no token is found.
	 */
	private static final String ROLLBAR_ACCESS_TOKEN = "rollbar_access_token";
	private static final String ROLLBAR_PROXY_URL = "rollbar_access_api";
	/**
	 * Query names added by getRedirectUrl: "t" always carries the current time in milliseconds,
	 * "reload" is added only when the original query had arguments.
	 */
	private static final String TIMESTAMP_QUERY_NAME = "t";
	private static final String RELOAD_QUERY_NAME = "reload";
	private static final String QUERY_ARG_DELEMITER = "&";
	private static final String TEMPLATE_ENCODING = "UTF-8";
	/**
	 * Package-visible so getRedirectUrl's parsing and building can share them.
	 */
	static final char QUERY_START_CHAR = '?';
	static final String QUERY_ARG_KEY_VALUE_DELEMITER = "=";

	/**
	 * Matched against the whole request URI with String.matches on each entry's matchURL regex;
	 * the first match decides the application id.
	 */
	private List<ApplicationProperties> clients;
	/**
	 * Chosen when an entry's name occurs anywhere in the URI; consulted only if no client path
	 * matched.
	 */
	private List<ReplaceProperties> redirrectURLs;
	/**
	 * Chosen when an entry's path occurs anywhere in the URI; the first match in list order wins.
	 */
	private List<PathProperties> clientPaths;

	@Resource(name = "templateVelocityEngine")
	private VelocityEngine templateVelocityEngine;

	@Resource(name = "staticConfigVelocityEngine")
	private VelocityEngine staticConfigVelocityEngine;

	@Resource(name = "securityService")
	private ISecurityService securityService;

	@Resource
	private CookieManager cookieManager;

	@Resource(name = "farmManager") 
	private FarmManager farmManager;

	@Resource(name = "domainMigrationStateManager")
	private DomainMigrationStateManager domainMigrationStateManager;

	@Resource(name = "switchoverMetadataManager")
	private SwitchoverMetadataManager switchoverMetadataManager;

	@Resource(name = "sessionDataStore")
	private IDataStore sessionDataStore;

	@Resource(name = "clientSettingsServiceHelper")
	private ClientSettingsServiceHelper clientSettingsServiceHelper;

	@Resource(name = "cloudConfigProviderImpl")
	private ICloudConfigProvider cloudConfigurationProvider;

	@Resource private UiConfigurationsClientProvider uiConfigurationsClientProvider;
	
	@Resource private TenantFeaturesProvider tenantFeaturesProvider;
	@Resource private WebCustomizationsProvider webCustomizationsProvider;
	@Resource private CompanyPropertiesProvider companyPropertiesProvider;
	@Resource private CompanyIdCache companyIdCache;
	
	@Resource(name = "tenantServiceImpl")
	private ITenantService tenantService;

	@Resource
	private OAuthStateToTenantCache oAuthStateToTenantCache;
	   
	@Resource
	private IFeatureManager featureManager;

	/**
	 * Context key read by the property templates; set from the resolved UI version and possibly
	 * replaced by the uiversion query parameter of a custom JS URL.
	 */
	private static String KEY_VERSION = "version";
	private static String KEY_DOMAIN = "domain";
	private static final String KEY_CHROME_EXT_ID = "chromeExtensionId";
	private static final String KEY_CHROME_EXT_VER_ID_LIST = "chromeExtensionVersionIdList";

	/**
	 * Finds "version:id" pairs with an optional ';' after each, so "1.2:abc;1.3:def" yields two
	 * matches; named groups ver and id are read in extractChromeExtensionId.
	 */
	private static final Pattern chromeIdVerPattern = Pattern.compile("(?<ver>[\\w|\\.]+):(?<id>\\w+);?");
	
	private static String JS_URL = "customJsUrl";
	private static String CSS_URL = "customCssUrl";

	private static String BASE = "base";

	/**
	 * A default BASE starting with this prefix is what allows a tenant- or OAuth-state-based
	 * version lookup when there is no session.
	 */
	private static String CONSOLES_DEFAULT_BASE = "/five9_clients/consoles_latest/";
	private static String QUERY_PARAM_TENANT = "tenant";
	private static String QUERY_PARAM_OAUTH_STATE = "state";

	private static String KEY_UI_MODE = "ui_mode";

	private static String KEY_CDN_URI = "cdnUri";

	private static String URL_PARAM_UI_VERSION = "uiversion";
	
    /**
     * Each template key below is paired with the company property name that holds its value; the
     * CP_ constants are the company property names.
     */
    private static String WEBAGENT_HEAP_ID = "webagent_heap_id";
    private static String CP_WEBAGENT_HEAP_ID = "webagent.heap_id";
    private static String WEBSUPERVISOR_HEAP_ID = "websupervisor_heap_id";
    private static String CP_WEBSUPERVISOR_HEAP_ID = "websupervisor.heap_id";
    private static String WEBAGENT_ADT_HEAP_ID = "webagent_adt_heap_id";
    private static String CP_WEBAGENT_ADT_HEAP_ID = "webagent_adt.heap_id";
    private static String CHATCONSOLE_HEAP_ID = "chatconsole_heap_id";
    private static String CP_CHATCONSOLE_HEAP_ID = "chatconsole.heap_id"; 

	/**
	 * Each value is a Velocity template that getGeneralConfigContext evaluates against the version
	 * and domain to fill a context entry of the same key.
	 */
	private Properties fileSystemProperties;

	/**
	 * Set in postInit from the catalina.home system property; loadAllKnownVersions and
	 * parseLatestVersion build file paths from it.
	 */
	private String webappsFolder = null;


	/**
	 * Maps a "_latest" path to the concrete path its symlink resolved to; entries are reused for
	 * 60 seconds and shared across request threads, hence the concurrent map.
	 */
	private final Map<String, LatestVersion> lastKnownLatestVersionMap = new ConcurrentHashMap<>();
	/**
	 * Version names found as directories under webapps/five9_clients; entries are only ever added,
	 * at startup and when an unknown version is met.
	 */
	private final Set<String> allKnownVersions = ConcurrentHashMap.newKeySet();

	/**
	 * Version suffix of the last "_latest" symlink target resolved; getVersion falls back to it
	 * when metadata names a version with no deployed directory.
	 */
	private String latestUIVersion = null;

	/**
	 * Turns off the near-cache settings of the session store when it is backed by Aerospike, then
	 * sets webappsFolder before loading versions, since loadAllKnownVersions builds its path from
	 * it.
	 */
	@PostConstruct
	public void postInit() {
		LOG.debug("postInit()");
		// The casts through Object let the instanceof test and cast compile whatever the declared
		// return type of getDataStoreConfiguration is.
		if (sessionDataStore != null && sessionDataStore.getDataStoreConfiguration() != null
				&& (Object) sessionDataStore.getDataStoreConfiguration() instanceof AerospikeConnector) {
			final AerospikeConnector connector = (AerospikeConnector) (Object) sessionDataStore.getDataStoreConfiguration();
			connector.setNearCacheEnabled(false);
			connector.setNearCacheGetOpEnabled(false);
			connector.setNearCacheStore(null);
		}
		webappsFolder = System.getProperty("catalina.home") + "/webapps";
		loadAllKnownVersions();
	}

	/**
	 * Both lookups run before the try, and the client-path match is tried first, so a URI matching
	 * both kinds is always rendered as a client page. Exceptions are logged and rethrown, and the
	 * logger context injected by getSession is cleared even on early returns.
	 */
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOG.debug("handleRequest(request='<>', response='<>')", request, response);

		String uri = request.getRequestURI();
		ReplaceProperties redirrectProp = getRedirrectURLProperties(uri);
		List<ReplaceProperties> clientProps = getClientReplaceProperties(uri);

		try {
			// Registers the response with SecurityUtil before any session, cookie or redirect work
			// below.
			SecurityUtil.setCurrentHttpServletResponse(response);

			if (clientProps != null) {
				handleClientTemplate(clientProps, request, response);
			} else if (redirrectProp != null) {
				handleRedirectURL(redirrectProp, request, response);
			} else {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception e) {
			LOG.catching(e);
			throw e;
		} finally {
			LoggerContextInjector.clearContext();
		}
	}

	/**
	 * A missing port means https; only 443 and 8443 map to https otherwise, so "8080" gives
	 * "http".
	 */
	private String scheme(String port) {
		if (port == null) {
			return "https";
		}
		return port.equals("443") || port.equals("8443") ? "https" : "http";
	}

	/**
	 * Decodes the whole query string and looks for the substring "role=" plus the supervisor role
	 * name; any other query, or none, gives AGENT. UTF-8 is a charset every Java runtime must
	 * support, so the catch turns an unexpected failure into a 500.
	 */
	private static UserRole getRoleFromRequest(HttpServletRequest request) {
		LOG.trace("getRoleFromRequest(request='<>')", request);
		try {
            return LOG.traceExit("getRoleFromRequest returns '<>'", (StringUtils.isNotBlank(request.getQueryString()) &&
                    URLDecoder.decode(request.getQueryString(), Charsets.UTF_8.name()).contains(
                            "role=" + UserRole.SUPERVISOR.vccRoleName())
            ) ? UserRole.SUPERVISOR : UserRole.AGENT);
		} catch (UnsupportedEncodingException e) {
			LOG.catching(e);
			throw new F9RuntimeException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error");
		}
	}

	private boolean isRouteChanged(Session session, HttpServletRequest request, HttpServletResponse response) throws IOException {
		LOG.trace("isRouteChanged(session='[]', request='<>', response='<>')", session, request, response);

		if (session != null && request != null && response != null) {
			StringBuffer requestURL = request.getRequestURL();

			LOG.trace("isRouteChanged requestURL: {}", requestURL);

			UserRole role = getRoleFromRequest(request);
			// The farm manager can veto the route update, in which case no redirect happens
			// whatever the metadata says.
			if (!farmManager.canUpdateRoute(role, session, switchoverMetadataManager)) {
				LOG.trace("farmManager voted down on updateRoute.");
				return LOG.traceExit("isRouteChanged returns '<>'", false);
			}

			String freedomHost = null;
			StringBuilder freedomURL = null;
			Metadata metadata = securityService.getMetadata(role, session);
			if(metadata != null) {
				DataCenterInfo activeDC = metadata.getActiveDataCenter();
				// An inactive or missing active data center leaves freedomHost null, which skips
				// the redirect below.
				if(activeDC != null && activeDC.isActive()) {
					Collection<ClusterInfo> uis = activeDC.getUiUrls();
					if (uis != null && !uis.isEmpty()) {
						for (ClusterInfo info : uis) {
							if (info != null) {
								freedomHost = info.getHost();
								freedomURL = new StringBuilder(scheme(info.getPort()));
								freedomURL.append("://").append(info.getHost())
								.append(info.getPort() != null ? ":" + info.getPort() : "").append(request.getRequestURI());

								if (request.getQueryString() != null && !request.getQueryString().isEmpty()) {
									freedomURL.append("?").append(request.getQueryString());
								}
								break;
							}
						}}}}

			// The host is tested as a substring of the full request URL, so once the browser
			// arrives on the cluster host no further redirect is made.
			if (freedomHost != null && requestURL != null && !requestURL.toString().contains(freedomHost) && freedomURL != null) {
				LOG.info("RouteChanged. Redirecting to freedomURL: {}; original-requestURL: {}", freedomURL, requestURL);

				response.setContentType("text/html");
				// sendRedirect on the next line also sets a 302 status.
				response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
				response.sendRedirect(freedomURL.toString());
				return LOG.traceExit("isRouteChanged returns '<>'", true);
			}
		}

		return LOG.traceExit("isRouteChanged returns '<>'", false);
	}

	/**
	 * Returns true after redirecting the browser to the same URL once cookieManager reports it
	 * changed cookies for the session's metadata. Nothing is done without a session, without an
	 * org id, or while the domain is in maintenance.
	 */
	private boolean correctCookies(Session session, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		LOG.trace("correctCookies(session='[]', request='<>', response='<>')", session, request, response);

		if (session != null && request != null && session.getOrgId() != null) {
			UserRole userRole = getRoleFromRequest(request);
			if (domainMigrationStateManager.isInMaintenance(session.getOrgId())) {
				LOG.trace("Domain is in maintenance");
				return LOG.traceExit("correctCookies returns '<>'", false);
			}
			Metadata metadata = securityService.getMetadata(userRole, session);

			final boolean cookiesChanged = cookieManager.updateCookies(session, metadata);
			if (cookiesChanged) {
				// The redirect target gets reload and a fresh "t" value, so the new request's URL
				// differs from the one just served.
				final String requestedURLStr = getRedirectUrl(request);

				LOG.info("CorrectCookies. Redirecting to freedomURL: {}", requestedURLStr);
				response.setContentType("text/html");
				response.sendRedirect(requestedURLStr);
				return LOG.traceExit("correctCookies returns '<>'", true);
			} else {
				LOG.trace("Route not changed");
				return LOG.traceExit("correctCookies returns '<>'", false);
			}
		}

		return LOG.traceExit("correctCookies returns '<>'", false);
	}

	/**
	 * The query is passed on as sent, so its values keep their encoding when the URL is rebuilt.
	 */
	static String getRedirectUrl(HttpServletRequest request) {
		LOG.trace("getRedirectUrl(request='<>')", request);
        // A missing query is passed on as an empty string, which yields a URL with only the
        // timestamp argument.
        return LOG.traceExit("getRedirectUrl returns '<>'", getRedirectUrl(request.getRequestURL().toString(),
                request.getQueryString() != null ? request.getQueryString() : ""));
	}

    static String getRedirectUrl(String requestedURL, String requestQuery) {
        LOG.trace("getRedirectUrl(requestedURL='<>', requestQuery='<>')", requestedURL, requestQuery);
        final Map<String, String> parsedQuesryArgs = new HashMap<>();
        if (StringUtils.isNotBlank(requestQuery)) {
            final String[] queryArgs = requestQuery.split(QUERY_ARG_DELEMITER);
            // strip off the first query character
            if (requestQuery.charAt(0) == QUERY_START_CHAR) {
                queryArgs[0] = queryArgs[0].substring(1);
            }
            for (String arg : queryArgs) {
                // The limit of 2 keeps any further '=' inside the value, so "x=a=b" gives key x
                // and value "a=b"; an argument without '=' gets an empty value.
                final String[] keyValue = arg.trim().split(QUERY_ARG_KEY_VALUE_DELEMITER, 2);
                parsedQuesryArgs.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }

        if (!parsedQuesryArgs.isEmpty()) {
            // Added only when the original request carried arguments.
            parsedQuesryArgs.put(RELOAD_QUERY_NAME, String.valueOf(true));
        }
        parsedQuesryArgs.put(TIMESTAMP_QUERY_NAME, String.valueOf(System.currentTimeMillis()));

        final StringBuilder query = new StringBuilder(requestedURL).append(QUERY_START_CHAR);
        parsedQuesryArgs.entrySet().stream().forEach(entry
                -> query.append(entry.getKey()).append(QUERY_ARG_KEY_VALUE_DELEMITER)
                .append(entry.getValue()).append(QUERY_ARG_DELEMITER));
        // The map always holds "t" at this point, so this always drops the trailing '&'.
        if (!parsedQuesryArgs.isEmpty()) {
            query.deleteCharAt(query.length() - 1);
        }
        return LOG.traceExit("getRedirectUrl returns '<>'", query.toString());
    }

    private void handleRedirectURL(ReplaceProperties redirrectProp, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LOG.trace("handleRedirectURL(redirrectProp='<>', request='<>', response='<>')", redirrectProp, request, response);

		Session session = getSession(request);
		// Stored before the cookie and route checks, even when null.
		SessionHolder.setSession(session);
		if(correctCookies(session, request, response)) {
			return;
		}

		if (session != null && isRouteChanged(session, request, response)) {
			return;
		}

		String redirrectURL = null;
		if (session == null) {
			redirrectURL = redirrectProp.getDefaultValue();
		} else {
			VelocityContext configContext = getGeneralConfigContext(session, request);	

			if(configContext == null){
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			StringWriter writer = new StringWriter();
			staticConfigVelocityEngine.evaluate(configContext, writer, "", redirrectProp.getVersionValue());

			redirrectURL = writer.toString();
		}

		if (StringUtils.isBlank(redirrectURL)){
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// Safe to take the last character because blank values were rejected above; only a target
		// ending in '/' gets the requested file name and query appended.
		if (redirrectURL.substring(redirrectURL.length()-1).equals("/")){
			String uri = request.getRequestURI();
			redirrectURL += getFileName(uri);

			String queryString = request.getQueryString();
			if (!StringUtils.isBlank(queryString)){
				redirrectURL += "?"+queryString;
			}
		}

		LOG.debug("handleRedirectURL. Redirecting to freedomURL: {}", redirrectURL);
		response.setContentType("text/html");
		response.sendRedirect(redirrectURL);
	}

	/**
	 * Lists the subdirectories of webapps/five9_clients and records each version name: the part
	 * after the last ".v" (so "consoles.v12.3" gives "12.3") or the whole name when there is no
	 * ".v". The exceptions thrown for an unreadable folder or no versions are caught by the catch
	 * below and only logged, so callers never see them and startup goes on.
	 */
	private void loadAllKnownVersions() {
		LOG.trace("loadAllKnownVersions()");

		try {
			final File clientsDir = new File(webappsFolder + "/five9_clients");
			String[] directories = clientsDir
					.list((current, name) -> new File(current, name).isDirectory());
			if (directories == null) {
				String message = "Path " + clientsDir.getPath() + "doesn't denote to directory or error happened while reading it";
				LOG.fatal(message);
				throw new F9RuntimeException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,message);
			}

			for (String directory : directories) {
				if(directory.contains(".v")) {
					allKnownVersions.add(directory.substring(directory.lastIndexOf(".v") + 2));
				} else {
					allKnownVersions.add(directory);
				}
			}
			if(allKnownVersions.isEmpty()) {
				String message = "allKnownVersions is empty. Seems no web files deployed";
				LOG.fatal(message);
				throw new F9RuntimeException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			}
			LOG.info("allKnownVersions:" + allKnownVersions);
		} catch (Exception e) {
			LOG.catching(e);
		}
	}

	/**
	 * Turns a path containing a "_latest" symlink into the path of the directory the link points
	 * to, caching the answer for 60 seconds. Example: "/five9_clients/consoles_latest/" finds
	 * "consoles_latest" as latestSymLink, reads the link under webappsFolder, and for a target
	 * named "consoles.v12.3" returns "/five9_clients/consoles.v12.3/" and sets latestUIVersion to
	 * "12.3". Paths without "_latest", and any failure, give back the path as it stands.
	 */
	private String parseLatestVersion(String latest) {
		LOG.trace("parseLatestVersion(latest='<>')", latest);
		LOG.trace("parseLatestVersion lastKnownLatestVersionMap: {}", lastKnownLatestVersionMap);
		if ((latest != null) && (!latest.isEmpty())) {
			if (lastKnownLatestVersionMap.containsKey(latest)) {
				LatestVersion latestVersion = lastKnownLatestVersionMap.get(latest);

				// An entry older than 60 seconds is not returned; the symlink is read again and
				// the entry replaced.
				if (latestVersion != null && (!latestVersion.isOlderThan(60))) {
					return LOG.traceExit("parseLatestVersion returns '<>'", latestVersion.realVersion);
				}
			}
			try {
				if (latest.contains("_latest")) {
					int index = latest.indexOf("_latest");
					// sindex is the last '/' before "_latest" and index + 7 ends the match, so
					// latestSymLink is the whole path segment such as "consoles_latest".
					int sindex = latest.substring(0, index).lastIndexOf("/");
					String latestSymLink = latest.substring(sindex + 1, index + 7);
					if (!latest.startsWith("/")) {
						latest = "/" + latest;
					}

					Path link = new File(webappsFolder + latest).toPath();
					Path target = Files.readSymbolicLink(link);

					if (target != null) {
						final String latestVersion = target.getFileName().toString();
						// replaceAll treats latestSymLink as a regular expression; segment names
						// made only of word characters are matched literally.
						String realVersion = latest.replaceAll(latestSymLink, latestVersion);
						if (realVersion != null && !realVersion.isEmpty()) {
							LOG.trace("latestVersion: {}; realVersion: {}", latestVersion, realVersion);
							if (latestVersion.contains(".v")) {
								latestUIVersion = latestVersion.substring(latestVersion.lastIndexOf(".v") + 2);
								LOG.trace("latestUIVersion set to {}", latestUIVersion);
							}
							lastKnownLatestVersionMap.put(latest, new LatestVersion(latest, realVersion));
							return LOG.traceExit("parseLatestVersion returns '<>'", realVersion);
						}
					}
				}
			} catch (Exception t) {
				LOG.catching(t);
				//leave full path if we catch an exception
			}
		}

		return LOG.traceExit("parseLatestVersion returns '<>'", latest);
	}

	/**
	 * A fresh map per request, so values from one page never reach another.
	 */
	private Map<String, Object> createModel() {
		LOG.trace("createModel()");

		Map<String, Object> model = new HashMap<>();
		model.put(ROLLBAR_ACCESS_TOKEN, "");
		return LOG.traceExit("createModel returns '<>'", model);
	}

	/**
	 * Renders a client page. After the cookie and route checks, a CDN bootloader page may be
	 * written instead. Otherwise each replace property is resolved into the model, from defaults
	 * without a session or by rendering its version template with the session context, and the
	 * page template is merged. The replace properties must contain a BASE entry, since its default
	 * value is fetched with get().
	 */
	private void handleClientTemplate(List<ReplaceProperties> replaceProperties, HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		LOG.trace("handleClientTemplate(replaceProperties='<>', request='<>', response='<>')", replaceProperties, request, response);

		Map<String, Object> model = createModel();
		String uri = request.getRequestURI();

		Session session = getSession(request);
		SessionHolder.setSession(session);

		if (correctCookies(session, request, response)) {
			return;
		}

		// Set after the cookie check but before the route check, so the content type is in place
		// for every later write.
		response.setContentType("text/html;charset=UTF-8");

		if (session != null && isRouteChanged(session, request, response)) {
			return;
		}

		final String tenantName = request.getParameter(QUERY_PARAM_TENANT);
		final String oauthState = request.getParameter(QUERY_PARAM_OAUTH_STATE);

		final String appId = getAppId(request);

		if (useCdnBootloader(session, appId, replaceProperties, request, response)) {
			return;
		}

		if (session == null) {
			for (ReplaceProperties property : replaceProperties) {
				String propValue = property.getDefaultValue();

				// check client static version.
				if (property.getName().equals(BASE) && propValue != null && propValue.startsWith(CONSOLES_DEFAULT_BASE)
						&& (StringUtils.isNotBlank(tenantName) || StringUtils.isNotBlank(oauthState))) {
					final String uiVersion = StringUtils.isNotBlank(tenantName) ? getVersionByTenantName(tenantName) : getVersionByOauthState(oauthState);
					if (!StringUtils.isBlank(uiVersion)) {
						final VelocityContext configContext = new VelocityContext();
						configContext.put(KEY_VERSION, uiVersion);
						final StringWriter propWriter = new StringWriter();
						staticConfigVelocityEngine.evaluate(configContext, propWriter, "", property.getVersionValue());
						propValue = propWriter.toString();
					}
				} else if (propValue != null && propValue.contains("_latest")) {
					String latestVersion = parseLatestVersion(propValue);
					if (StringUtils.isNotBlank(latestVersion)) {
						propValue = latestVersion;
					}
				} else if (property.getName().equals(WEBAGENT_HEAP_ID)) {
					propValue = fillHeapIdProp(propValue, CP_WEBAGENT_HEAP_ID);
				} else if (property.getName().equals(WEBSUPERVISOR_HEAP_ID)) {
					propValue = fillHeapIdProp(propValue, CP_WEBSUPERVISOR_HEAP_ID);
				} else if (property.getName().equals(WEBAGENT_ADT_HEAP_ID)) {
					propValue = fillHeapIdProp(propValue, CP_WEBAGENT_ADT_HEAP_ID);
				} else if (property.getName().equals(CHATCONSOLE_HEAP_ID)) {
					
					Long domainId = null;
					if(StringUtils.isNotBlank(tenantName)) {
						domainId = getDomainIdByTenantName(tenantName);
					}
                    // With no tenant name, or an unknown tenant, domainId stays null and company 0
                    // is used.
                    propValue = fillHeapIdProp(propValue, CP_CHATCONSOLE_HEAP_ID, domainId);
				}

				model.put(property.getName(), propValue);
			}
		} else {
			VelocityContext configContext = getGeneralConfigContext(session, request);

			if (configContext == null) {
				LOG.info("configContext is null, returning HTTP 404");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// May replace the version in the context with the uiversion of a custom JS URL, so it
			// must run before the property templates are evaluated.
			fillJsCssCustomizationUrls(configContext, session.getDomainId(), uri);
			fillHeapIds(configContext, session);

			// Every property template sees the same context, including customization URLs and heap
			// ids added just above.
			for(ReplaceProperties property : replaceProperties) {
				final StringWriter propWriter = new StringWriter();
				staticConfigVelocityEngine.evaluate(configContext, propWriter, "", property.getVersionValue());
				model.put(property.getName(), propWriter.toString());
			}

			// for third party logging
			addThirdPartyClientLoggingProperties(model, session);
		}
		String defaultBase = replaceProperties.stream()
				.filter(p -> BASE.equals(p.getName())).findFirst().get().getDefaultValue();
		// Example: model base "/five9_clients/consoles.v12.3" and URI ending "main.html" give
		// "/five9_clients/consoles.v12.3/main.html.vm"; a base without ".v" falls back to the
		// default base.
		String templateLocation = templatePath(defaultBase, (String) model.get(BASE)) + getFileName(uri) + ".vm";

		writeTemplate(templateLocation, model, response);
	}

	/**
	 * Returns null when the tenant is not in the cache or the lookup throws.
	 */
	private Long getDomainIdByTenantName(String tenantName) {
		LOG.trace("getDomainIdByTenantName(tenantName='<>')", tenantName);

		try {
			Tenant cachedTenant = tenantService.getCachedTenantByName(tenantName);
			if(cachedTenant != null) {
				return LOG.traceExit("getDomainIdByTenantName returns '<>'", cachedTenant.getFive9domainId());
			}
		} catch (Exception e) {
			LOG.error("can't get version by tenant name: {}, use latest", tenantName, e);
		}

		return LOG.traceExit("getDomainIdByTenantName returns '<>'", null);
	}

	/**
	 * Puts the four heap ids of the session's company into the context; values may be null when
	 * the company has no such property. An unparsable domain id leaves orgId null, and company 0
	 * is used.
	 */
	private void fillHeapIds(VelocityContext configContext, Session session) {
		LOG.trace("fillHeapIds(configContext='<>', session='<>')", configContext, session);
		// The flag is evaluated for this session; when it is on, no heap id keys are added at all.
		boolean isHeapDisabled = (boolean) FeatureFlagsHelper.checkFeature("disabled-heap-feature",
				session, featureManager, null);

		if(isHeapDisabled) {
			return;
		}

		Long orgId = null;
		if (session != null) {
			String domainId = session.getDomainId();
			try {
				orgId = Long.parseLong(domainId);
			} catch (Exception e) {
				LOG.trace("error", e);
			}
		}

		Long companyId = orgId != null ? companyIdCache.getCompanyId(orgId) : 0L;
		Map<String, String> companyProperties = companyPropertiesProvider.getCompanyProperties(companyId);

		configContext.put(WEBAGENT_HEAP_ID, companyProperties.get(CP_WEBAGENT_HEAP_ID));
		configContext.put(WEBSUPERVISOR_HEAP_ID, companyProperties.get(CP_WEBSUPERVISOR_HEAP_ID));
		configContext.put(WEBAGENT_ADT_HEAP_ID, companyProperties.get(CP_WEBAGENT_ADT_HEAP_ID));
		configContext.put(CHATCONSOLE_HEAP_ID, companyProperties.get(CP_CHATCONSOLE_HEAP_ID));
	}

	private String fillHeapIdProp(String currentValue, String companyPropertyName) {
		LOG.trace("fillHeapIdProp(currentValue='<>', companyPropertyName='<>')", currentValue, companyPropertyName);
		return LOG.traceExit("fillHeapIdProp returns '<>'", fillHeapIdProp(currentValue, companyPropertyName, null));
	}

	/**
	 * When the heap feature is not disabled the current value is always replaced by the company
	 * property, even when that property is missing and the result is null; the flag is checked
	 * without a session here.
	 */
	private String fillHeapIdProp(String currentValue, String companyPropertyName, Long orgId) {
		LOG.trace("fillHeapIdProp(currentValue='<>', companyPropertyName='<>', orgId='<>')", currentValue, companyPropertyName, orgId);

		boolean isHeapDisabled = (boolean) FeatureFlagsHelper.checkFeature("disabled-heap-feature", null, featureManager,
				null);
		if (isHeapDisabled) {
			return LOG.traceExit("fillHeapIdProp returns '<>'", currentValue);
		}

		// With no org id, company 0 is used.
		Long companyId = orgId != null ? companyIdCache.getCompanyId(orgId) : 0L;

		return LOG.traceExit("fillHeapIdProp returns '<>'", getHeapId(companyId, companyPropertyName));
	}

	/**
	 * Reads one property from the company's property map.
	 */
	private String getHeapId(long companyId, String propertyName) {
		LOG.trace("getHeapId(companyId='<>', propertyName='<>')", companyId, propertyName);
		Map<String, String> companyProperties = companyPropertiesProvider.getCompanyProperties(companyId);
		return LOG.traceExit("getHeapId returns '<>'", companyProperties.get(propertyName));
	}

	/**
	 * Returns the enum name of the application tied to the first client whose regex matches the
	 * whole URI, or null when none matches or it has no application.
	 */
	private String getAppId(HttpServletRequest request) {
		LOG.trace("getAppId(request='<>')", request);
		ApplicationProperties appProps = clients.stream()
				.filter(p -> request.getRequestURI().matches(p.getMatchURL()))
				.findFirst()
				.orElse(null);
		if(appProps != null && appProps.getAssociatedApplication() != null) {
			return LOG.traceExit("getAppId returns '<>'", appProps.getAssociatedApplication().name());
		}
		return LOG.traceExit("getAppId returns '<>'", null);
	}

	/**
	 * Looks up the domain's web customization for the application matched by URI. An enabled one
	 * supplies the JS and CSS URLs and may override the version; otherwise both URLs are set to
	 * empty strings so templates always find the keys.
	 */
	private void fillJsCssCustomizationUrls(VelocityContext configContext, String domainId, String uri) {
		LOG.trace("fillJsCssCustomizationUrls(configContext='<>', domainId='<>', uri='<>')", configContext, domainId, uri);

		ApplicationProperties appProps = clients.stream()
				.filter(p -> uri.matches(p.getMatchURL()))
				.findFirst()
				.orElse(null);

		WebCustomizationValue value = null;
		if(appProps != null && appProps.getAssociatedApplication() != null) {
			// The first customization whose app id equals the application's id is used.
			value = webCustomizationsProvider
					.getWebCustomizations(domainId).stream()
					.filter(v -> v.getAppId() == appProps.getAssociatedApplication().getId())
					.findFirst()
					.orElse(null);
		} else if (appProps == null) {
			LOG.warn("Cant find application properties for URI: " + uri);
		}

		if(value != null && value.isEnabled()) {
			configContext.put(JS_URL, value.getJsUrl());
			configContext.put(CSS_URL, value.getCssUrl());

			String uiVersionFromUrl = getUiVersionFromAppJsUrl(value.getJsUrl());
			if (uiVersionFromUrl != null) {
				configContext.put(KEY_VERSION, uiVersionFromUrl);
			}
		} else {
			configContext.put(JS_URL, "");
			configContext.put(CSS_URL, "");
		}
	}

	/**
	 * Merges the template straight into the response writer; only a VelocityException becomes a
	 * 404, other exceptions propagate to handleRequest.
	 */
	private void writeTemplate(String templateLocation, Map<String, Object> model, HttpServletResponse response) throws IOException {
		LOG.trace("writeTemplate(templateLocation='<>', model='<>', response='<>')", templateLocation, model, response);

		LOG.debug("templatePath: {}; model: {}", templateLocation, model);

		try {
			VelocityEngineUtils.mergeTemplate(templateVelocityEngine, templateLocation, TEMPLATE_ENCODING, model,
					response.getWriter());
		} catch (VelocityException e) {
			LOG.error("Exception while merging template {}, returning HTTP 404", e.getMessage());
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);	
		}

	}

	/**
	 * Each setter catches its own failures, so a failed proxy-URL lookup does not stop the token
	 * lookup.
	 */
	private void addThirdPartyClientLoggingProperties(Map<String, Object> model, Session session) {
		LOG.trace("addThirdPartyClientLoggingProperties(model='<>', session='<>')", model, session);
		setRollbarProxyUrl(model, session);
		setRollbarAccessToken(model, session);
	}

	/**
	 * Stored only when non-empty; a missing user is passed on as an empty user id.
	 */
	private void setRollbarProxyUrl(Map<String, Object> model, Session session) {
		LOG.trace("setRollbarProxyUrl(model='<>', session='<>')", model, session);
		try {
			final UserPrincipal user = session.getUser();
			final String userId = user == null ? "" : user.getId();
			String domainId = session.getDomainId();

			String proxyUrl = clientSettingsServiceHelper.getThirdPartyClientLoggingUrl(domainId, userId, true);
			if (null != proxyUrl && !proxyUrl.isEmpty()) {
				model.put(ROLLBAR_PROXY_URL, proxyUrl);
			}
		} catch (Exception ex) {
			LOG.catching(ex);
		}
	}

	/**
	 * A non-empty token replaces the empty default put by createModel.
	 */
	private void setRollbarAccessToken(Map<String, Object> model, Session session) {
		LOG.trace("setRollbarAccessToken(model='<>', session='<>')", model, session);

		try {
			final UserPrincipal user = session.getUser();
			final String userId = user == null ? "" : user.getId();
			String domainId = session.getDomainId();

			final String accessToken = clientSettingsServiceHelper.getThirdPartyLoggingAccessToken(domainId, userId,
					true);
			if (null != accessToken && !accessToken.isEmpty()) {
				model.put(ROLLBAR_ACCESS_TOKEN, accessToken);
			}
		} catch (Exception ex) {
			LOG.catching(ex);
		}
	}
	
	private String getUiVersionFromAppJsUrl(String customJsUrl) {
		LOG.trace("getUiVersionFromAppJsUrl(customJsUrl='<>')", customJsUrl);
		String result = null;
		try {
			if (StringUtils.isNotBlank(customJsUrl)) {
				UriComponents components = UriComponentsBuilder.fromHttpUrl(customJsUrl).build();

				List<String> verValues = components.getQueryParams().get(URL_PARAM_UI_VERSION);
				if (verValues != null && !verValues.isEmpty()) {
					result = verValues.get(0);
				}
			}
		} catch (Exception t) {
			LOG.catching(t);
		}
		return LOG.traceExit("getUiVersionFromAppJsUrl returns '<>'", result);
	}

	/**
	 * A base with ".v" names a concrete version directory and is used with a trailing '/' ensured;
	 * any other value, including null, gives the default path.
	 */
	private String templatePath(String defaultPath, String base) {
		if (base != null && base.contains(".v")) {
			if (!base.endsWith("/")) {
				return base+"/";
			} else {
				return base;
			}
		} else {
			return defaultPath;
		}
	}

	/**
	 * For main.html with a young bearer token, polls the security service for the session before
	 * falling back to full request authorization. The session, possibly null, is pushed into the
	 * logger context, which handleRequest clears when done.
	 */
	private Session getSession(HttpServletRequest request){
		LOG.trace("getSession(request='<>')", request);

		Session session = null;
		String tokenId = SecurityUtil.getAuthorizationBearerToken(request);
		// Wait a total of 10 seconds (20 x 500ms) looping calls to getSession before attempting to authorize the session
		if (request.getRequestURI().contains("main.html") && SecurityUtil.isTokenAgeYoungerThan(tokenId, 20, false)) {
			for (int i = 0; i < 20; i++){
				session = securityService.getSession(tokenId);
				// Stops polling as soon as a session appears, so the wait is only as long as
				// needed.
				if (session != null) break;
				try { Thread.sleep(500L); } catch (Exception e) { LOG.catching(e); }
			}
		}
		if (session == null){
			session = securityService.getAuthorizedSession(request);
		}
		LoggerContextInjector.injectContext(request, session);
		return LOG.traceExit("getSession returns '<>'", session);
	}

	/**
	 * Returns the replace properties of the first path entry contained in the URI, or null when
	 * none matches.
	 */
	private List<ReplaceProperties> getClientReplaceProperties(String uri) {
		LOG.trace("getClientReplaceProperties(uri='<>')", uri);
		return LOG.traceExit("getClientReplaceProperties returns '<>'", clientPaths.stream().filter(p -> uri.contains(p.getPath())).findFirst()
				.flatMap(p -> Optional.of(p.getReplaceProperties())).orElse(null));
	}

	/**
	 * Returns the first redirect entry whose name occurs in the URI, or null.
	 */
	private ReplaceProperties getRedirrectURLProperties(String uri) {
		LOG.trace("getRedirrectURLProperties(uri='<>')", uri);

		for(ReplaceProperties repProp : redirrectURLs){
			if (uri.contains(repProp.getName())){
				return LOG.traceExit("getRedirrectURLProperties returns '<>'", repProp);
			}
		}
		return LOG.traceExit("getRedirrectURLProperties returns '<>'", null);
	}

	/**
	 * Keeps the last two labels of the host name: the greedy pattern removes everything up to the
	 * dot that still has another dot after it. Example: "a.b.host.com" gives "host.com";
	 * "localhost" and "host.com" are unchanged.
	 */
	private String getDomain(HttpServletRequest request) {
		return request.getServerName().replaceAll(".*\\.(?=.*\\.)", "");
	}

	/**
	 * Everything after the last '/', the whole URI when there is none, and an empty string when
	 * the URI ends with '/'.
	 */
	private String getFileName(String uri) {
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	/**
	 * Maps the OAuth state to a tenant id through the cache; null when unknown or on any failure,
	 * so the caller keeps its default.
	 */
	private String getVersionByOauthState(String oauthState) {
		LOG.trace("getVersionByOauthState(oauthState='<>')", oauthState);

		try {
			Long tenantId = oAuthStateToTenantCache.getTenantIdByState(oauthState);
			if (tenantId != null) {
				return LOG.traceExit("getVersionByOauthState returns '<>'", getVersionByTenantId(tenantId));
			}
		} catch (Exception e) {
			LOG.error("can't get version by oauthState: {}, use latest", oauthState, e);
		}

		return LOG.traceExit("getVersionByOauthState returns '<>'", null);
	}

	/**
	 * Any failure yields null so the caller keeps the default value.
	 */
	private String getVersionByTenantId(Long tenantId) {
		LOG.trace("getVersionByTenantId(tenantId='<>')", tenantId);
		try {
			return LOG.traceExit("getVersionByTenantId returns '<>'", getVersion(tenantService.getCachedTenantBySccId(tenantId)));
		} catch (Exception e) {
			LOG.error("can't get version by tenant id: {}, use latest", tenantId, e);
			return LOG.traceExit("getVersionByTenantId returns '<>'", null);
		}
	}

	private String getVersionByTenantName(String tenantName) {
		LOG.trace("getVersionByTenantName(tenantName='<>')", tenantName);
		try {
			return LOG.traceExit("getVersionByTenantName returns '<>'", getVersion(tenantService.getCachedTenantByName(tenantName)));
		} catch (Exception e) {
			LOG.error("can't get version by tenant name: {}, use latest", tenantName, e);
			return LOG.traceExit("getVersionByTenantName returns '<>'", null);
		}
	}

	/**
	 * Looks up metadata by the tenant's domain id; a null tenant gives null.
	 */
	private String getVersion(Tenant tenant) {
		LOG.trace("getVersion(tenant='<>')", tenant);

		String version = null;
		if (tenant != null) {
			final Long orgId = tenant.getFive9domainId();
			final Metadata metadata = securityService.getMetadata(orgId);
			version = getVersion(metadata);
		}

		return LOG.traceExit("getVersion returns '<>'", version);
	}

	/**
	 * Session-based variant used when building the general config context and the bootloader base.
	 */
	private String getVersion(UserRole role, Session session) {
		LOG.trace("getVersion(role='<>', session='[]')", role, session);
		Metadata metadata = securityService.getMetadata(role, session);
		return LOG.traceExit("getVersion returns '<>'", getVersion(metadata));
	}

	/**
	 * Takes the first non-empty cluster version from the active data center, else from the data
	 * centers in order. A version with no deployed directory triggers a rescan of the folder; if
	 * still unknown, latestUIVersion replaces it when set, otherwise the unknown version is
	 * returned.
	 */
	private String getVersion(Metadata metadata) {
		LOG.trace("getVersion(metadata='<>')", metadata);
		String version = null;
		boolean foundInActive = true;
		if (metadata != null) {
			DataCenterInfo activeDC = metadata.getActiveDataCenter();

			if (activeDC != null) {
				version = getVersion(activeDC);
			}
			Iterator<DataCenterInfo> dc = metadata.getDataCenters().iterator();
			// The loop also visits the active data center again, which only matters when it had no
			// version.
			while (version == null && dc.hasNext()) {
				version = getVersion(dc.next());
				foundInActive = false;
			}
		}

		if(StringUtils.isNotBlank(version)) {
			LOG.trace("version: {} found using {} DC:{}", version, foundInActive ? "active" : "all available");
			if(!allKnownVersions.contains(version)) {
				loadAllKnownVersions();
			}
			if(!allKnownVersions.contains(version)) {
				LOG.warn("Unknown version: {}", version);
				if(StringUtils.isNotBlank(latestUIVersion)) {
					version = latestUIVersion;
				}
			}
		}

		return LOG.traceExit("getVersion returns '<>'", version);
	}

	/**
	 * Returns the first non-empty version among the data center's UI clusters, or null.
	 */
	private static String getVersion(DataCenterInfo dc) {
		LOG.trace("getVersion(dc='<>')", dc);
		for (ClusterInfo cluster : dc.getUiUrls()) {
			final String version = cluster.getVersion();
			if (!StringUtils.isEmpty(version)) {
				LOG.trace("version: {} found using cluster:{}", version, cluster);
				return LOG.traceExit("getVersion returns '<>'", version);
			}
		}

		return LOG.traceExit("getVersion returns '<>'", null);
	}

	/**
	 * Picks the id paired with the highest version by Version.compareTo among the "version:id"
	 * pairs; lastVersion starts null, so the first pair is compared against null. Pairs whose
	 * version does not parse are skipped. Blank input is returned as is, and input with no usable
	 * pair is returned whole.
	 */
	private static String extractChromeExtensionId(String extenstionList) {
		LOG.trace("extractChromeExtensionId(extenstionList='<>')", extenstionList);
		if (StringUtils.isBlank(extenstionList)){
			LOG.info("Chrome extension id list is empty");
			return LOG.traceExit("extractChromeExtensionId returns '<>'", extenstionList);
		}
		String id = null;
		Version lastVersion = null;
		Matcher matcher = chromeIdVerPattern.matcher(extenstionList);
		while (matcher.find()) {
			try {
				Version ver = new Version(matcher.group("ver"));
				if (ver.compareTo(lastVersion) > 0) {
					lastVersion = ver;
					id = matcher.group("id");
				}
			} catch (NumberFormatException ex) {
				LOG.warn("Failed to parse version in chrome extension config: " + matcher.group("ver"));
			}
		}
		return LOG.traceExit("extractChromeExtensionId returns '<>'", id != null ? id : extenstionList);
	}

	/**
	 * Builds the Velocity context used to render property templates: version, domain, every
	 * file-system property, the chrome extension id and the UI mode. Returns null when no version
	 * can be found, which callers answer with 404.
	 */
	private VelocityContext getGeneralConfigContext(Session session, HttpServletRequest request) {
		LOG.trace("getGeneralConfigContext(session='[]', request='<>')", session, request);
		String uiVersion = getVersion(getRoleFromRequest(request), session);

		if(StringUtils.isBlank(uiVersion)) {
			LOG.warn("Cant extract version from request: " + request.getRequestURI());
			return LOG.traceExit("getGeneralConfigContext returns '<>'", null);
		}

		VelocityContext configContext = new VelocityContext();
		configContext.put(KEY_VERSION, uiVersion);
		configContext.put(KEY_DOMAIN, getDomain(request));

		// stringPropertyNames returns a set with no defined order, so entries are added to the
		// context in no fixed sequence.
		for (String key : fileSystemProperties.stringPropertyNames()) {
			StringWriter pathWriter = new StringWriter();

			// Each value is rendered twice: first evaluated as a template against the context,
			// then the result is loaded as a template location by the static engine and its
			// content, trimmed, becomes the context value.
			staticConfigVelocityEngine.evaluate(configContext, pathWriter, "", fileSystemProperties.getProperty(key));

			String propValue = VelocityEngineUtils.mergeTemplateIntoString(staticConfigVelocityEngine, pathWriter.toString(), TEMPLATE_ENCODING, null);
			configContext.put(key, propValue.trim());

			if (key.equals(KEY_CHROME_EXT_VER_ID_LIST)) {
				// The chrome extension id is taken from the untrimmed rendered value.
				String chromeExtIdValue = extractChromeExtensionId(propValue);
				configContext.put(KEY_CHROME_EXT_ID, chromeExtIdValue);
			}
		}
		final UserPrincipal user = session.getUser();
		// The tenant id falls back to the SCC tenant id when the user has none.
		final Long tenantId = user.getTenantId() == null ? user.getSccTenantId() : user.getTenantId();
		// Read as (tenant has the forced feature) or (user has the permission); either one gives
		// RESPONSIVE, otherwise CLASSIC.
		final UiMode uiMode = tenantId != null && tenantFeaturesProvider.hasFeature(tenantId, TenantFeature.FORCE_RESP_UX_PLUS_INT)
				|| user.hasPermission(PermissionEnum.ENABLE_RESPONSIVE_DESIGN_UX) ? UiMode.RESPONSIVE : UiMode.CLASSIC;
		configContext.put(KEY_UI_MODE, uiMode.toString());

		return LOG.traceExit("getGeneralConfigContext returns '<>'", configContext);
	}

	/**
	 * Returns true only after a bootloader page has been written; false means the normal template
	 * path should run. Needs an app id, then a flag check: the login flag without a session; with
	 * one, either a successful consumer lookup in the UI configurations service or the CDN
	 * deployment flag. The service URL comes from the cloud configuration or company 0's default,
	 * and template failures fall back to false.
	 */
	private boolean useCdnBootloader(Session session, String appId, List<ReplaceProperties> replaceProperties, HttpServletRequest request, HttpServletResponse response) {
		LOG.trace("useCdnBootloader(session='<>', appId='<>', replaceProperties='<>', request='<>', response='<>')", session, appId, replaceProperties, request, response);
		if (appId == null) {
			LOG.debug("CDN Bootloader: empty app id");
			return LOG.traceExit("useCdnBootloader returns '<>'", false);
		}

		CloudConfiguration cloudConfiguration = null;
		if (session == null) {
			boolean isCdnLogin = (boolean) FeatureFlagsHelper.checkFeature("webapps.cdn-login.temp", null,
					featureManager, IFeatureManager.FeatureType.Boolean);
			if (!isCdnLogin) {
				LOG.debug("CDN Bootloader: webapps.cdn-login.temp LD flag is disabled");
				return LOG.traceExit("useCdnBootloader returns '<>'", false);
			}
		} else {
			cloudConfiguration = getCloudConfiguration(session.getOrgId());

			boolean isWuoct = (boolean) FeatureFlagsHelper.checkFeature("admin-console.wuoct.temp", session,
					featureManager, IFeatureManager.FeatureType.Boolean);
			// When this flag is on, a successful getConsumer response is the only thing that
			// enables the bootloader; a missing cloud configuration or any error keeps it off.
			if (isWuoct) {
				boolean isProvisioned = false;
				try {
					if (cloudConfiguration != null) {
						UiConfigurationsApi uiConfigurationsApi = uiConfigurationsClientProvider.getUiConfigurationsApi(cloudConfiguration);
						Response<Consumer> apiResponse = uiConfigurationsApi.getConsumer(session.getDomainId(), appId).execute();
						if (apiResponse.isSuccessful()) {
							isProvisioned = true;
						}
					}
				} catch (Exception e) {
					LOG.debug("CDN Bootloader: could not get consumer: {}", e.getMessage());
				}
				if (!isProvisioned) {
					LOG.debug("CDN Bootloader: not provisioned for CDN deployment");
					return LOG.traceExit("useCdnBootloader returns '<>'", false);
				}
			} else {
				boolean isCdnDeploymentEnabled = (boolean) FeatureFlagsHelper.checkFeature("webapps.enable-cdn-deployment.temp", session,
						featureManager, IFeatureManager.FeatureType.Boolean);
				if (!isCdnDeploymentEnabled) {
					LOG.debug("CDN Bootloader: webapps.enable-cdn-deployment.temp LD flag is disabled");
					return LOG.traceExit("useCdnBootloader returns '<>'", false);
				}
			}
		}

		try {
			String serviceUrl = null;
			if (cloudConfiguration != null) {
				serviceUrl = cloudConfiguration.getData().getServiceUri();
			}
			if (serviceUrl == null) {
				LOG.debug("CDN Bootloader: get serviceUrl from company property");
				// Company 0's default base URL is used whenever the domain has no cloud
				// configuration.
				serviceUrl = companyPropertiesProvider.getDefaultCloudServiceBaseUrl(0L);
			}
			if (StringUtils.isBlank(serviceUrl)) {
				LOG.debug("CDN Bootloader: blank serviceUrl");
				return LOG.traceExit("useCdnBootloader returns '<>'", false);
			}

			Map<String, Object> model = new HashMap<>();
			model.put(KEY_CDN_URI, getCdnUri(serviceUrl));

			String base = null;
			if (session != null) {
				// The BASE template is rendered with only the version in the context, unlike the
				// full context used for regular pages.
				final String uiVersion = getVersion(getRoleFromRequest(request), session);
				final VelocityContext context = new VelocityContext();
				context.put(KEY_VERSION, uiVersion);
				base = getPropertyValue(getPropertyByName(replaceProperties, BASE), context);
			} else {
				base = replaceProperties.stream()
						.filter(p -> BASE.equals(p.getName())).findFirst().get().getDefaultValue();
			}
			model.put(BASE, base);

			// Example: base "/five9_clients/consoles.v12.3/" and URI ending "main.html" give
			// "/five9_clients/consoles.v12.3/main.html.bl.vm".
			final String templateLocation = base + getFileName(request.getRequestURI()) + ".bl.vm";
			LOG.debug("CDN Bootloader: templatePath: {}; model: {}", templateLocation, model);

			VelocityEngineUtils.mergeTemplate(templateVelocityEngine, templateLocation, TEMPLATE_ENCODING, model,
					response.getWriter());
			return LOG.traceExit("useCdnBootloader returns '<>'", true);
		} catch (VelocityException e) {
			LOG.error("CDN Bootloader: Exception while merging template {}", e.getMessage());
		} catch (Exception e) {
			LOG.warn("CDN Bootloader: could not get cloud UiConfiguration: {}", e.getMessage());
		}
		return LOG.traceExit("useCdnBootloader returns '<>'", false);
	}

	/**
	 * Returns the configuration only when both its service and auth URIs are non-empty; any
	 * exception is swallowed and gives null.
	 */
	private CloudConfiguration getCloudConfiguration(Long domainId) {
		LOG.trace("getCloudConfiguration(domainId='<>')", domainId);
		try {
			CloudConfiguration cloudConfiguration = cloudConfigurationProvider.getConfig(domainId);
			if (cloudConfiguration != null && cloudConfiguration.getData() != null
					&& StringUtils.isNotEmpty(cloudConfiguration.getData().getServiceUri())
					&& StringUtils.isNotEmpty(cloudConfiguration.getData().getAuthUri())) {
				return LOG.traceExit("getCloudConfiguration returns '<>'", cloudConfiguration);
			}
		} catch (Exception e) {}
		return LOG.traceExit("getCloudConfiguration returns '<>'", null);
	}

	/**
	 * Throws NoSuchElementException when no property has the name.
	 */
	private ReplaceProperties getPropertyByName(List<ReplaceProperties> replaceProperties, String name) {
		LOG.trace("getPropertyByName(replaceProperties='<>', name='<>')", replaceProperties, name);
        return LOG.traceExit("getPropertyByName returns '<>'", replaceProperties.stream()
				.filter(p -> name.equals(p.getName())).findFirst().get());
	}

	/**
	 * Renders the property's version template against the given context.
	 */
	private String getPropertyValue(ReplaceProperties property, VelocityContext configContext) {
		LOG.trace("getPropertyValue(property='<>', configContext='<>')", property, configContext);
		StringWriter propWriter = new StringWriter();
		staticConfigVelocityEngine.evaluate(configContext, propWriter, "", property.getVersionValue());

		return LOG.traceExit("getPropertyValue returns '<>'", propWriter.toString());
	}

	private String getCdnUri(String serviceUri) {
		LOG.trace("getCdnUri(serviceUri='<>')", serviceUri);
		if (StringUtils.isNotEmpty(serviceUri)) {
			if (serviceUri.contains(".alpha.")) {
				return LOG.traceExit("getCdnUri returns '<>'", serviceUri.replace("/api.alpha.", "/cdn.prod.").replaceAll("/$", "").concat("/alpha"));
			}
			return LOG.traceExit("getCdnUri returns '<>'", serviceUri.replace("/api.", "/cdn.").replaceAll("/$", "").concat("/stable"));
		}
		return LOG.traceExit("getCdnUri returns '<>'", null);
	}

	/**
	 * Setters for the configuration lists and properties; handleRequest and the lookups read these
	 * fields without null checks.
	 */
	public void setClients(List<ApplicationProperties> clients) {
		this.clients = clients;
	}

	public void setFileSystemProperties(Properties fileSystemProperties) {
		this.fileSystemProperties = fileSystemProperties;
	}

	public void setRedirrectURLs(List<ReplaceProperties> redirrectURLs) {
		this.redirrectURLs = redirrectURLs;
	}

	public void setClientPaths(List<PathProperties> clientPaths) {
		this.clientPaths = clientPaths;
	}

	/**
	 * Cache entry for parseLatestVersion, stamped in epoch seconds when created.
	 */
	private class LatestVersion {
		private final String latestKey;
		private final String realVersion;
		private final long lastModified;

		public LatestVersion(String latestKey, String realVersion) {
			this.latestKey = latestKey;
			this.realVersion = realVersion;
			this.lastModified = Utils.nowEpochSeconds();
		}

		/**
		 * Strictly greater: an entry made at second 1000 is fresh at 1060 and stale from 1061 with
		 * an age of 60.
		 */
		public boolean isOlderThan(int ageInSeconds) {
			return (Utils.nowEpochSeconds() - lastModified) > ageInSeconds;
		}

		@Override
		public String toString() {
			return "LatestVersion [ latestKey:" + latestKey + " realVersion:" + realVersion + " lastModified:" + lastModified + "]";
		}
	}
}

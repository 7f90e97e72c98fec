// Stand-in for the platform's client settings: third-party logging URL and token by domain id.
package com.syratec.svc.settings;

import java.util.HashMap;
import java.util.Map;

public class ClientSettingsServiceHelper {
    private Map<String, String> loggingUrls = new HashMap<>();
    private Map<String, String> loggingAccessTokens = new HashMap<>();

    public void setLoggingUrls(Map<String, String> loggingUrls) {
        this.loggingUrls = loggingUrls;
    }

    public void setLoggingAccessTokens(Map<String, String> loggingAccessTokens) {
        this.loggingAccessTokens = loggingAccessTokens;
    }

    public String getThirdPartyClientLoggingUrl(String domainId, String userId, boolean useCache) {
        return loggingUrls.get(domainId);
    }

    public String getThirdPartyLoggingAccessToken(String domainId, String userId, boolean useCache) {
        return loggingAccessTokens.get(domainId);
    }
}

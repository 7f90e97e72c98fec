// Stand-in for the platform's cloud configuration of a domain.
package com.syratec.cloud.svc.common;

import com.syratec.service.client.auth.AuthTokenProvider;

public class CloudConfiguration {
    private Data data;
    private AuthTokenProvider authTokenProvider;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public AuthTokenProvider getAuthTokenProvider() {
        return authTokenProvider;
    }

    public void setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
    }

    public static class Data {
        private String serviceUri;
        private String authUri;

        public String getServiceUri() {
            return serviceUri;
        }

        public void setServiceUri(String serviceUri) {
            this.serviceUri = serviceUri;
        }

        public String getAuthUri() {
            return authUri;
        }

        public void setAuthUri(String authUri) {
            this.authUri = authUri;
        }
    }
}

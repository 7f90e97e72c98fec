// Stand-in for the platform's service client builder: a Retrofit client on OkHttp with a bearer token.
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceClientBuilder {
    private final String baseUrl;
    private final String interfaceClassName;
    private AuthTokenProvider authTokenProvider;
    private AuthType authType;

    public ServiceClientBuilder(String baseUrl, String interfaceClassName) {
        this.baseUrl = baseUrl;
        this.interfaceClassName = interfaceClassName;
    }

    public ServiceClientBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
        return this;
    }

    /**
     * OkHttp is the only client type.
     */
    public ServiceClientBuilder setHttpClientType(HttpClientType httpClientType) {
        return this;
    }

    public ServiceClientBuilder setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public Object build() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (authType == AuthType.BEARER && authTokenProvider != null) {
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer " + authTokenProvider.getToken()).build()));
        }
        try {
            return new Retrofit.Builder().baseUrl(baseUrl).client(client.build())
                    .addConverterFactory(GsonConverterFactory.create()).build()
                    .create(Class.forName(interfaceClassName));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

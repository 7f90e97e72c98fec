// Stand-in for the platform's auth token provider: hands out the token it was given.
package com.syratec.service.client.auth;

public class AuthTokenProvider {
    private final String token;

    public AuthTokenProvider(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

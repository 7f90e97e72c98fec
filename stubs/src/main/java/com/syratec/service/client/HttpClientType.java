// Stand-in for the platform's service client HTTP client types.
package com.syratec.service.client;

public enum HttpClientType {
    OKHTTP
}

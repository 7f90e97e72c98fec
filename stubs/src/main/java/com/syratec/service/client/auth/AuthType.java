// Stand-in for the platform's service client authentication types.
package com.syratec.service.client.auth;

public enum AuthType {
    BEARER
}

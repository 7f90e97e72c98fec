// Stand-in for the platform's UI cluster description.
package com.syratec.core.security.service.auth.data;

public class ClusterInfo {
    private String host;
    private String port;
    private String version;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

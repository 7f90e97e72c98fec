/*
 * Mutable holder pairing a path string with a list of ReplaceProperties; the list reference is
 * stored and returned as given, so callers share it.
 */
package com.syratec.clients.versioning;

import java.util.List;

public class PathProperties {
    private String path;
    private List<ReplaceProperties> replaceProperties;

    public String getPath() {
        return path;
    }

    public List<ReplaceProperties> getReplaceProperties() {
        return replaceProperties;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setReplaceProperties(List<ReplaceProperties> replaceProperties) {
        this.replaceProperties = replaceProperties;
    }
}

/*
 * Mutable holder for a named replacement that has a default value and a version value, all
 * strings; nothing is validated and each field is null until its setter runs.
 */
package com.syratec.clients.versioning;

public class ReplaceProperties {
    private String name;
    private String defaultValue;
    private String versionValue;

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getVersionValue() {
        return versionValue;
    }

    public void setVersionValue(String versionValue) {
        this.versionValue = versionValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

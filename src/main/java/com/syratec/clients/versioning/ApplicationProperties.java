/*
 * Mutable holder pairing a match URL string with a WebApplication; setters store and getters
 * return the same references without validation, so either field stays null until set.
 */
package com.syratec.clients.versioning;

import com.syratec.inf.interfaces.WebApplication;

public class ApplicationProperties {
    private String matchURL;
    private WebApplication associatedApplication;

    public String getMatchURL() {
        return matchURL;
    }

    public void setMatchURL(String matchURL) {
        this.matchURL = matchURL;
    }

    public WebApplication getAssociatedApplication() {
        return associatedApplication;
    }

    public void setAssociatedApplication(WebApplication associatedApplication) {
        this.associatedApplication = associatedApplication;
    }
}

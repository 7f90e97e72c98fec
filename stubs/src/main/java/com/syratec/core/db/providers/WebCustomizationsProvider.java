// Stand-in for the platform's web customizations: customizations by domain id.
package com.syratec.core.db.providers;

import com.syratec.cc.interfaces.WebCustomizationValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebCustomizationsProvider {
    private Map<String, List<WebCustomizationValue>> customizations = new HashMap<>();

    public void setCustomizations(Map<String, List<WebCustomizationValue>> customizations) {
        this.customizations = customizations;
    }

    public List<WebCustomizationValue> getWebCustomizations(String domainId) {
        return customizations.getOrDefault(domainId, Collections.emptyList());
    }
}

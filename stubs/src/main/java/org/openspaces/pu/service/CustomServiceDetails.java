// Stand-in for the host: service details with an id, type, sub-type, description and attributes.
package org.openspaces.pu.service;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomServiceDetails implements ServiceDetails {
    private final String id;
    private final String type;
    private final String subType;
    private final String description;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public CustomServiceDetails(String id, String type, String subType, String description) {
        this.id = id;
        this.type = type;
        this.subType = subType;
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}

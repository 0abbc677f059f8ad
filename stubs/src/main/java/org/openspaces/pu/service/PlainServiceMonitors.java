// Stand-in for the host: serializable service monitors, an id and a map of values.
package org.openspaces.pu.service;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlainServiceMonitors implements ServiceMonitors, Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private final Map<String, Object> monitors = new LinkedHashMap<>();

    public PlainServiceMonitors() {
    }

    public PlainServiceMonitors(String id) {
        this.id = id;
    }

    @Override
    public Map<String, Object> getMonitors() {
        return monitors;
    }
}

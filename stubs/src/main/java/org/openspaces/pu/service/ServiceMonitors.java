// Stand-in for the host: the monitored values of a service.
package org.openspaces.pu.service;

import java.util.Map;

public interface ServiceMonitors {
    Map<String, Object> getMonitors();
}

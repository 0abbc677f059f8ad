// Stand-in for the host: a bean whose service monitors the host collects.
package org.openspaces.pu.service;

public interface ServiceMonitorsProvider {
    ServiceMonitors[] getServicesMonitors();
}

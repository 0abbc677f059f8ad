// Stand-in for the host: a bean whose service details the host collects.
package org.openspaces.pu.service;

public interface ServiceDetailsProvider {
    ServiceDetails[] getServicesDetails();
}

// Stand-in for the host: what a service reports about itself.
package org.openspaces.pu.service;

import java.util.Map;

public interface ServiceDetails {
    Map<String, Object> getAttributes();
}

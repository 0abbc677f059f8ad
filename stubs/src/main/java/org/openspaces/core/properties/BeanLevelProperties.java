// Stand-in for the host: the properties that the host gives the beans of a deployed unit.
package org.openspaces.core.properties;

import java.util.Properties;

public class BeanLevelProperties {
    private final Properties contextProperties = new Properties();

    public Properties getContextProperties() {
        return contextProperties;
    }
}

// Stand-in for the host: a bean that the host hands its bean-level properties.
package org.openspaces.core.properties;

public interface BeanLevelPropertiesAware {
    void setBeanLevelProperties(BeanLevelProperties beanLevelProperties);
}

// Stand-in for the host: works on the properties that a PropertiesFileAttributeStore loaded.
package com.mileren.attribute_store;

import java.util.Properties;

public interface PropertiesHandler<T> {
    T handle(Properties properties);
}

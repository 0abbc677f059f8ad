// Stand-in for the host: builds a space's storage handler from the embedded space's properties.
package org.openspaces.core.config;

import com.mileren.server.blobstore.BlobStoreStorageHandler;

import org.springframework.core.env.PropertyResolver;

public abstract class BlobStoreDataPolicyFactoryBeanConfigurer {
    protected abstract BlobStoreStorageHandler createBlobStoreStorageHandler(PropertyResolver propertyResolver);
}

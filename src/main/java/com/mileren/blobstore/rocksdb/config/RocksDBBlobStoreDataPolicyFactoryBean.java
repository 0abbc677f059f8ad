/*
 * Exposes the RocksDB blob store handler to Spring as a singleton factory product. The container
 * injects the parsed attributes through setters that forward to a private
 * RocksDBBlobStoreConfigurer. afterPropertiesSet then resolves the main path and creates the
 * handler, which getObject returns from then on.
 */
package com.mileren.blobstore.rocksdb.config;

import com.mileren.blobstore.rocksdb.RocksDBBlobStoreHandler;

import org.openspaces.core.properties.BeanLevelProperties;
import org.openspaces.core.properties.BeanLevelPropertiesAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class RocksDBBlobStoreDataPolicyFactoryBean implements  InitializingBean, FactoryBean<RocksDBBlobStoreHandler>, BeanLevelPropertiesAware {

    /**
     * Owned by this bean and never exposed; every setter writes straight into it, so settings must
     * arrive before afterPropertiesSet.
     */
    private final RocksDBBlobStoreConfigurer configurer = new RocksDBBlobStoreConfigurer();
    private RocksDBBlobStoreHandler storageHandler;
    private BeanLevelProperties beanLevelProperties;


    @Override
    public void afterPropertiesSet() throws Exception {
        // The deployPath lookup is deferred in a lambda and only runs when a non-persistent store
        // needs a default or relative main path resolved.
        configurer.initMainPathIfNeeded(() -> beanLevelProperties.getContextProperties().getProperty("deployPath"));
        storageHandler = configurer.create();
    }

    @Override
    public RocksDBBlobStoreHandler getObject() throws Exception {
        return storageHandler;
    }

    @Override
    public Class<? extends RocksDBBlobStoreHandler> getObjectType() {
        // Before initialization there is no handler yet, so the declared base type is reported;
        // afterwards the concrete class of the created handler is reported.
        return storageHandler == null ? RocksDBBlobStoreHandler.class : storageHandler.getClass();
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    public void setPaths(String paths) {
        configurer.setPaths(paths);
    }

    public void setDbOptions(XAPDBOptions dbOptions) {
        configurer.setDBOptions(dbOptions);
    }

    public void setDataColumnFamilyOptions(XAPColumnFamilyOptions columnFamilyOptions)
    {
        configurer.setDataColumnFamilyOptions(columnFamilyOptions);
    }

    public void setMappingDir(String mappingDir) {
        configurer.setMappingDir(mappingDir);
    }

    public void setCentralStorage(boolean centralStorage) {
        configurer.setCentralStorage(centralStorage);
    }

    public void setFsync(boolean fsync) {
        configurer.setFsync(fsync);
    }

    /**
     * The primitive argument is boxed into the configurer's Boolean field.
     */
    public void setPersistent(boolean persistent) {
        this.configurer.setPersistent(persistent);
    }

    public void setCacheSizeMB(long cacheSizeMB) {
        this.configurer.setCacheSizeMB(cacheSizeMB);
    }

    public void setBlockSizeKB(long blockSizeKB) {
        this.configurer.setBlockSizeKB(blockSizeKB);
    }

    public void setOffHeapCacheMemoryThreshold(String offHeapCacheMemoryThreshold) {
        this.configurer.setOffHeapCacheMemoryThreshold(offHeapCacheMemoryThreshold);
    }

    public void setMainPath(String mainPath) {
        this.configurer.setMainPath(mainPath);
    }

    @Override
    public void setBeanLevelProperties(BeanLevelProperties beanLevelProperties) {
        this.beanLevelProperties = beanLevelProperties;
    }
}

/*
 * Builds the RocksDB blob store storage handler for an embedded space from space.mx.rocksdb
 * properties instead of XML, filling a fresh RocksDBBlobStoreConfigurer and creating its handler.
 */
package com.mileren.blobstore.rocksdb.config;

import com.mileren.api.InternalApi;
import com.mileren.server.blobstore.BlobStoreStorageHandler;

import org.openspaces.core.config.BlobStoreDataPolicyFactoryBeanConfigurer;
import org.springframework.core.env.PropertyResolver;

@InternalApi
public class RocksDBEmbeddedSpaceFactoryBeanConfigurer extends BlobStoreDataPolicyFactoryBeanConfigurer {


    @Override
    protected BlobStoreStorageHandler createBlobStoreStorageHandler(PropertyResolver propertyResolver) {
        RocksDBBlobStoreConfigurer rocksDBBlobStoreConfigurer = new RocksDBBlobStoreConfigurer();
        // Block and cache sizes fall back to the configurer's own defaults of 16 KB and 100 MB,
        // and central storage and fsync fall back to false, while persistent has no fallback.
        // initMainPathIfNeeded must come after every setter because it reads paths, mapping dir,
        // main path and persistent, and create must come last.
        return rocksDBBlobStoreConfigurer
                .setMainPath(propertyResolver.getProperty("space.mx.rocksdb.main-path"))
                .setMappingDir(propertyResolver.getProperty("space.mx.rocksdb.mapping-dir"))
                .setPaths(propertyResolver.getProperty("space.mx.rocksdb.paths"))
                .setOffHeapCacheMemoryThreshold(propertyResolver.getProperty("space.mx.rocksdb.off-heap-cache-memory-threshold"))
                .setBlockSizeKB(propertyResolver.getProperty("space.mx.rocksdb.block-size-kb", Long.class, rocksDBBlobStoreConfigurer.getBlockSizeKB()))
                .setCacheSizeMB(propertyResolver.getProperty("space.mx.rocksdb.cache-size-mb", Long.class, rocksDBBlobStoreConfigurer.getCacheSizeMB()))
                .setCentralStorage(propertyResolver.getProperty("space.mx.rocksdb.central-storage", Boolean.class, false))
                .setFsync(propertyResolver.getProperty("space.mx.rocksdb.fsync", Boolean.class, false))
                .setPersistent(propertyResolver.getProperty("space.mx.rocksdb.persistent", Boolean.class))
                .initMainPathIfNeeded(() -> propertyResolver.getProperty("deployPath"))
                .create();
    }
}

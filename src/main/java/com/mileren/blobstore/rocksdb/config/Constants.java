package com.mileren.blobstore.rocksdb.config;

/**
 * Property key and logger names; changing any value changes the name that gets looked up.
 */
public interface Constants {
    String STORAGE_HANDLER = "com.mileren.com.mileren.blobstore.storagehandler";
    String COMPACTION_POOL_SIZE = "com.gs.blobstore.rocksdb.compaction-pool-size";
    String FLUSH_POOL_SIZE = "com.gs.blobstore.rocksdb.flush-pool-size";

}

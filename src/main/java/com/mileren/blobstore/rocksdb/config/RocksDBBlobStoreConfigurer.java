/*
 * Holds the RocksDB blob store settings in chainable setters and builds one
 * RocksDBBlobStoreHandler from them. Callers fill the settings, then call initMainPathIfNeeded to
 * resolve a default or relative main path, and then call create, which hands this configurer to
 * the handler constructor. destroy closes that handler afterwards. The persistent flag decides
 * whether relative paths are resolved under the system work location or under a directory supplied
 * by the caller.
 */
package com.mileren.blobstore.rocksdb.config;

import com.mileren.blobstore.rocksdb.RocksDBBlobStoreHandler;
import com.mileren.start.SystemLocations;

import java.io.File;
import java.nio.file.Paths;
import java.util.function.Supplier;

public class RocksDBBlobStoreConfigurer {

    /**
     * Built lazily by create and reused on later calls, so one configurer holds at most one
     * handler.
     */
    private RocksDBBlobStoreHandler rocksDBBlobStoreHandler;

    private String paths;
    private String mappingDir;
    private boolean centralStorage;

    private XAPDBOptions dbOptions;
    private XAPColumnFamilyOptions dataColumnFamilyOptions;

    private String mainPath;
    private boolean fsync;
    private Boolean persistent;
    /**
     * Defaults apply when no value is configured: a 100 MB cache and 16 KB blocks. The
     * embedded-space configurer reads these getters as its property fallbacks.
     */
    private long cacheSizeMB=100;
    private long blockSizeKB=16;
    private String offHeapCacheMemoryThreshold;


    public String getPaths() {
        return paths;
    }

    public RocksDBBlobStoreConfigurer setPaths(String paths) {
        this.paths = paths;
        return this;
    }

    public XAPDBOptions getDbOptions() {
        return dbOptions;
    }

    public RocksDBBlobStoreConfigurer setDBOptions(XAPDBOptions dbOptions) {
        this.dbOptions = dbOptions;
        return this;
    }

    public XAPColumnFamilyOptions getDataColumnFamilyOptions() {
        return dataColumnFamilyOptions;
    }

    public RocksDBBlobStoreConfigurer setDataColumnFamilyOptions(XAPColumnFamilyOptions columnFamilyOptions) {
        this.dataColumnFamilyOptions = columnFamilyOptions;
        return this;
    }

    public String getMappingDir() {
        return mappingDir;
    }

    public RocksDBBlobStoreConfigurer setMappingDir(String mappingDir) {
        this.mappingDir = mappingDir;
        return this;
    }

    public boolean isCentralStorage() {
        return centralStorage;
    }

    public RocksDBBlobStoreConfigurer setCentralStorage(boolean centralStorage) {
        this.centralStorage = centralStorage;
        return this;
    }


    public boolean isFsync() {
        return fsync;
    }

    public RocksDBBlobStoreConfigurer setFsync(boolean fsync) {
        this.fsync = fsync;
        return this;
    }

    public Boolean isPersistent() {
        return persistent;
    }

    public RocksDBBlobStoreConfigurer setPersistent(Boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    public long getCacheSizeMB() {
        return cacheSizeMB;
    }

    public RocksDBBlobStoreConfigurer setCacheSizeMB(long cacheSizeMB) {
        this.cacheSizeMB = cacheSizeMB;
        return this;
    }

    public long getBlockSizeKB() {
        return blockSizeKB;
    }

    public RocksDBBlobStoreConfigurer setBlockSizeKB(long blockSizeKB) {
        this.blockSizeKB = blockSizeKB;
        return this;
    }

    public String getOffHeapCacheMemoryThreshold() {
        return offHeapCacheMemoryThreshold;
    }

    public RocksDBBlobStoreConfigurer setOffHeapCacheMemoryThreshold(String offHeapCacheMemoryThreshold) {
        this.offHeapCacheMemoryThreshold = offHeapCacheMemoryThreshold;
        return this;
    }

    public String getMainPath() {
        return mainPath;
    }

    public RocksDBBlobStoreConfigurer setMainPath(String mainPath) {
        this.mainPath = mainPath;
        return this;
    }



    /**
     * Not synchronized; the null check makes repeated sequential calls return the same handler
     * rather than building a second one.
     */
    public RocksDBBlobStoreHandler create() {
        if(rocksDBBlobStoreHandler == null)
            rocksDBBlobStoreHandler = new RocksDBBlobStoreHandler(this);

        return rocksDBBlobStoreHandler;
    }

    public RocksDBBlobStoreHandler storageHandler() {
        return create();
    }

    /**
     * Closes the handler if one was created but keeps the reference, so a later create returns the
     * closed instance.
     */
    public void destroy() {
        if(rocksDBBlobStoreHandler != null)
            rocksDBBlobStoreHandler.close();
    }

    /**
     * Only acts when both mappingDir and paths are null. Then an absolute main path is kept, a
     * relative one is resolved, and a missing one defaults to memoryxtend/rocksdb. For example,
     * with persistent false, a deploy directory of /opt/pu and mainPath data on a slash-separator
     * system, the result is /opt/pu/data.
     */
    RocksDBBlobStoreConfigurer initMainPathIfNeeded(Supplier<String> puWorkingDirProvider) {
        if (getMappingDir() == null && getPaths() == null) {
            if (getMainPath() != null) {
                if (!Paths.get(getMainPath()).isAbsolute()) {
                    setMainPath(getBaseDir(puWorkingDirProvider, getMainPath()));
                }
            } else {
                setMainPath(getBaseDir(puWorkingDirProvider, "memoryxtend" + File.separatorChar + "rocksdb"));
            }
        }
        return this;
    }

    private String getBaseDir(Supplier<String> puWorkingDirProvider, String mainPath) {
        // The supplier is called only when persistent is false, so the caller's directory lookup
        // is skipped for persistent stores.
        return persistent ? SystemLocations.singleton().work(mainPath).toString() : puWorkingDirProvider.get() + File.separatorChar + mainPath;
    }
}

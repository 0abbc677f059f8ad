/*
 * Stores serialized objects for a space in an embedded RocksDB database, keeping each object kind
 * (data, sync list, sync overflow, metadata, admin) in its own column family and keying entries by
 * the bytes of the id's toString(). The constructor only resolves configuration and builds the
 * recovery helper. initialize checks the licence, then initializeStorage picks a device, prepares
 * the directory, sets options and opens the database; every read, write, iterator and statistics
 * call depends on that having run. Single operations switch on the object type to pick a column
 * family. Bulk requests go through executeRocksDBBulk, which fills a request-to-result map, runs
 * one multiGet or one WriteBatch write, and returns results in request order. One shared
 * Statistics object feeds getStatistics, the service monitors and the registered gauges, and close
 * releases the handles, the database and the options.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.blobstore.rocksdb.config.RocksDBBlobStoreConfigurer;
import com.mileren.blobstore.rocksdb.config.XAPColumnFamilyOptions;
import com.mileren.blobstore.rocksdb.config.XAPDBOptions;
import com.mileren.blobstore.rocksdb.utils.FreeDevice;
import com.mileren.datasource.DataIterator;
import com.mileren.internal.license.LicenseManager;
import com.mileren.internal.license.LicenseType;
import com.mileren.metrics.Gauge;
import com.mileren.metrics.MetricRegistrator;
import com.mileren.server.blobstore.BlobStoreAddBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationType;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.mileren.server.blobstore.BlobStoreRemoveBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreRemoveBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreReplaceBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreStorageHandler;
import com.mileren.server.blobstore.BlobStoreStorageStatistics;
import com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper;

import java.io.File;
import java.io.Serializable;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.openspaces.core.util.FileUtils;
import org.openspaces.pu.service.CustomServiceDetails;
import org.openspaces.pu.service.ServiceDetails;
import org.openspaces.pu.service.ServiceDetailsProvider;
import org.openspaces.pu.service.ServiceMonitors;
import org.openspaces.pu.service.ServiceMonitorsProvider;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Statistics;
import org.rocksdb.TickerType;
import org.rocksdb.WriteBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves as the storage handler and also as the provider of service details and
 * monitors, so the details and monitors it reports describe the database this same instance
 * opened.
 */
public class RocksDBBlobStoreHandler extends BlobStoreStorageHandler implements ServiceDetailsProvider, ServiceMonitorsProvider {

    private static final Logger logger = LoggerFactory.getLogger("com.mileren.cache");

    /**
     * Built once in the constructor and published through getProperties; getDeviceName asks it
     * which device to use and whether that device already held this space.
     */
    private final RocksDBBlobStoreRecoveryHelper blobStoreRecoveryHelper;
    private final String mappingDir;
    private final boolean centralStorage;
    private final boolean fsync;
    private final Boolean persistent;
    private final String offHeapCacheMemoryThreshold;
    /**
     * Filled by initializeStorage with the path, mapping directory, central-storage flag and
     * effective fsync value, then copied into the attributes that getServicesDetails reports.
     */
    private final Map<String, String> serviceDetails = new HashMap<>();
    private final XAPDBOptions dbOptions;
    /**
     * Options for the DATA column family only; the other five families share
     * nonDataColumnFamilyOptions.
     */
    private final XAPColumnFamilyOptions dataColumnFamilyOptions;

    /**
     * The database and the six handles stay null until initializeStorage opens the database; each
     * handle is taken from the list that RocksDB.open fills.
     */
    private RocksDB rocksDB;
    private ColumnFamilyHandle defaultColumnFamilyHandle;
    private ColumnFamilyHandle dataColumnFamilyHandle;
    private ColumnFamilyHandle syncListColumnFamilyHandle;
    private ColumnFamilyHandle metadataColumnFamilyHandle;
    private ColumnFamilyHandle adminColumnFamilyHandle;
    private ColumnFamilyHandle syncOverflowColumnFamilyHandle;
    /**
     * Read back from dbOptions after a new Statistics has been attached, so its counters cover
     * every operation on the opened database.
     */
    private Statistics stats;
    /**
     * Not final because initializeStorage sets both sizes to -1 when a custom table configuration
     * makes them irrelevant; getProperties then reports cacheSize as -1.
     */
    private long cacheSizeMB;
    private long blockSizeKB;

    /**
     * Created in initializeStorage and shared by the default, SYNC, METADATA, ADMIN and
     * SYNC_OVERFLOW column families, so close releases it once.
     */
    private ColumnFamilyOptions nonDataColumnFamilyOptions;
    /**
     * Null until initializeStorage runs, which is why getProperties adds path only when it is set.
     */
    private String spaceInstanceDBPath;

    /**
     * Resolves configuration without touching the disk. The mapping directory falls back to a
     * "mapping" folder under main-path; for example, main-path /data/store gives
     * /data/store/mapping where the separator is '/'. With neither set, an
     * IllegalArgumentException is thrown. Missing DB or column-family options are replaced by new
     * defaults, so later code never sees null options.
     */
    public RocksDBBlobStoreHandler(RocksDBBlobStoreConfigurer configurer) {

        String mapping = configurer.getMappingDir();
        if (mapping == null) {
            if (configurer.getMainPath() == null) {
                throw new IllegalArgumentException("Please configure either mapping-dir or main-path. it's required.");
            }
            mapping = configurer.getMainPath() + File.separatorChar + "mapping";
        }
        mappingDir = mapping;
        dbOptions = configurer.getDbOptions() != null ? configurer.getDbOptions() : new XAPDBOptions();
        dataColumnFamilyOptions = configurer.getDataColumnFamilyOptions()!= null ? configurer.getDataColumnFamilyOptions() : new XAPColumnFamilyOptions();
        centralStorage = configurer.isCentralStorage();
        fsync = configurer.isFsync();
        persistent = configurer.isPersistent();
        cacheSizeMB = configurer.getCacheSizeMB();
        blockSizeKB = configurer.getBlockSizeKB();
        offHeapCacheMemoryThreshold = configurer.getOffHeapCacheMemoryThreshold();

        // With main-path set, the recovery helper is built from it and the last argument is true;
        // otherwise paths is required and is passed with false.
        if (configurer.getMainPath() != null) {
            blobStoreRecoveryHelper = new RocksDBBlobStoreRecoveryHelper(configurer.getMainPath(), mappingDir, centralStorage, true);
        } else {
            String paths = configurer.getPaths();
            if (paths == null) {
                throw new IllegalArgumentException("Please configure either paths or main-path. it's required.");
            }
            blobStoreRecoveryHelper = new RocksDBBlobStoreRecoveryHelper(paths, mappingDir, centralStorage, false);
        }
    }

    /**
     * Returns the configured size until initializeStorage runs, and -1 afterwards when a custom
     * table format is in use.
     */
    protected long getCacheSizeMB() {
        return cacheSizeMB;
    }

    protected long getBlockSizeKB() {
        return blockSizeKB;
    }

    /**
     * Storage is opened only after the licence validation call returns, so if validation throws,
     * the database stays unopened and all handles stay null.
     */
    @Override
    public void initialize(BlobStoreConfig blobStoreConfig) {
        LicenseManager.getInstance().validate("MemoryXtend RocksDB plug-in", LicenseType.ENTERPRISE);
        initializeStorage(blobStoreConfig);
    }

    /**
     * The start of the store once the licence check in initialize has passed.
     */
    void initializeStorage(BlobStoreConfig blobStoreConfig) {
        // getDeviceName may also switch warm start off, and that decides whether the deletion
        // below runs.
        String path = getDeviceName(blobStoreConfig);
        // Colons in the space name become dashes, so the name forms one directory level; for
        // example, space name "space:1" on device "/disk1" gives "/disk1/space-1".
        spaceInstanceDBPath = path + File.separator + blobStoreConfig.getSpaceName().replace(":", "-"); //get the suitable path instance
        File spaceInstanceDBPathFile = new File(spaceInstanceDBPath);

        // On a cold start, earlier contents of this space's directory are removed, so the database
        // starts empty; a warm start keeps the files for recovery. The thrown BlobStoreException
        // carries only the path, not the underlying RuntimeException.
        if (!blobStoreConfig.isWarmStart() && spaceInstanceDBPathFile.exists()) {
            try {
                FileUtils.deleteFileOrDirectory(spaceInstanceDBPathFile);
            } catch (RuntimeException e) {
                throw new BlobStoreException("Failed to delete db directory " + spaceInstanceDBPathFile.getAbsolutePath());
            }
        }
        // Creates the directory when it is missing. A failed mkdirs stops initialization before
        // any RocksDB object is opened.
        if (!spaceInstanceDBPathFile.exists() && !spaceInstanceDBPathFile.mkdirs()) {
            throw new BlobStoreException("Failed to create db directory " + spaceInstanceDBPathFile.getAbsolutePath());
        }

        // These entries are recorded before the database is opened, so they are present even if
        // opening fails later.
        serviceDetails.put("path", spaceInstanceDBPath);
        serviceDetails.put("mappingDir", mappingDir);
        serviceDetails.put("centralStorage", String.valueOf(centralStorage));

        // The cache-size and block-size properties apply only when no table format was supplied
        // for the data family.
        if (!dataColumnFamilyOptions.tableOptionsIsSet()) {
            logger.trace("TableFormatConfig is not set, using default with values: cacheSize=" + cacheSizeMB + "MB and blockSize=" + blockSizeKB + "KB");

            // A cache size of 0 disables the block cache. Otherwise sizes are converted to bytes;
            // for example, cacheSizeMB 100 gives 104857600 and blockSizeKB 16 gives 16384. The
            // Bloom filter uses 10 bits per key.
            BlockBasedTableConfig tableOptions = new BlockBasedTableConfig();
            tableOptions.setNoBlockCache(cacheSizeMB == 0)
                    .setBlockCacheSize(cacheSizeMB * 1024 * 1024)
                    .setFilter(new BloomFilter(10, false))
                    .setBlockSize(blockSizeKB * 1024)
                    .setFormatVersion(0);

            dataColumnFamilyOptions.setTableFormatConfig(tableOptions);
        } else {
            logger.warn("Custom TableFormatConfig is set, the following handler's properties are ignored: cache-size and block-size");
            // -1 marks both values as unused, and getProperties reports them that way.
            blockSizeKB = -1;
            cacheSizeMB = -1;
        }
        // An fsync value set explicitly in dbOptions takes precedence over the handler's fsync
        // setting; the service details report whichever value is in effect.
        if (!dbOptions.useFsyncIsSet()) {
            logger.trace("FSync is not set in dbOptions, using value from bean [" + fsync + "]");
            dbOptions.setUseFsync(fsync);
        }
        serviceDetails.put("fsync", String.valueOf(dbOptions.useFsync()));

        // Lets an open on an empty directory create the database and any column family it lacks,
        // which a cold start needs after the directory has been wiped.
        dbOptions.setCreateIfMissing(true);
        dbOptions.setCreateMissingColumnFamilies(true);
        
        dataColumnFamilyOptions.setMergeOperatorName("put");        
        nonDataColumnFamilyOptions = new ColumnFamilyOptions().setMergeOperatorName("put"); // We do not limit memtable size for non-data objects

        // The order of this list fixes the order of the handles that RocksDB.open returns, and the
        // indexes 0 to 5 used below depend on it; adding or moving a family means updating those
        // indexes. Family names are the enum constant names encoded as bytes.
        final List<ColumnFamilyDescriptor> columnFamilyDescs = Arrays.asList(
        		createColumnFamilyDescriptor("default", nonDataColumnFamilyOptions),
        		createColumnFamilyDescriptor(BlobStoreObjectType.DATA.name(), dataColumnFamilyOptions),
        		createColumnFamilyDescriptor(BlobStoreObjectType.SYNC.name(), nonDataColumnFamilyOptions),
        		createColumnFamilyDescriptor(BlobStoreObjectType.METADATA.name(), nonDataColumnFamilyOptions),
        		createColumnFamilyDescriptor(BlobStoreObjectType.ADMIN.name(), nonDataColumnFamilyOptions),
        		createColumnFamilyDescriptor(BlobStoreObjectType.SYNC_OVERFLOW.name(), nonDataColumnFamilyOptions));

        final ArrayList<ColumnFamilyHandle> columnFamilyHandles = new ArrayList<>();

        // Statistics must be attached before the database is opened for its counters to be
        // collected; stats then reads the same object back.
        dbOptions.setStatistics(new Statistics()).setCreateIfMissing(true);

        stats = dbOptions.statistics();

        // RocksDB.open fills columnFamilyHandles in descriptor order: index 1 is DATA, 2 SYNC, 3
        // METADATA, 4 ADMIN and 5 SYNC_OVERFLOW.
        rocksDB = createDB(dbOptions, spaceInstanceDBPath, columnFamilyDescs, columnFamilyHandles);
        defaultColumnFamilyHandle = columnFamilyHandles.get(0);
        dataColumnFamilyHandle = columnFamilyHandles.get(1);
        syncListColumnFamilyHandle = columnFamilyHandles.get(2);
        metadataColumnFamilyHandle = columnFamilyHandles.get(3);
        adminColumnFamilyHandle = columnFamilyHandles.get(4);
        syncOverflowColumnFamilyHandle = columnFamilyHandles.get(5);
        // Registered only after stats and the database exist, because each gauge reads stats
        // whenever it is polled.
        registerMetrics(blobStoreConfig.getMetricRegistrator());

      logger.info("RocksDB Storage Handler [ " + this.getClass().getName() + " ] initialized on space: " + blobStoreConfig.getSpaceName());

        //print the version of RocksDB used
        CodeSource codeSource = rocksDB.getClass().getProtectionDomain().getCodeSource();
        // The version is taken from the location of the jar that loaded the RocksDB class; when
        // there is no code source, it stays "unknown".
        String rocksdbVersion = "unknown";

        if (codeSource != null) {
            String rocksdbPath = codeSource.getLocation().getPath();
          // Takes the text between "rocksdbjni-" and ".jar" in the jar path (11 is the length of
          // that prefix). For example, a path ending "rocksdbjni-5.14.2.jar" gives "5.14.2". A path
          // without them leaves the version unknown.
          int versionStart = rocksdbPath.indexOf("rocksdbjni-") + 11;
          int versionEnd = rocksdbPath.indexOf(".jar", versionStart);
          // indexOf returns -1 when the prefix is absent, which makes versionStart 10, so
          // comparing with 11 detects a missing prefix; versionEnd is -1 when no ".jar" follows.
          if (versionStart >= 11 && versionEnd >= 0) {
              rocksdbVersion = rocksdbPath.substring(versionStart, versionEnd);
          }
        }
        logger.info("Running with RocksDB version: " + rocksdbVersion);

        // The threshold is only logged here and reported by getProperties; no other method in this
        // class reads it.
        if (offHeapCacheMemoryThreshold != null) {
          logger.info("Using off-heap cache, memory threshold = " + offHeapCacheMemoryThreshold);
        }
    }

	/**
	 * Encodes the family name with the platform default charset, just as every key in this class
	 * is encoded with getBytes().
	 */
	private ColumnFamilyDescriptor createColumnFamilyDescriptor(
			String columnFamilyName, ColumnFamilyOptions columnFamilyOptions) {
		return new ColumnFamilyDescriptor(columnFamilyName.getBytes(), columnFamilyOptions);
	}

    /**
     * Can be called before initialization; path appears only once initializeStorage has set it.
     * The recovery helper is stored as an object under the shared recovery-helper property name.
     * cacheSize is a Long, and it is -1 when a custom table format replaced it.
     */
    @Override
    public Properties getProperties() {
        Properties configProperties = new Properties();
        configProperties.put(BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME, blobStoreRecoveryHelper);
        configProperties.put("cacheSize", cacheSizeMB);
        if (offHeapCacheMemoryThreshold != null) {
            configProperties.put("off-heap-cache-memory-threshold", offHeapCacheMemoryThreshold);
        }
        if (spaceInstanceDBPath != null) {
            configProperties.put("path", spaceInstanceDBPath);
        }
        configProperties.put("mappingDir", mappingDir);
        configProperties.put("blobStoreHandler", this.getClass().getSimpleName());
        return configProperties;
    }

    /**
     * Writes the value under the bytes of id.toString(), so a later get, replace or remove must
     * pass an id with the same string form. Only DATA writes pass the write options held by
     * dbOptions; other kinds use the database's default write options. The value must be a byte
     * array, and an existing key is overwritten. Other object types are ignored, and the return
     * value is always 0.
     */
    @Override
    public Object add(Serializable id, Serializable data, BlobStoreObjectType objectType) {
        try {
            switch(objectType){
                case DATA:
                    rocksDB.put(dataColumnFamilyHandle, dbOptions.getWriteOptions(), id.toString().getBytes(), (byte[]) data);
                    break;

                case SYNC:
                    rocksDB.put(syncListColumnFamilyHandle, id.toString().getBytes(), (byte[]) data);
                    break;

                case SYNC_OVERFLOW:
                    rocksDB.put(syncOverflowColumnFamilyHandle, id.toString().getBytes(), (byte[]) data);
                    break;

                case METADATA:
                    rocksDB.put(metadataColumnFamilyHandle, id.toString().getBytes(), (byte[]) data);
                    break;

                case ADMIN:
                    rocksDB.put(adminColumnFamilyHandle, id.toString().getBytes(), (byte[]) data);
                    break;
                default:
                    break;

            }
        } catch (RocksDBException e) {
            throw new BlobStoreException(e);
        }

        return 0;
    }

    /**
     * The position argument is unused; lookup is by key only. A missing key and a stored empty
     * array both yield null, so an empty value cannot be told apart from an absent one.
     */
    @Override
    public Serializable get(Serializable id, Object position, BlobStoreObjectType objectType) {
        byte[] data = null;
        try {

            switch(objectType){
                case DATA:
                    data = rocksDB.get(dataColumnFamilyHandle, id.toString().getBytes());
                    break;

                case SYNC:
                    data = rocksDB.get(syncListColumnFamilyHandle, id.toString().getBytes());
                    break;

                case SYNC_OVERFLOW:
                    data = rocksDB.get(syncOverflowColumnFamilyHandle, id.toString().getBytes());
                    break;

                case METADATA:
                    data = rocksDB.get(metadataColumnFamilyHandle, id.toString().getBytes());
                    break;

                case ADMIN:
                    data = rocksDB.get(adminColumnFamilyHandle, id.toString().getBytes());
                    break;
                default:
                    break;

            }

        } catch (RocksDBException e) {
            throw new BlobStoreException(e);
        }

        if (data != null && data.length > 0) {
            return data;
        }

        return null;
    }

    /**
     * Performs the same overwrite as add. A RocksDB put replaces any existing value, so replace
     * also succeeds for a key that was never added. Position is ignored, and the result is always
     * 0.
     */
    @Override
    public Object replace(Serializable id, Serializable data, Object position, BlobStoreObjectType objectType) {
        try {
            switch(objectType){
                case DATA:
                    rocksDB.put(dataColumnFamilyHandle, dbOptions.getWriteOptions(), id.toString().getBytes(), (byte[]) data);
                    break;

                case SYNC:
                    rocksDB.put(syncListColumnFamilyHandle, id.toString().getBytes(), (byte[]) data);
                    break;

                case SYNC_OVERFLOW:
                    rocksDB.put(syncOverflowColumnFamilyHandle, id.toString().getBytes(), (byte[]) data);
                    break;

                case METADATA:
                    rocksDB.put(metadataColumnFamilyHandle, id.toString().getBytes(), (byte[]) data);
                    break;

                case ADMIN:
                    rocksDB.put(adminColumnFamilyHandle, id.toString().getBytes(), (byte[]) data);
                    break;
                default:
                    break;

            }
        } catch (RocksDBException e) {
            throw new BlobStoreException(e);
        }

        return 0;
    }

    /**
     * Copies the cumulative ticker counters as they stand at call time into a new statistics
     * object; later operations do not update the returned values.
     */
    @Override
    public BlobStoreStorageStatistics getStatistics() {
        return new RocksDBBlobStoreStatistics().
                setMemtableHit(stats.getTickerCount(TickerType.MEMTABLE_HIT)).
                setMemtableMiss(stats.getTickerCount(TickerType.MEMTABLE_MISS)).
                setGetHitL0(stats.getTickerCount(TickerType.GET_HIT_L0)).
                setGetHitL1(stats.getTickerCount(TickerType.GET_HIT_L1)).
                setGetHitL2AndUp(stats.getTickerCount(TickerType.GET_HIT_L2_AND_UP)).
                setNumberKeysWritten(stats.getTickerCount(TickerType.NUMBER_KEYS_WRITTEN)).
                setNumberKeysRead(stats.getTickerCount(TickerType.NUMBER_KEYS_READ)).
                setNumberKeysUpdated(stats.getTickerCount(TickerType.NUMBER_KEYS_UPDATED)).
                setBytesWritten(stats.getTickerCount(TickerType.BYTES_WRITTEN)).
                setBytesRead(stats.getTickerCount(TickerType.BYTES_READ)).
                setIterBytesRead(stats.getTickerCount(TickerType.ITER_BYTES_READ)).
                setNumberMultigetCalls(stats.getTickerCount(TickerType.NUMBER_MULTIGET_CALLS)).
                setNumberMultigetKeysRead(stats.getTickerCount(TickerType.NUMBER_MULTIGET_KEYS_READ)).
                setNumberMultigetBytesRead(stats.getTickerCount(TickerType.NUMBER_MULTIGET_BYTES_READ));
    }

    /**
     * Deletes by the string form of the id, with DATA again using the write options from
     * dbOptions. In RocksDB, deleting an absent key does not fail. The method returns null in
     * every case, so the caller learns nothing about whether an entry was removed.
     */
    @Override
    public Serializable remove(Serializable id, Object position, BlobStoreObjectType objectType) {
        try {
        	switch(objectType){
	            case DATA:
	                rocksDB.delete(dataColumnFamilyHandle, dbOptions.getWriteOptions(), id.toString().getBytes());
	                break;
	
	            case SYNC:
	                rocksDB.delete(syncListColumnFamilyHandle, id.toString().getBytes());
	                break;
	
	            case SYNC_OVERFLOW:
	                rocksDB.delete(syncOverflowColumnFamilyHandle, id.toString().getBytes());
	                break;
	
	            case METADATA:
	                rocksDB.delete(metadataColumnFamilyHandle, id.toString().getBytes());
	                break;
	
	            case ADMIN:
	                rocksDB.delete(adminColumnFamilyHandle, id.toString().getBytes());
	                break;
	            default:
	                break;
	
        	}
            return null;
        } catch (RocksDBException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * The transactional flag only changes how opsBatch builds the batch; the whole batch is still
     * applied with a single write.
     */
    @Override
    public List<BlobStoreBulkOperationResult> executeBulk(List<BlobStoreBulkOperationRequest> operations, BlobStoreObjectType objectType, boolean transactional) {
        return executeRocksDBBulk(operations, objectType, transactional);
    }

    /**
     * Passes this handler to the iterator so it can reach the open database; it should be used
     * only between initialization and close.
     */
    @Override
    public DataIterator<BlobStoreGetBulkOperationResult> iterator(BlobStoreObjectType objectType) {
        return new RocksDBContainerIterator(this, objectType);
    }

    @Override
    public Boolean isPersistent() {
        return persistent;
    }

    @Override
    public void close() {
        // Column family handles are closed before the database, as RocksDB requires, and the
        // options after it. Each field is null-checked, because close may run after initialize
        // failed partway.
        if (defaultColumnFamilyHandle != null) defaultColumnFamilyHandle.close();
        if (dataColumnFamilyHandle != null) dataColumnFamilyHandle.close();
        if (syncListColumnFamilyHandle != null) syncListColumnFamilyHandle.close();
        if (metadataColumnFamilyHandle != null) metadataColumnFamilyHandle.close();
        if (adminColumnFamilyHandle != null) adminColumnFamilyHandle.close();
        if (syncOverflowColumnFamilyHandle != null) syncOverflowColumnFamilyHandle.close();
        if (rocksDB != null) rocksDB.close();
        if (dbOptions != null && dbOptions.getWriteOptions() != null) dbOptions.getWriteOptions().close();
        if (dbOptions != null) dbOptions.close();
        if (dataColumnFamilyOptions != null) dataColumnFamilyOptions.close();
        if (nonDataColumnFamilyOptions != null) nonDataColumnFamilyOptions.close();
    }

    /**
     * Synchronized on the handler instance, so concurrent opens through this object do not
     * interleave. RocksDB.open appends one handle per descriptor to the supplied list, and a
     * failure is wrapped in BlobStoreException.
     */
    private synchronized RocksDB createDB(DBOptions options, String dbPath, List<ColumnFamilyDescriptor> columnFamilyDescs, ArrayList<ColumnFamilyHandle> columnFamilyHandles) {
        try {
            return RocksDB.open(options, dbPath, columnFamilyDescs, columnFamilyHandles);
        } catch (RocksDBException e) {
            throw new BlobStoreException(e);
        }
    }

    /**
     * Each returned iterator holds native resources and must be closed by the caller before
     * close() closes the database. An iterator sees the data as of its creation.
     */
    public RocksIterator createDataRocksIterator() {
        return rocksDB.newIterator(dataColumnFamilyHandle);
    }

    public RocksIterator createMetadataRocksIterator() {
        return rocksDB.newIterator(metadataColumnFamilyHandle);
    }

    public RocksIterator createSyncListRocksIterator() {
        return rocksDB.newIterator(syncListColumnFamilyHandle);
    }

    public RocksIterator createSyncOverflowRocksIterator() {
        return rocksDB.newIterator(syncOverflowColumnFamilyHandle);
    }

    public RocksIterator createAdminRocksIterator() {
        return rocksDB.newIterator(adminColumnFamilyHandle);
    }

    /**
     * The first request alone decides the path: a GET there sends the whole list down the read
     * path, and anything else sends it down the write path, so reads and writes must not be mixed
     * in one call. The list must not be empty, because operations.get(0) is read before the try
     * block.
     */
    private List<BlobStoreBulkOperationResult> executeRocksDBBulk(List<BlobStoreBulkOperationRequest> operations, BlobStoreObjectType objectType, boolean transactional) {
        // Maps each request to its result. setOperations fills it with placeholder values, and the
        // entries are read back in request order at the end.
        Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap = new ConcurrentHashMap<>();
        boolean isGetOnly = operations.get(0).getOpType().equals(BlobStoreBulkOperationType.GET);
        WriteBatch wb = null;
        try {
            /*initialize the map of keys requests and the blobStoreOpResult*/
            setOperations(operations, idRequestsMap);

            if (isGetOnly) {
                // Keys use the same id.toString() encoding as the single-key methods, so they
                // match what add stored.
                List<byte[]> keys = new ArrayList<>();
                Map<byte[], byte[]> rocksdbResult = null;

                for (BlobStoreBulkOperationRequest request : operations) {
                    keys.add(request.getId().toString().getBytes());
                }

                // multiGet takes one handle per key, so the chosen handle is repeated once for
                // each key; for example, three keys give a list of three copies.
                List<ColumnFamilyHandle> columnFamilyHandles = new ArrayList<>();
                if (objectType.equals(BlobStoreObjectType.DATA)){
                	columnFamilyHandles.addAll(Collections.nCopies(keys.size(), dataColumnFamilyHandle));
                	rocksdbResult = rocksDB.multiGet(columnFamilyHandles, keys);
                }
                if (objectType.equals(BlobStoreObjectType.SYNC)){
                	columnFamilyHandles.addAll(Collections.nCopies(keys.size(), syncListColumnFamilyHandle));
                	rocksdbResult = rocksDB.multiGet(columnFamilyHandles, keys);
                }
                if (objectType.equals(BlobStoreObjectType.SYNC_OVERFLOW)){
                	columnFamilyHandles.addAll(Collections.nCopies(keys.size(), syncOverflowColumnFamilyHandle));
                	rocksdbResult = rocksDB.multiGet(columnFamilyHandles, keys);
                }
                if (objectType.equals(BlobStoreObjectType.ADMIN)){
                	columnFamilyHandles.addAll(Collections.nCopies(keys.size(), adminColumnFamilyHandle));
                	rocksdbResult = rocksDB.multiGet(columnFamilyHandles, keys);
                }

                // Each returned key is turned back into a String. Its value is stored as a GET
                // result with position 0 and no exception, under a new request object built from
                // that string.
                for(Iterator<byte[]> it = rocksdbResult.keySet().iterator(); it.hasNext(); ) {
                    byte[] res = it.next();
                    BlobStoreBulkOperationResult blobStoreBulkOperationResult = new BlobStoreGetBulkOperationResult(new String(res), rocksdbResult.get(res), 0, null);
                    idRequestsMap.put(new BlobStoreGetBulkOperationRequest(new String(res), 0, null), blobStoreBulkOperationResult);
                }
            } else {
                //else it's bulkRequest including remove, replace, add
                if (objectType.equals(BlobStoreObjectType.DATA)) {
                	// The batch for the chosen family is applied with one write using dbOptions'
                	// write options, so its puts and removes take effect together.
                	wb = opsBatch(operations, transactional, dataColumnFamilyHandle);
                	rocksDB.write(dbOptions.getWriteOptions(), wb);
                }
                if (objectType.equals(BlobStoreObjectType.SYNC)) {
                	wb = opsBatch(operations, transactional, syncListColumnFamilyHandle);
                	rocksDB.write(dbOptions.getWriteOptions(), wb);
                }
                if (objectType.equals(BlobStoreObjectType.SYNC_OVERFLOW)) {
                	wb = opsBatch(operations, transactional, syncOverflowColumnFamilyHandle);
                	rocksDB.write(dbOptions.getWriteOptions(), wb);
                }
                if (objectType.equals(BlobStoreObjectType.ADMIN)) {
                	wb = opsBatch(operations, transactional, adminColumnFamilyHandle);
                	rocksDB.write(dbOptions.getWriteOptions(), wb);
                }
                // Released here after a successful write; on failure the catch block releases it
                // instead.
                wb.close();
            }

            /*Convert RocksDB results to container results*/
            convertToBlobStoreAndPutResults(operations, idRequestsMap);

            /*Gather all results and set the container result array*/
            return gatherResultsFromOperations(operations, idRequestsMap);
        } catch (Exception e) {
            // A batch whose write failed is released here; closing one twice is harmless.
            if (wb != null) wb.close();
            // Any failure, including the internal errors raised by setOperations and
            // gatherResultsFromOperations, is rethrown wrapped in a new BlobStoreException.
            throw new BlobStoreException(e);
        }
    }

    /**
     * Builds the batch but does not write it; the caller writes and closes it. In transactional
     * mode, each request adds a put or a remove according to its own type, and REMOVE needs the id
     * to be a String. Otherwise the first request's type governs: a leading REMOVE treats every
     * request as a removal and casts each one to BlobStoreRemoveBulkOperationRequest, while a
     * leading ADD or REPLACE writes each request's data as a put. GET and any other type add
     * nothing.
     */
    private WriteBatch opsBatch(
    		List<BlobStoreBulkOperationRequest> operations, boolean transactional,
    		ColumnFamilyHandle columnFamilyHandle	
    		) throws RocksDBException {
    	int size = operations.size();
    	WriteBatch wb = new WriteBatch();
        if (transactional) {
            // transactional bulk, batch handles all operations
            for (BlobStoreBulkOperationRequest request : operations) {
                switch (request.getOpType()) {
                    case ADD:
                        wb.put(columnFamilyHandle, request.getId().toString().getBytes(), (byte[]) request.getData());
                        break;
                    case REMOVE:
                        wb.remove(columnFamilyHandle, ((String) request.getId()).getBytes());
                        break;
                    case REPLACE:
                        wb.put(columnFamilyHandle, request.getId().toString().getBytes(), (byte[]) request.getData());
                        break;
                    default:
                        break;
                }
            }
        } else {
        	if (operations.get(0).getOpType().equals(BlobStoreBulkOperationType.REMOVE)) {
        		for (int i=0; i < size; i++) {
        			wb.remove(columnFamilyHandle, ((BlobStoreRemoveBulkOperationRequest) operations.get(i)).getId().toString().getBytes());
        		}
        	}
        	
        	// Both inner branches issue the same put, so ADD and REPLACE behave the same within
        	// one batch.
        	if (operations.get(0).getOpType().equals(BlobStoreBulkOperationType.ADD) || operations.get(0).getOpType().equals(BlobStoreBulkOperationType.REPLACE)) {
        		for (int i=0; i < size; i++) {
        			if (operations.get(i).getOpType().equals(BlobStoreBulkOperationType.ADD)) {
        				wb.put(columnFamilyHandle, operations.get(i).getId().toString().getBytes(), (byte[])operations.get(i).getData());
        			} else {
        				wb.put(columnFamilyHandle, operations.get(i).getId().toString().getBytes(), (byte[])operations.get(i).getData());
        			}
        		}
        	}
        }
        return wb;
    }


    /**
     * Gives each request a placeholder result of its type. Map.put returns the previous value, so
     * a request equal to one already added makes res non-null and aborts with an internal error;
     * every request in the list must therefore be distinct under its equals.
     */
    private void setOperations(List<BlobStoreBulkOperationRequest> operations, Map<BlobStoreBulkOperationRequest,
            BlobStoreBulkOperationResult> idRequestsMap) {
        for (int i = 0; i < operations.size(); i++) {
            BlobStoreBulkOperationResult nullIndicator = getNullIndicator(operations.get(i));
            BlobStoreBulkOperationResult res = idRequestsMap.put(operations.get(i), nullIndicator);
            if (res != null || nullIndicator.equals(res)) {
                throw new BlobStoreException("Internal RocksDBHandler error");
            }
        }
    }

    /**
     * Builds the result list in the same order as the requests. A result that still equals a new
     * placeholder was never replaced, and it is reported as an inconsistent result naming the
     * object id.
     */
    private List<BlobStoreBulkOperationResult> gatherResultsFromOperations(List<BlobStoreBulkOperationRequest> operations,
                                                                           Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> idRequestsMap) {
        List<BlobStoreBulkOperationResult> results = new ArrayList<>();
        for (BlobStoreBulkOperationRequest request : operations) {
            BlobStoreBulkOperationResult res = idRequestsMap.get(request);
            BlobStoreBulkOperationResult nullIndicator = getNullIndicator(request);
            if (nullIndicator.equals(res)) {
                throw new BlobStoreException("Inconsistent results returned from RocksDB. object id [ " + request.getId() + " ]");
            }
            results.add(res);
        }
        return results;
    }

    /**
     * Creates the placeholder that marks a request whose real result is not yet known: a result of
     * the request's own type with a null id and a null exception. Types other than the four
     * handled here give null.
     */
    private BlobStoreBulkOperationResult getNullIndicator(BlobStoreBulkOperationRequest request) {
        if (request.getOpType().equals(BlobStoreBulkOperationType.ADD)) {
            return new BlobStoreAddBulkOperationResult(null, null);
        } else if (request.getOpType().equals(BlobStoreBulkOperationType.GET)) {
            return new BlobStoreGetBulkOperationResult(null, null);
        } else if (request.getOpType().equals(BlobStoreBulkOperationType.REMOVE)) {
            return new BlobStoreRemoveBulkOperationResult(null, null);
        } else if (request.getOpType().equals(BlobStoreBulkOperationType.REPLACE)) {
            return new BlobStoreReplaceBulkOperationResult(null, null);
        }
        return null;
    }

    /**
     * Write operations are reported as successful with a null exception once the batch was
     * written. GET entries are left as the read path stored them.
     */
    private void convertToBlobStoreAndPutResults(List<BlobStoreBulkOperationRequest> ops,
                                                 Map<BlobStoreBulkOperationRequest, BlobStoreBulkOperationResult> opsIdsMap) {
        for (BlobStoreBulkOperationRequest containerOp : ops) {
            // A failure aborts the bulk by throwing before this method runs, so every write result
            // recorded here has a null exception.
            BlobStoreException exception = null;
            if (containerOp.getOpType() == BlobStoreBulkOperationType.ADD) {
                String reqId = containerOp.getId().toString();
                opsIdsMap.put(containerOp, new BlobStoreAddBulkOperationResult(reqId, exception));
            }
            if (containerOp.getOpType() == BlobStoreBulkOperationType.REMOVE) {
                String reqId = containerOp.getId().toString();
                opsIdsMap.put(containerOp, new BlobStoreRemoveBulkOperationResult(reqId, exception));
            }
            if (containerOp.getOpType() == BlobStoreBulkOperationType.REPLACE) {
                String reqId = containerOp.getId().toString();
                opsIdsMap.put(containerOp, new BlobStoreReplaceBulkOperationResult(reqId, exception));
            }
        }
    }

    /**
     * Reads each counter once at call time, unlike the gauges from registerMetrics, which read
     * stats every time they are polled.
     */
    @Override
    public ServiceMonitors[] getServicesMonitors() {
        return new ServiceMonitors[]{new RocksDBServiceMonitors("RocksDB",
                stats.getTickerCount(TickerType.MEMTABLE_HIT),
                stats.getTickerCount(TickerType.MEMTABLE_MISS),
                stats.getTickerCount(TickerType.GET_HIT_L0),
                stats.getTickerCount(TickerType.GET_HIT_L1),
                stats.getTickerCount(TickerType.GET_HIT_L2_AND_UP),
                stats.getTickerCount(TickerType.NUMBER_KEYS_WRITTEN),
                stats.getTickerCount(TickerType.NUMBER_KEYS_READ),
                stats.getTickerCount(TickerType.NUMBER_KEYS_UPDATED),
                stats.getTickerCount(TickerType.BYTES_WRITTEN),
                stats.getTickerCount(TickerType.BYTES_READ),
                stats.getTickerCount(TickerType.ITER_BYTES_READ),
                stats.getTickerCount(TickerType.NUMBER_MULTIGET_CALLS),
                stats.getTickerCount(TickerType.NUMBER_MULTIGET_KEYS_READ),
                stats.getTickerCount(TickerType.NUMBER_MULTIGET_BYTES_READ))};
    }

    /**
     * Copies the entries gathered during initializeStorage and adds the handler's simple class
     * name; before initialization it reports only that name.
     */
    @Override
    public ServiceDetails[] getServicesDetails() {
        CustomServiceDetails customServiceDetails = new CustomServiceDetails(
                "RocksDB",
                "",
                "RocksDB BlobStore service details",
                "RocksDB BlobStore service d1etails");
        for (String key : serviceDetails.keySet()) {
            customServiceDetails.getAttributes().put(key, serviceDetails.get(key));
        }
        customServiceDetails.getAttributes().put("blobStore-handler", this.getClass().getSimpleName());
        return new ServiceDetails[]{customServiceDetails};
    }

    /**
     * Each gauge reads the stats field when it is polled rather than holding a value, so it tracks
     * the live counters. Each registered name corresponds to exactly one ticker.
     */
    private void registerMetrics(MetricRegistrator metricRegistrator) {
        Gauge<Long> memtableHit = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.MEMTABLE_HIT);
            }
        };
        Gauge<Long> memtableMiss = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.MEMTABLE_MISS);
            }
        };
        Gauge<Long> getHitL0 = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.GET_HIT_L0);
            }
        };
        Gauge<Long> getHitL1 = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.GET_HIT_L1);
            }
        };
        Gauge<Long> getHitL2AndUp = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.GET_HIT_L2_AND_UP);
            }
        };
        Gauge<Long> numberKeysWritten = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.NUMBER_KEYS_WRITTEN);
            }
        };
        Gauge<Long> numberKeysRead = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.NUMBER_KEYS_READ);
            }
        };
        Gauge<Long> numberKeysUpdated = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.NUMBER_KEYS_UPDATED);
            }
        };
        Gauge<Long> bytesWritten = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.BYTES_WRITTEN);
            }
        };
        Gauge<Long> bytesRead = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.BYTES_READ);
            }
        };
        Gauge<Long> iterBytesRead = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.ITER_BYTES_READ);
            }
        };
        Gauge<Long> numberMultigetCalls = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.NUMBER_MULTIGET_CALLS);
            }
        };
        Gauge<Long> numberMultigetKeysRead = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.NUMBER_MULTIGET_KEYS_READ);
            }
        };
        Gauge<Long> numberMultigetBytesRead = new Gauge<Long>() {
            @Override
            public Long getValue() throws Exception {
                return stats.getTickerCount(TickerType.NUMBER_MULTIGET_BYTES_READ);
            }
        };
        metricRegistrator.register("memtable-hit", memtableHit);
        metricRegistrator.register("memtable-miss", memtableMiss);
        metricRegistrator.register("get-hit-l0", getHitL0);
        metricRegistrator.register("get-hit-l1", getHitL1);
        metricRegistrator.register("get-hit-l2-and-up", getHitL2AndUp);
        metricRegistrator.register("number-keys-written", numberKeysWritten);
        metricRegistrator.register("number-keys-read", numberKeysRead);
        metricRegistrator.register("number-keys-updated", numberKeysUpdated);
        metricRegistrator.register("bytes-written", bytesWritten);
        metricRegistrator.register("bytes-read", bytesRead);
        metricRegistrator.register("iter-bytes-read", iterBytesRead);
        metricRegistrator.register("number-multiget-calls", numberMultigetCalls);
        metricRegistrator.register("number-multiget-keys-read", numberMultigetKeysRead);
        metricRegistrator.register("number-multiget-bytes-read", numberMultigetBytesRead);
    }

    /**
     * Warm start stays on only if it was requested and the device chosen by the helper was used
     * before by this same space; otherwise it is switched off in the shared config, which makes
     * initializeStorage wipe the directory. The device name becomes the parent of the space's
     * database directory.
     */
    private String getDeviceName(BlobStoreConfig blobStoreConfig) {
        FreeDevice freeDevice = blobStoreRecoveryHelper.getFreeDevice();
        blobStoreConfig.setWarmStart(blobStoreConfig.isWarmStart() && freeDevice.isUsedBeforeWithCurrentSpace());
        return freeDevice.getDeviceName();
    }

    /**
     * Returns the live options object, not a copy, so changes made before initializeStorage affect
     * how the database is opened.
     */
    protected XAPDBOptions getDBOptions() {
        return dbOptions;
    }

    /**
     * Returns the live data-family options; initializeStorage later sets their table format and
     * merge operator on this same object.
     */
    protected XAPColumnFamilyOptions getDataColumnFamilyOptions() {
        return dataColumnFamilyOptions;
    }

    protected String getMappingDir() {
        return mappingDir;
    }

    protected boolean isCentralStorage() {
        return centralStorage;
    }
}

/*
 * Serves as a base class for tests that need a live handler. start builds the handler from a
 * configurer whose main path is the per-test temporary folder. It then initializes the recovery
 * helper for one partition with no backups and calls initializeStorage, which bypasses initialize
 * and its licence check. Started handlers are tracked and closed after each test unless close was
 * called on them earlier. Gauges registered by the store are collected in the shared gauges map.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.blobstore.rocksdb.config.RocksDBBlobStoreConfigurer;
import com.mileren.metrics.Gauge;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts handlers as the host does, behind the licence check: built by the configurer, the
 * recovery helper from getProperties() initialized for the space, then initializeStorage.
 */
public abstract class StoreTestSupport {
    protected static final String SPACE = "space:1";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected final Map<String, Gauge<?>> gauges = new HashMap<>();
    private final List<RocksDBBlobStoreHandler> started = new ArrayList<>();

    protected RocksDBBlobStoreConfigurer configurer() {
        return new RocksDBBlobStoreConfigurer().setMainPath(temp.getRoot().getPath());
    }

    protected BlobStoreConfig config(boolean warmStart) {
        // The gauge callback stores each registration by name so tests can read the gauges later.
        return new BlobStoreConfig(SPACE, warmStart, gauges::put);
    }

    protected RocksDBBlobStoreHandler start(RocksDBBlobStoreConfigurer configurer, BlobStoreConfig config) {
        RocksDBBlobStoreHandler handler = configurer.create();
        ((BlobStoreRecoveryHelper) handler.getProperties().get(BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME))
                .initialize(config.getSpaceName(), 1, 0);
        handler.initializeStorage(config);
        started.add(handler);
        return handler;
    }

    protected RocksDBBlobStoreHandler start() {
        return start(configurer(), config(false));
    }

    /**
     * Closes a started handler; the handlers a test leaves open are closed after it.
     */
    protected void close(RocksDBBlobStoreHandler handler) {
        // Removing the handler before closing it stops closeStarted from closing the same handler
        // a second time.
        started.remove(handler);
        handler.close();
    }

    @After
    public void closeStarted() {
        for (RocksDBBlobStoreHandler handler : started) {
            handler.close();
        }
    }
}

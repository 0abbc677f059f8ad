/*
 * Iterates over every entry of one store, chosen by object type, and returns each key and value as
 * a bulk-operation result. The native RocksIterator is created lazily by the first hasNext or next
 * call and positioned at the first entry. After that, hasNext checks validity and remembers when
 * the store is exhausted, while next reads the current entry and then advances. close releases the
 * native iterator at most once; dbIndex is kept only for the log message.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.blobstore.rocksdb.config.Constants;
import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;

import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocksDBContainerIterator implements DataIterator<BlobStoreGetBulkOperationResult> {
    private static final Logger logger = LoggerFactory.getLogger(Constants.STORAGE_HANDLER);
    private final int dbIndex;
    private RocksIterator rocksDBIterator;
    /**
     * Once true, hasNext returns false without touching the native iterator; it is set when
     * hasNext finds the iterator invalid or when close runs.
     */
    private boolean isFinish;
    private boolean initialized = false;
    private boolean closed = false;
    private final BlobStoreObjectType objectType;

    private RocksDBBlobStoreHandler handler;

    public RocksDBContainerIterator(RocksDBBlobStoreHandler handler, int dbIndex, BlobStoreObjectType objectType) {
        this.handler = handler;
        this.dbIndex = dbIndex;
        this.objectType = objectType;
    }

    /**
     * Without an index argument dbIndex is 0.
     */
    public RocksDBContainerIterator(RocksDBBlobStoreHandler handler, BlobStoreObjectType objectType) {
        this.handler = handler;
        this.objectType = objectType;
        this.dbIndex = 0;
    }


    @Override
    public void close() {
        try {
            // A second close only logs a warning and then skips the release below, so it never
            // throws for being repeated.
            if(closed)
                if (logger.isWarnEnabled())
                    logger.warn("Trying to close FDFContainerIterator but it already closed. Iterator properties [ object type = " + objectType + ", db index = " + dbIndex + " ].");
            // Close marks the iterator finished and releases the native iterator. Closing before
            // first use leaves it uninitialized, so a later hasNext still creates and reads an
            // iterator.
            if (initialized && !closed) {
                isFinish = true;
                closed = true;
                rocksDBIterator.close();
            }
        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }

    @Override
    public boolean hasNext() {
        // The first call creates and positions the native iterator; later calls reuse it.
        if (!initialized) {
            initialize();

            initialized = true;
        }
        if (isFinish)
            return false;
        // An invalid iterator means there is no current entry, so the result is cached in
        // isFinish.
        isFinish = !rocksDBIterator.isValid();
        return !isFinish;
    }

    @Override
    public BlobStoreGetBulkOperationResult next() {
        // next does not check validity itself; callers are expected to see hasNext return true
        // first.
        if (!initialized) {
            initialize();
            initialized = true;
        }
        // Key and value are read before the advance below, since next moves the iterator off this
        // entry.
        BlobStoreGetBulkOperationResult result = new BlobStoreGetBulkOperationResult(rocksDBIterator.key(), rocksDBIterator.value(), null, null);
        rocksDBIterator.next();
        return result;
    }

    private void initialize() {
        // Each object type gets its iterator from a different handler factory and starts at the
        // first entry; for a type not listed, rocksDBIterator stays null.
        switch (objectType) {
            case DATA:
                rocksDBIterator = handler.createDataRocksIterator();
                rocksDBIterator.seekToFirst();
                break;
            case SYNC:
                rocksDBIterator = handler.createSyncListRocksIterator();
                rocksDBIterator.seekToFirst();
                break;
            case SYNC_OVERFLOW:
                rocksDBIterator = handler.createSyncOverflowRocksIterator();
                rocksDBIterator.seekToFirst();
                break;
            case METADATA:
                rocksDBIterator = handler.createMetadataRocksIterator();
                rocksDBIterator.seekToFirst();
                break;
            case ADMIN:
                rocksDBIterator = handler.createAdminRocksIterator();
                rocksDBIterator.seekToFirst();
            default:
                break;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove is not supported");
    }
}

/*
 * Splits iteration into dbsNumber segments through the parent BlobStoreSegmentedParallelIterator,
 * building for each segment a RocksDBContainerIterator over the same handler and object type. The
 * segment number becomes that iterator's dbIndex.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.j_spaces.core.cache.blobStore.storage.BlobStoreSegmentedParallelIterator;

public class RocksDBParallelDataContainerIterator extends BlobStoreSegmentedParallelIterator{
    private final RocksDBBlobStoreHandler handler;
    private final BlobStoreObjectType objectType;

    public RocksDBParallelDataContainerIterator(RocksDBBlobStoreHandler handler, int dbsNumber, BlobStoreObjectType objectType){
        super(dbsNumber);
        this.handler = handler;
        this.objectType = objectType;
    }

    public RocksDBBlobStoreHandler getHandler() {
        return handler;
    }

    @Override
    public DataIterator<BlobStoreGetBulkOperationResult> createDataIteratorForSegmen(int segment) {
        return new RocksDBContainerIterator(handler, segment, objectType);
    }

}

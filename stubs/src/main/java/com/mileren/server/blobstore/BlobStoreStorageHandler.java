// Stand-in for the host: the storage that the host keeps a space's entries in.
package com.mileren.server.blobstore;

import com.mileren.datasource.DataIterator;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

public abstract class BlobStoreStorageHandler {
    public abstract void initialize(BlobStoreConfig blobStoreConfig);

    public abstract Properties getProperties();

    public abstract Object add(Serializable id, Serializable data, BlobStoreObjectType objectType);

    public abstract Serializable get(Serializable id, Object position, BlobStoreObjectType objectType);

    public abstract Object replace(Serializable id, Serializable data, Object position, BlobStoreObjectType objectType);

    public abstract BlobStoreStorageStatistics getStatistics();

    public abstract Serializable remove(Serializable id, Object position, BlobStoreObjectType objectType);

    public abstract List<BlobStoreBulkOperationResult> executeBulk(List<BlobStoreBulkOperationRequest> operations, BlobStoreObjectType objectType, boolean transactional);

    public abstract DataIterator<BlobStoreGetBulkOperationResult> iterator(BlobStoreObjectType objectType);

    public abstract Boolean isPersistent();

    public abstract void close();
}

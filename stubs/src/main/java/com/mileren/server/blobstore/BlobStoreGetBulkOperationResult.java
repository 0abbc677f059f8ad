// Stand-in for the host: the outcome of a bulk read, or one entry of an iteration, with its data.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreGetBulkOperationResult extends BlobStoreBulkOperationResult {
    private final Serializable data;
    private final Object position;

    public BlobStoreGetBulkOperationResult(Serializable id, Throwable exception) {
        this(id, null, null, exception);
    }

    public BlobStoreGetBulkOperationResult(Serializable id, Serializable data, Object position, Throwable exception) {
        super(BlobStoreBulkOperationType.GET, id, exception);
        this.data = data;
        this.position = position;
    }

    public Serializable getData() {
        return data;
    }
}

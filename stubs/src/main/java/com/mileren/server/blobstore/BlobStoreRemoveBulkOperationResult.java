// Stand-in for the host: the outcome of a bulk remove.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreRemoveBulkOperationResult extends BlobStoreBulkOperationResult {
    public BlobStoreRemoveBulkOperationResult(Serializable id, Throwable exception) {
        super(BlobStoreBulkOperationType.REMOVE, id, exception);
    }
}

// Stand-in for the host: the outcome of a bulk add.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreAddBulkOperationResult extends BlobStoreBulkOperationResult {
    public BlobStoreAddBulkOperationResult(Serializable id, Throwable exception) {
        super(BlobStoreBulkOperationType.ADD, id, exception);
    }
}

// Stand-in for the host: the outcome of a bulk replace.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreReplaceBulkOperationResult extends BlobStoreBulkOperationResult {
    public BlobStoreReplaceBulkOperationResult(Serializable id, Throwable exception) {
        super(BlobStoreBulkOperationType.REPLACE, id, exception);
    }
}

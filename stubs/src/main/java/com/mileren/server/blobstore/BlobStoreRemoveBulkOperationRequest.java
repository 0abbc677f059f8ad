// Stand-in for the host: a bulk request to remove an object.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreRemoveBulkOperationRequest extends BlobStoreBulkOperationRequest {
    public BlobStoreRemoveBulkOperationRequest(Serializable id, Object position) {
        super(BlobStoreBulkOperationType.REMOVE, id, null, position);
    }
}

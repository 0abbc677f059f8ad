// Stand-in for the host: a bulk request to add an object.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreAddBulkOperationRequest extends BlobStoreBulkOperationRequest {
    public BlobStoreAddBulkOperationRequest(Serializable id, Serializable data, Object position) {
        super(BlobStoreBulkOperationType.ADD, id, data, position);
    }
}

// Stand-in for the host: a bulk request to replace an object.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreReplaceBulkOperationRequest extends BlobStoreBulkOperationRequest {
    public BlobStoreReplaceBulkOperationRequest(Serializable id, Serializable data, Object position) {
        super(BlobStoreBulkOperationType.REPLACE, id, data, position);
    }
}

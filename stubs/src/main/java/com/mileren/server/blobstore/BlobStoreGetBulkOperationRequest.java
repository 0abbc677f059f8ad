// Stand-in for the host: a bulk request to read an object.
package com.mileren.server.blobstore;

import java.io.Serializable;

public class BlobStoreGetBulkOperationRequest extends BlobStoreBulkOperationRequest {
    /**
     * The last argument is what the host may attach to the request; this stand-in keeps none.
     */
    public BlobStoreGetBulkOperationRequest(Serializable id, Object position, Object attachment) {
        super(BlobStoreBulkOperationType.GET, id, null, position);
    }
}

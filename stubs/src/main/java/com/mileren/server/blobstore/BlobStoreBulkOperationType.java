// Stand-in for the host: the operations that a bulk request can ask for.
package com.mileren.server.blobstore;

public enum BlobStoreBulkOperationType {
    ADD,
    REMOVE,
    REPLACE,
    GET
}

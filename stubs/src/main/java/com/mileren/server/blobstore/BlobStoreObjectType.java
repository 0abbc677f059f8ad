// Stand-in for the host: the kinds of objects that the host keeps in a blob store.
package com.mileren.server.blobstore;

public enum BlobStoreObjectType {
    DATA,
    SYNC,
    METADATA,
    ADMIN,
    SYNC_OVERFLOW
}

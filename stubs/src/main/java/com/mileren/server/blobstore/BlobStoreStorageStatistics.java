// Stand-in for the host: a storage handler's statistics snapshot.
package com.mileren.server.blobstore;

public interface BlobStoreStorageStatistics {
    String getName();
}

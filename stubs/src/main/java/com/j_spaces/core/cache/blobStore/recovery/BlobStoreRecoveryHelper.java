// Stand-in for the host: keeps a space instance's storage assignment and recovery state.
package com.j_spaces.core.cache.blobStore.recovery;

import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;

public abstract class BlobStoreRecoveryHelper {
    /**
     * The key under which a storage handler's properties hold its recovery helper.
     */
    public static final String BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME = "blobStoreRecoveryHelper";

    public abstract void initialize(String spaceName, int numberOfPartitions, int numberOfBackups);

    public abstract StorageConsistencyModes getStorageState();

    public abstract void setStorageState(StorageConsistencyModes storageConsistencyMode);

    public abstract boolean isPerInstancePersistency();
}

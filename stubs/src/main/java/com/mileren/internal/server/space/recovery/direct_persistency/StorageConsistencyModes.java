// Stand-in for the host: whether a space's stored data can be trusted for recovery.
package com.mileren.internal.server.space.recovery.direct_persistency;

public enum StorageConsistencyModes {
    Unknown,
    Consistent,
    Inconsistent
}

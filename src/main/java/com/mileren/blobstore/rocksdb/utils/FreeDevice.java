/*
 * Carries the path chosen for a space and whether it came from that space's existing mapping
 * (true) or was newly assigned (false), as returned by insertIfAbsent.
 */
package com.mileren.blobstore.rocksdb.utils;

import java.io.Serializable;

public class FreeDevice implements Serializable {
    private static final long serialVersionUID = -1757089869208860577L;
    private String deviceName;
    private boolean usedBeforeWithCurrentSpace;

    public FreeDevice(String deviceName, boolean usedBeforeWithCurrentSpace){
        this.deviceName =deviceName;
        this.usedBeforeWithCurrentSpace = usedBeforeWithCurrentSpace;
    }
    public String getDeviceName() {
        return deviceName;
    }

    public boolean isUsedBeforeWithCurrentSpace() {
        return usedBeforeWithCurrentSpace;
    }
}

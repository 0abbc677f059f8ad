/*
 * Tracks which storage device a space instance uses and the consistency mode recorded for it,
 * through a DeviceController built from a mapping directory. The constructor keeps the given
 * device string either as a main path or as a device list. initialize then normalizes the space
 * name, passes partition and backup counts to the controller, resolves the device list and
 * reserves a device for the space, keeping the result as freeDevice. Reading and writing the
 * storage state go through the controller keyed by the normalized space name, so initialize must
 * run before either.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.blobstore.rocksdb.utils.DeviceController;
import com.mileren.blobstore.rocksdb.utils.FreeDevice;
import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;
import com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper;

import java.io.File;
import java.util.List;

public class RocksDBBlobStoreRecoveryHelper extends BlobStoreRecoveryHelper {
    private String spaceName;
    private DeviceController deviceController;
    private FreeDevice freeDevice;
    private String devices;
    private String mainPath;

    /**
     * Only one of mainPath and devices is set, chosen by isMainPath; the other stays null, and
     * initialize uses that null to pick its branch.
     */
    public RocksDBBlobStoreRecoveryHelper(String devices, String blobStoreDevicesMappingDir, boolean isCentralDevice, boolean isMainPath) {
        this.deviceController = new DeviceController(blobStoreDevicesMappingDir, isCentralDevice);
        if(isMainPath)
            this.mainPath = devices;
        else
            this.devices = devices;
    }

    /*
     * @see com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper#getDeviceController()
     */
    public DeviceController getDeviceController() {
        return deviceController;
    }

    /*
     * @see com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper#initialize(java.lang.String, int, int)
     */
    public void initialize(String spaceName, int numberOfPartitions, int numberOfBackups) {
        // Colons become dashes, e.g. "a:b" becomes "a-b"; this normalized name is the key later
        // passed to getSpaceDevice and setSpaceStorageConsistencyMode.
        this.spaceName = spaceName.replace(":", "-");
        this.deviceController.setNumberOfPartitions(numberOfPartitions);
        this.deviceController.setNumberOfBackups(numberOfBackups);
        List<String> devs;
        // With a main path the device list is built from one bracketed entry, the main path joined
        // to the space name, e.g. "[" + "/data" + File.separator + "a-b" + "]".
        if(mainPath != null)
            devs = this.deviceController.getDevicesArray("["+mainPath+ File.separator + this.spaceName + "]");
        else
            devs = this.deviceController.getDevicesArray(this.devices);
        // freeDevice keeps whatever insertIfAbsent returns for this space and device list, and
        // getFreeDevice hands it out unchanged.
        freeDevice = this.deviceController.insertIfAbsent(this.spaceName, devs);
    }

    /*
     * @see com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper#getStorageState()
     */
    public StorageConsistencyModes getStorageState() {
        return getStorageConsistencyModeFromDevice(deviceController.getSpaceDevice(spaceName));
    }

    /*
     * @see com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper#setStorageState(com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes)
     */
    public void setStorageState(StorageConsistencyModes storageConsistencyMode) {
        deviceController.setSpaceStorageConsistencyMode(spaceName, storageConsistencyMode);
    }

    public boolean isPerInstancePersistency(){
        return true;
    }

    private StorageConsistencyModes getStorageConsistencyModeFromDevice(String device) {
        // Takes the text between the first "@" and the first "^" and looks it up as an enum
        // constant name, e.g. "x@MODE^y" yields valueOf("MODE"). With no "^" the end index is -1
        // and substring throws; an unknown name makes valueOf throw IllegalArgumentException.
        return StorageConsistencyModes.valueOf(device.substring(device.indexOf("@") + 1, device.indexOf("^")));
    }

    public FreeDevice getFreeDevice() {
        return freeDevice;
    }

    public String getMainPath() {
        return mainPath;
    }

}

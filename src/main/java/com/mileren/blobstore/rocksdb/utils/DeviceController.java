/*
 * Keeps a persistent mapping from space names to storage paths in a properties file under the
 * given directory's "paths" subfolder, with each value stored as device@mode^timestamp.
 * insertIfAbsent returns an existing mapping, or picks a path and records it with the Unknown
 * consistency mode. setSpaceStorageConsistencyMode later rewrites the mode and keeps the path. A
 * new path comes either from the space name's container and backup indexes (central mode) or is
 * the first configured path that no space holds. In central mode the partition and backup counts
 * must be set before inserting, because they default to zero.
 */
package com.mileren.blobstore.rocksdb.utils;

import com.mileren.attribute_store.PropertiesFileAttributeStore;
import com.mileren.attribute_store.PropertiesHandler;
import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;
import com.mileren.server.blobstore.BlobStoreException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceController implements Serializable {
    private static final long serialVersionUID = 3571171126544714329L;
    private static final Logger logger = LoggerFactory.getLogger("com.mileren.cache");
    private static String devSpaceFilePath = "path-per-space.properties";
    /**
     * Static, so it holds the directory of the most recently constructed instance, and
     * getFullDevicesFileName reports that directory for every instance.
     */
    private static File deviceDirectory;
    private boolean isCentralDevice;
    private PropertiesFileAttributeStore propertiesFileAttributeStore;
    private int numberOfPartitions;
    private int numberOfBackups;

    public int getNumberOfPartitions() {
        return numberOfPartitions;
    }

    public void setNumberOfPartitions(int numberOfPartitions) {
        this.numberOfPartitions = numberOfPartitions;
    }

    public int getNumberOfBackups() {
        return numberOfBackups;
    }

    public void setNumberOfBackups(int numberOfBackups) {
        this.numberOfBackups = numberOfBackups;
    }

    public DeviceController(){}

    public DeviceController(String blobStoreDevicesMappingDir, boolean isCentralDevice) {
        this();
        File devicesBlobstore = new File(blobStoreDevicesMappingDir);
        deviceDirectory = new File(devicesBlobstore, "paths");
        // Resolves to <dir>/paths/path-per-space.properties.
        propertiesFileAttributeStore = new PropertiesFileAttributeStore(new File(deviceDirectory, devSpaceFilePath).getAbsolutePath());
        this.isCentralDevice = isCentralDevice;
    }

    public String getFullDevicesFileName() {
        return deviceDirectory + File.separator + devSpaceFilePath;
    }

    public boolean remove(String spaceName) {
        try {
            // True only when the store gave back a previous value for the space; any failure is
            // rethrown as BlobStoreException.
            return propertiesFileAttributeStore.remove(spaceName) != null;
        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }

    public FreeDevice insertIfAbsent(final String spaceName, final List<String> devices) {
        try {
            return propertiesFileAttributeStore.withProperties(new PropertiesHandler<FreeDevice>() {
                @Override
                public FreeDevice handle(Properties properties) {
                    String device = properties.getProperty(spaceName);
                    if (device != null) {
                        // An already mapped space gets its old path back, flagged as used before,
                        // with the stored mode and timestamp dropped.
                        return new FreeDevice(stripDeviceName(device), true);
                    }
                    // Selection uses this instance's partition and backup counts, which only
                    // matter in central mode.
                    device = getFreeDevice(properties, devices, spaceName, isCentralDevice, numberOfPartitions, numberOfBackups);
                    if (device != null) {
                        // Example: path /mnt/db1 is stored as /mnt/db1@Unknown^ followed by the
                        // Date.toString() of the current time.
                        String consistentDevice = device + "@" + StorageConsistencyModes.Unknown + "^" + new Date(System.currentTimeMillis());
                        properties.setProperty(spaceName, consistentDevice);
                        return new FreeDevice(device, false);
                    } else {
                        // No path is left, so the error lists every current space -> value pair
                        // and names the file to edit.
                        String msg = "[ ";
                        for (String space : properties.stringPropertyNames()) {
                            msg += space + " -> " + properties.getProperty(space) +" ; ";
                        }
                        msg += " ]";
                        throw new RuntimeException("No available path found for space [ " + spaceName + " ].\n This is space / path mapping "
                                + msg + ".\n if you don't want to perform recovery from taken paths please delete them from " + getFullDevicesFileName());
                    }
                }
            });
        } catch (Exception e) {
            // Failures inside the handler, including the no-path error, arrive here and are
            // rewrapped as BlobStoreException.
            throw new BlobStoreException(e);
        }
    }


    public void setSpaceStorageConsistencyMode(final String spaceName, final StorageConsistencyModes storageConsistencyModes) {
        try {
            propertiesFileAttributeStore.withProperties(new PropertiesHandler<Void>() {

                @Override
                public Void handle(Properties props) {
                    String fullDevName = props.getProperty(spaceName);
                    // Keeps the path part and replaces the mode and timestamp; the space must
                    // already be mapped, since a null value fails in stripDeviceName.
                    String dev = stripDeviceName(fullDevName) + "@" + storageConsistencyModes.name() + "^" + new Date(System.currentTimeMillis());
                    props.setProperty(spaceName, dev);

                    return null;
                }
            });
        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }

    public String getSpaceDevice(String spaceName) {
        try {
            // Returns the value as the store holds it; no mode or timestamp is stripped here.
            return propertiesFileAttributeStore.get(spaceName);
        } catch (Exception e) {
            throw new BlobStoreException(e);
        }
    }

    private String getFreeDevice(Properties devicePerSpaceProperties, List<String> devices, String spaceName, boolean isCentralDevice, int numberOfPartitions, int numberOfBackups) {
        if (isCentralDevice) {
            // Central mode derives the path from the name alone, so two spaces with the same
            // indexes get the same path whether or not it is taken.
            Map<String, Integer> indexes = getSpaceIndexes(spaceName);
            return getMemberIndex(indexes.get("primary"), indexes.get("backup"), numberOfPartitions, numberOfBackups, devices);
        } else {
            List<String> occupiedDevices = new ArrayList<String>();
            // Only the first list is consulted here; its comma-separated entries are tried in
            // order, and the first one no mapped space holds is returned, or null when all are
            // taken.
            String[] parts = devices.get(0).split(",");
            List<String> devicesClone = new ArrayList<String>(Arrays.asList(parts));
            // Occupied paths come from every stored value; this space has none yet, because
            // insertIfAbsent returned earlier when it had one.
            for (Object key : devicePerSpaceProperties.keySet()) {
                occupiedDevices.add(stripDeviceName(devicePerSpaceProperties.getProperty((String) key)));
            }

            devicesClone.removeAll(occupiedDevices);
            if (devicesClone.size() > 0) {
                return devicesClone.get(0);
            }
            return null;
        }
    }

    /**
     * Primary indexes are 1-based, and a backup index of 0 means the primary itself.
     */
    private String getMemberIndex(int primaryIndex, int backupIndex, int totalPartitions, int totalBackups, List<String> devices) {
        int devicesNumber = 0;
        if(devices.size() == 1) {
            try {
                String[] parts = devices.get(0).split(",");
                devicesNumber = parts.length;
                // In a single list, the first totalPartitions entries are primaries and the
                // backups follow, grouped by partition; example with 2 partitions, 1 backup and
                // paths a,b,c,d: container2 backup 1 gives 1*1+1+2-1 = 3, so d, and container1
                // backup 1 gives c.
                if (backupIndex == 0) {
                    return parts[primaryIndex - 1];
                } else {
                    return parts[(totalBackups * (primaryIndex - 1)) + backupIndex + totalPartitions - 1];
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                // A list that is too short surfaces as this error, which quotes the needed count
                // partitions*(backups+1), e.g. 4 for 2 partitions with 1 backup.
                throw new BlobStoreException("Number of paths [ " + devicesNumber + " ] is less then the number of cluster instances [ " + (totalPartitions * (totalBackups + 1)) + " ]", aioobe);
            }
        } else {
            // Two lists: the second holds backup paths, each partition's backups in order, as in
            // the one-list layout.
            String[] primaries = devices.get(0).split(",");
            String[] backups = devices.get(1).split(",");
            if (backupIndex == 0) {
                try {
                    return primaries[primaryIndex-1];
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    throw new BlobStoreException("Number of paths for primaries [ "+primaries.length+" ] is less then the number of cluster primaries instances [ "+totalPartitions+" ].", aioobe);
                }
            } else {
            try {
                // Example with 1 backup: container2 backup 1 gives backups[1*1+1-1] = backups[1].
                return backups[(totalBackups * (primaryIndex - 1)) + backupIndex - 1];
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                throw new BlobStoreException("Number of paths for backups [ "+backups.length+" ] is less then the number of cluster backups instances [ "+ totalBackups*totalPartitions+" ].", aioobe);
                }
            }

        }
    }


    private Map<String,Integer> getSpaceIndexes(String spaceName){
        Map<String, Integer> spaceIndexes = new HashMap<String, Integer>();
        String containerWithBackupRegex = "\\w+_container(\\d+)+_(\\d)";
        String containerRegex = "\\w+_container(\\d+)";
        Pattern pb = Pattern.compile(containerWithBackupRegex);
        Pattern p = Pattern.compile(containerRegex);
        Matcher mpb = pb.matcher(spaceName);
        Matcher mp = p.matcher(spaceName);
        // The backup pattern is tried first because a name such as space_container2_1 also matches
        // the plain pattern, which would lose the backup index; it yields primary 2 and backup 1,
        // while space_container2 yields primary 2 and backup 0; find matches anywhere in the name,
        // and the backup index is a single digit.
        if (mpb.find()) {
            spaceIndexes.put("primary", Integer.valueOf(mpb.group(1)));
            spaceIndexes.put("backup", Integer.valueOf(mpb.group(2)));
            return spaceIndexes;
        } else if (mp.find()) {
            spaceIndexes.put("primary", Integer.valueOf(mp.group(1)));
            spaceIndexes.put("backup", 0);
            return spaceIndexes;
        } else {
            // no container index in the space name: use the first primary
            spaceIndexes.put("primary", 1);
            spaceIndexes.put("backup", 0);
        }
        return spaceIndexes;
    }

    /**
     * Accepts [a,b] or [a,b],[c,d] and returns one comma-joined string per bracket group, e.g.
     * "[/m1,/m2],[/m3]" gives "/m1,/m2" and "/m3"; the path pickers split the entries later.
     */
    public List<String> getDevicesArray(String devicesArray) {
        List<String> devices = new ArrayList<String>();


        if (!devicesArray.startsWith("[") || !devicesArray.endsWith("]")) {
            throw new BlobStoreException("paths list should start and end with brackets. \nexample: paths=[/mnt/db1,/mnt/db2]");
        }
        String firstGroupRegex;
        String separatorRegex;
        String secondGroupRegex;
        Pattern p;
        Matcher m = null;

        // The two-group pattern is used only when "],[" appears; a third group is ignored, since
        // the pattern captures just two.
        if (devicesArray.contains("],[")) {
            firstGroupRegex = "(\\[.*?\\])";
            separatorRegex = ".*?";
            secondGroupRegex = "(\\[.*?\\])";
            p = Pattern.compile(firstGroupRegex + separatorRegex + secondGroupRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            m = p.matcher(devicesArray);
        } else {
            firstGroupRegex = "(\\[.*?\\])";
            p = Pattern.compile(firstGroupRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            m = p.matcher(devicesArray);
        }
        if (m.find()) {
            for (int i = 1; i <= m.groupCount(); i++) {
                String dev = m.group(i);
                // Takes the text between the group's brackets and trims only its outer spaces; the
                // entries inside keep their own.
                dev = dev.substring(dev.indexOf("[")+1, dev.indexOf("]"));
                devices.add(dev.trim());
            }
        }
        return devices;
    }
    private String stripDeviceName(String deviceName){
        // Returns the text before the first '@'; a value without '@' makes substring throw.
        return deviceName.substring(0,deviceName.indexOf("@"));
    }

}

/*
 * Tests how the recovery helper assigns a storage path to each space instance and records that
 * assignment. Each helper is built from a devices string, a mapping folder under the temporary
 * root, a central-storage flag and a main-path flag. initialize(space, partitions, backups) must
 * run before getFreeDevice. Assignments are stored in the mapping folder, so later helpers in the
 * same test see earlier ones, which is how reuse, exhaustion and removal are checked. With central
 * storage, the instance name, such as s_container2_1:s, decides which list entry is chosen.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.blobstore.rocksdb.utils.FreeDevice;
import com.mileren.internal.server.space.recovery.direct_persistency.StorageConsistencyModes;
import com.mileren.server.blobstore.BlobStoreException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RocksDBBlobStoreRecoveryHelperTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every helper in a test uses the temp root as its mapping folder, so all of them share the
     * recorded assignments.
     */
    private RocksDBBlobStoreRecoveryHelper helper(String devices, boolean central, boolean isMainPath) {
        return new RocksDBBlobStoreRecoveryHelper(devices, temp.getRoot().getPath(), central, isMainPath);
    }

    private FreeDevice assign(String devices, boolean central, String spaceName, int partitions, int backups) {
        RocksDBBlobStoreRecoveryHelper helper = helper(devices, central, false);
        helper.initialize(spaceName, partitions, backups);
        return helper.getFreeDevice();
    }

    private String assignmentError(String devices, boolean central, String spaceName, int partitions) {
        try {
            assign(devices, central, spaceName, partitions, 0);
        } catch (BlobStoreException e) {
            return e.getMessage();
        }
        throw new AssertionError("expected BlobStoreException");
    }

    @Test
    public void mainPathGivesTheSpaceFolderAndIsRecorded() {
        RocksDBBlobStoreRecoveryHelper helper = helper("/data", false, true);
        helper.initialize("space:1", 1, 0);
        // With isMainPath true, "/data" is a parent folder and the space gets its own child
        // folder, with "space:1" becoming "space-1".
        assertEquals("/data" + File.separator + "space-1", helper.getFreeDevice().getDeviceName());
        assertFalse(helper.getFreeDevice().isUsedBeforeWithCurrentSpace());
        // The assignment is recorded in a properties file inside a "paths" folder of the mapping
        // folder.
        assertTrue(new File(temp.getRoot(), "paths/path-per-space.properties").isFile());
    }

    @Test
    public void pathsListGivesFirstFreeEntryAndReusesRecordedMapping() {
        assertEquals("/a", assign("[/a,/b,/c]", false, "s1", 1, 0).getDeviceName());
        // s1 took /a, so s2 gets the next free entry, /b. Asking again for s1 returns /a and flags
        // it as used before.
        assertEquals("/b", assign("[/a,/b,/c]", false, "s2", 1, 0).getDeviceName());
        FreeDevice again = assign("[/a,/b,/c]", false, "s1", 1, 0);
        assertEquals("/a", again.getDeviceName());
        assertTrue(again.isUsedBeforeWithCurrentSpace());
    }

    @Test
    public void noFreePathFailsListingTheMappings() {
        assign("[/a]", false, "s1", 1, 0);
        String message = assignmentError("[/a]", false, "s2", 1);
        assertTrue(message, message.contains("No available path found for space [ s2 ]"));
        // Recorded entries take the form path@state^, so the error lists s1 -> /a with the state
        // Unknown.
        assertTrue(message, message.contains("s1 -> /a@Unknown^"));
    }

    @Test
    public void pathsWithoutBracketsAreRejected() {
        // The list form must be wrapped in brackets, and a bare comma-separated list is refused.
        assertTrue(assignmentError("/a,/b", false, "s1", 1).startsWith("paths list should start and end with brackets"));
    }

    @Test
    public void centralStorageWithOneListPlacesBackupsAfterPrimaries() {
        String paths = "[/p1,/p2,/b1,/b2]";
        // With 2 partitions and 1 backup in a single list, primaries take the first two entries
        // and backups the next two. So primary 2 gets /p2, the backup of 1 gets /b1, and the
        // backup of 2 gets /b2.
        assertEquals("/p2", assign(paths, true, "s_container2:s", 2, 1).getDeviceName());
        assertEquals("/b1", assign(paths, true, "s_container1_1:s", 2, 1).getDeviceName());
        assertEquals("/b2", assign(paths, true, "s_container2_1:s", 2, 1).getDeviceName());
        // Three partitions need at least three paths, so a two-entry list fails.
        String message = assignmentError("[/p1,/p2]", true, "s_container3:s", 3);
        assertTrue(message, message.contains("Number of paths [ 2 ] is less then the number of cluster instances [ 3 ]"));
    }

    @Test
    public void centralStorageWithTwoListsTakesBackupsFromTheSecond() {
        String paths = "[/p1,/p2],[/b1,/b2]";
        assertEquals("/p2", assign(paths, true, "s_container2:s", 2, 1).getDeviceName());
        assertEquals("/b1", assign(paths, true, "s_container1_1:s", 2, 1).getDeviceName());
        // "s:s" has no container number and gets the first primary path, /p1.
        assertEquals("/p1", assign(paths, true, "s:s", 2, 1).getDeviceName());
        String twoBackups = "[/p1,/p2],[/b1,/b2,/b3,/b4]";
        // With two backups per partition, backups are ordered by partition and then by backup
        // number. Partition 1 backup 2 is index 1 and gets /b2, while partition 2 backup 1 is
        // index 2 and gets /b3.
        assertEquals("/b2", assign(twoBackups, true, "s_container1_2:s", 2, 2).getDeviceName());
        assertEquals("/b3", assign(twoBackups, true, "s_container2_1:s", 2, 2).getDeviceName());
    }

    @Test
    public void storageStateIsWrittenAndReadBackAndMappingRemoved() {
        RocksDBBlobStoreRecoveryHelper helper = helper("[/a]", false, false);
        helper.initialize("s1", 1, 0);
        // A newly assigned space starts in the Unknown state.
        assertEquals(StorageConsistencyModes.Unknown, helper.getStorageState());
        helper.setStorageState(StorageConsistencyModes.Consistent);
        assertEquals(StorageConsistencyModes.Consistent, helper.getStorageState());
        // Setting the state rewrites the recorded entry, which now begins with "/a@Consistent^".
        assertTrue(helper.getDeviceController().getSpaceDevice("s1").startsWith("/a@Consistent^"));

        assertTrue(helper.getDeviceController().remove("s1"));
        // remove returns true only the first time. After that the mapping is gone, so /a is free
        // again for s2.
        assertFalse(helper.getDeviceController().remove("s1"));
        assertEquals("/a", assign("[/a]", false, "s2", 1, 0).getDeviceName());
    }
}

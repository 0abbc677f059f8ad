/*
 * Tests the configurer on its own. It checks that create builds one handler and returns that same
 * handler again, and that paths are validated before building. It also checks how
 * initMainPathIfNeeded resolves a main path against the deploy folder or, for persistent stores,
 * against the work location.
 */
package com.mileren.blobstore.rocksdb.config;

import com.mileren.blobstore.rocksdb.RocksDBBlobStoreHandler;
import com.mileren.start.SystemLocations;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RocksDBBlobStoreConfigurerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void createBuildsTheHandlerOnceWithMappingUnderMainPath() {
        RocksDBBlobStoreConfigurer configurer = new RocksDBBlobStoreConfigurer().setMainPath("/data/rocks");
        RocksDBBlobStoreHandler handler = configurer.create();
        configurer.setMainPath("/other");
        // Setter calls made after create do not affect the handler already built, and both create
        // and storageHandler return that same instance.
        assertSame(handler, configurer.create());
        assertSame(handler, configurer.storageHandler());
        // Without mapping-dir, the mapping folder defaults to "mapping" under the main path.
        assertEquals("/data/rocks" + File.separator + "mapping", handler.getProperties().get("mappingDir"));
    }

    @Test
    public void createRejectsMissingPaths() {
        assertRejected(new RocksDBBlobStoreConfigurer().setPaths("[/a]"), "Please configure either mapping-dir or main-path");
        assertRejected(new RocksDBBlobStoreConfigurer().setMappingDir("/map"), "Please configure either paths or main-path");
    }

    @Test
    public void initMainPathResolvesUnderTheDeployFolder() {
        String deploy = temp.getRoot().getPath();
        RocksDBBlobStoreConfigurer relative = new RocksDBBlobStoreConfigurer().setMainPath("db").setPersistent(false);
        // For a non-persistent store, a relative main path is joined to the supplied deploy
        // folder. With no main path, a default folder under the deploy folder is used, and an
        // absolute path stays as it is.
        assertEquals(deploy + File.separator + "db", relative.initMainPathIfNeeded(() -> deploy).getMainPath());

        RocksDBBlobStoreConfigurer missing = new RocksDBBlobStoreConfigurer().setPersistent(false);
        assertEquals(deploy + File.separator + "memoryxtend" + File.separator + "rocksdb", missing.initMainPathIfNeeded(() -> deploy).getMainPath());

        RocksDBBlobStoreConfigurer absolute = new RocksDBBlobStoreConfigurer().setMainPath("/abs/db").setPersistent(false);
        assertEquals("/abs/db", absolute.initMainPathIfNeeded(() -> deploy).getMainPath());

        RocksDBBlobStoreConfigurer withPaths = new RocksDBBlobStoreConfigurer().setPaths("[/a]").setMainPath("db");
        // When paths is set, the main path is left unresolved, even if it is relative.
        assertEquals("db", withPaths.initMainPathIfNeeded(() -> deploy).getMainPath());
    }

    @Test
    public void initMainPathOfPersistentStoreResolvesUnderWorkLocation() {
        String work = temp.getRoot().getPath();
        // The work location comes from a system property, so the property is cleared in finally to
        // avoid affecting other tests.
        System.setProperty(SystemLocations.WORK_PROPERTY, work);
        try {
            RocksDBBlobStoreConfigurer configurer = new RocksDBBlobStoreConfigurer().setMainPath("db").setPersistent(true);
            // Persistent stores ignore the supplied deploy folder and resolve against the work
            // location.
            assertEquals(work + File.separator + "db", configurer.initMainPathIfNeeded(() -> "/deploy").getMainPath());
        } finally {
            System.clearProperty(SystemLocations.WORK_PROPERTY);
        }
    }

    private static void assertRejected(RocksDBBlobStoreConfigurer configurer, String message) {
        try {
            configurer.create();
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException e) {
            // Messages are matched by prefix only.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}

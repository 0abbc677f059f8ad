/*
 * Exercises the handler's lifecycle and single-object operations on real storage in a temporary
 * folder, using StoreTestSupport to start it through initializeStorage. It covers the refused
 * public initialize and warm versus cold restart on the same path. It also covers how a custom
 * table config turns off the cache settings, which fsync setting wins, and add, get, replace and
 * remove for every object type.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.blobstore.rocksdb.config.XAPColumnFamilyOptions;
import com.mileren.blobstore.rocksdb.config.XAPDBOptions;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.mileren.server.blobstore.BlobStoreObjectType;

import java.io.File;

import org.junit.Test;
import org.rocksdb.BlockBasedTableConfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class RocksDBBlobStoreHandlerTest extends StoreTestSupport {

    @Test
    public void initializeIsRefusedByTheLicenceCheck() {
        RocksDBBlobStoreHandler handler = configurer().create();
        try {
            handler.initialize(config(false));
            fail("expected the licence check to refuse");
        } catch (IllegalStateException e) {
            // The refusal leaves no "path" property in the handler properties.
            assertFalse(handler.getProperties().containsKey("path"));
        }
    }

    @Test
    public void warmStartReopensTheDataAfterCloseAndColdStartDeletesIt() {
        BlobStoreConfig fresh = config(true);
        RocksDBBlobStoreHandler first = start(configurer(), fresh);
        // Although a warm start was requested, the config reports a cold start because the device
        // holds no earlier data for this space.
        assertFalse("a warm start on a fresh device is a cold start", fresh.isWarmStart());
        first.add("k", "v".getBytes(), BlobStoreObjectType.DATA);
        String path = (String) first.getProperties().get("path");
        // The main path is the temp root. The space folder is "space-1", derived from "space:1",
        // and the data sits in a second folder of the same name below it.
        assertEquals(new File(temp.getRoot(), "space-1" + File.separator + "space-1").getPath(), path);
        close(first);

        // Reopening with warmStart true on the same path keeps the value written before close.
        // Reopening with false afterwards finds the value gone.
        RocksDBBlobStoreHandler warm = start(configurer(), config(true));
        assertArrayEquals("v".getBytes(), (byte[]) warm.get("k", null, BlobStoreObjectType.DATA));
        close(warm);

        RocksDBBlobStoreHandler cold = start(configurer(), config(false));
        assertNull(cold.get("k", null, BlobStoreObjectType.DATA));
    }

    @Test
    public void customTableConfigMakesCacheSizeUnused() {
        XAPColumnFamilyOptions options = new XAPColumnFamilyOptions();
        options.setTableFormatConfig(new BlockBasedTableConfig());
        RocksDBBlobStoreHandler handler = start(configurer().setDataColumnFamilyOptions(options), config(false));
        // When the column family options carry their own table format config, both cacheSize and
        // block size are reported as -1.
        assertEquals(-1L, handler.getProperties().get("cacheSize"));
        assertEquals(-1L, handler.getBlockSizeKB());
    }

    @Test
    public void fsyncOfTheDbOptionsWinsOverTheBean() {
        XAPDBOptions explicit = new XAPDBOptions();
        explicit.setUseFsync(false);
        RocksDBBlobStoreHandler handler = start(configurer().setFsync(true).setDBOptions(explicit), config(false));
        // The explicit options keep useFsync false even though the configurer asked for true. The
        // services details report "false" as well.
        assertFalse(explicit.useFsync());
        assertEquals("false", handler.getServicesDetails()[0].getAttributes().get("fsync"));
        close(handler);

        handler = start(configurer().setFsync(true), config(false));
        // Without explicit DB options, setFsync(true) reaches the details as "true".
        assertEquals("true", handler.getServicesDetails()[0].getAttributes().get("fsync"));
    }

    @Test
    public void storesReadsReplacesAndRemovesEachObjectType() {
        RocksDBBlobStoreHandler handler = start();
        for (BlobStoreObjectType type : BlobStoreObjectType.values()) {
            handler.add("id", ("a-" + type).getBytes(), type);
            assertArrayEquals(("a-" + type).getBytes(), (byte[]) handler.get("id", null, type));
            handler.replace("id", ("b-" + type).getBytes(), null, type);
            assertArrayEquals(("b-" + type).getBytes(), (byte[]) handler.get("id", null, type));
            // For every type, remove returns null here, and a following get also returns null.
            assertNull(handler.remove("id", null, type));
            assertNull(handler.get("id", null, type));
        }
        handler.add("empty", new byte[0], BlobStoreObjectType.DATA);
        // An empty value reads back as null, not as an empty array, so get cannot tell an empty
        // entry from a missing one.
        assertNull(handler.get("empty", null, BlobStoreObjectType.DATA));
    }
}

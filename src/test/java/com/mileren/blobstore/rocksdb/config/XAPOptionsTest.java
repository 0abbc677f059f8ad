/*
 * Checks three behaviours of XAPDBOptions and XAPColumnFamilyOptions: background pool sizes read
 * from system properties with fallback defaults, the sync and disable-WAL settings reaching the
 * write options, and the table-options flag on column family options. The pool-size cases set
 * process-wide system properties, so the @After hook clears them after every test.
 */
package com.mileren.blobstore.rocksdb.config;

import org.junit.After;
import org.junit.Test;
import org.rocksdb.BlockBasedTableConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XAPOptionsTest {

    /**
     * System properties are shared by the whole JVM, so values left by assertPoolSizes would
     * otherwise reach later tests, including the defaults check.
     */
    @After
    public void clearPoolSizes() {
        System.clearProperty(Constants.COMPACTION_POOL_SIZE);
        System.clearProperty(Constants.FLUSH_POOL_SIZE);
    }

    /**
     * Sets both properties, then builds a fresh XAPDBOptions and checks the two pool sizes it
     * reports.
     */
    private static void assertPoolSizes(String compactions, String flushes, int expectedCompactions, int expectedFlushes) {
        System.setProperty(Constants.COMPACTION_POOL_SIZE, compactions);
        System.setProperty(Constants.FLUSH_POOL_SIZE, flushes);
        XAPDBOptions options = new XAPDBOptions();
        assertEquals(expectedCompactions, options.maxBackgroundCompactions());
        assertEquals(expectedFlushes, options.maxBackgroundFlushes());
    }

    @Test
    public void poolSizesComeFromSystemPropertiesWithDefaults() {
        XAPDBOptions defaults = new XAPDBOptions();
        assertEquals(8, defaults.maxBackgroundCompactions());
        assertEquals(2, defaults.maxBackgroundFlushes());
        // Each bad value falls back to its own default only: compactions take 3 from the property,
        // while flushes, given "not-a-number", stay at the default 2.
        assertPoolSizes("3", "not-a-number", 3, 2);
        // Reverse case: compactions fall back to 8 while flushes take 4.
        assertPoolSizes("not-a-number", "4", 8, 4);
    }

    @Test
    public void syncAndDisableWalShowInTheWriteOptions() {
        XAPDBOptions options = new XAPDBOptions();
        // Sync starts off, so the true values below come from the setters.
        assertFalse(options.getWriteOptions().sync());
        options.setSync(true);
        options.setDisableWal(true);
        assertTrue(options.isSync());
        // The setters must reach the object that getWriteOptions returns, not only the isSync
        // flag.
        assertTrue(options.getWriteOptions().sync());
        assertTrue(options.getWriteOptions().disableWAL());
    }

    @Test
    public void tableOptionsAreSetOnlyWhenGiven() {
        XAPColumnFamilyOptions options = new XAPColumnFamilyOptions();
        // A fresh instance reports no table options until setTableFormatConfig is called.
        assertFalse(options.tableOptionsIsSet());
        options.setTableFormatConfig(new BlockBasedTableConfig());
        assertTrue(options.tableOptionsIsSet());
    }
}

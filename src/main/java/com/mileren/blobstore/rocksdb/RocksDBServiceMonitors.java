/*
 * Publishes the same fourteen RocksDB counters as RocksDBBlobStoreStatistics through the monitors
 * map of PlainServiceMonitors, keyed by the string constants in Attributes. The full constructor
 * boxes each long into that map under its key. Each getter reads the entry back by key, casts it
 * to Long and unboxes it.
 */
package com.mileren.blobstore.rocksdb;

import org.openspaces.pu.service.PlainServiceMonitors;

public class RocksDBServiceMonitors extends PlainServiceMonitors {

    private static final long serialVersionUID = -4220791859808730040L;

    /**
     * These names are the keys both here and in RocksDBBlobStoreStatistics.toProperties, so
     * renaming one changes the key in both places.
     */
    public static class Attributes {

        public static final String MEMTABLE_HIT = "memtable-hit";
        public static final String MEMTABLE_MISS = "memtable-miss";
        public static final String GET_HIT_L0 = "get-hit-l0";
        public static final String GET_HIT_L1 = "get-hit-l1";
        public static final String GET_HIT_L2_AND_UP = "get-hit-l2-and-up";
        public static final String NUMBER_KEYS_WRITTEN = "number-keys-written";
        public static final String NUMBER_KEYS_READ = "number-keys-read";
        public static final String NUMBER_KEYS_UPDATED = "number-keys-updated";
        public static final String BYTES_WRITTEN = "bytes-written";
        public static final String BYTES_READ = "bytes-read";
        public static final String ITER_BYTES_READ = "iter-bytes-read";
        public static final String NUMBER_MULTIGET_CALLS = "number-multiget-calls";
        public static final String NUMBER_MULTIGET_KEYS_READ = "number-multiget-keys-read";
        public static final String NUMBER_MULTIGET_BYTES_READ = "number-multiget-bytes-read";
    }

    /**
     * Adds nothing to the monitors map, so the getters below rely on entries being placed there
     * some other way.
     */
    public RocksDBServiceMonitors() {

    }

    public RocksDBServiceMonitors(String id, long memtableHit, long memtableMiss, long getHitL0, long getHitL1, long getHitL2AndUp,
                                  long numberKeysWritten, long numberKeysRead, long numberKeysUpdated, long bytesWritten, long bytesRead,
                                  long iterBytesRead, long numberMultigetCalls, long numberMultigetKeysRead, long numberMultigetBytesRead) {
        // super(id) has to run first, before any monitors can be put into the map.
        super(id);
        // Each long is autoboxed to Long, which is the type the getters cast back to.
        getMonitors().put(Attributes.MEMTABLE_HIT, memtableHit);
        getMonitors().put(Attributes.MEMTABLE_MISS, memtableMiss);
        getMonitors().put(Attributes.GET_HIT_L0, getHitL0);
        getMonitors().put(Attributes.GET_HIT_L1, getHitL1);
        getMonitors().put(Attributes.GET_HIT_L2_AND_UP, getHitL2AndUp);

        getMonitors().put(Attributes.NUMBER_KEYS_WRITTEN, numberKeysWritten);
        getMonitors().put(Attributes.NUMBER_KEYS_READ, numberKeysRead);
        getMonitors().put(Attributes.NUMBER_KEYS_UPDATED, numberKeysUpdated);
        getMonitors().put(Attributes.BYTES_WRITTEN, bytesWritten);
        getMonitors().put(Attributes.BYTES_READ, bytesRead);
        getMonitors().put(Attributes.ITER_BYTES_READ, iterBytesRead);
        getMonitors().put(Attributes.NUMBER_MULTIGET_CALLS, numberMultigetCalls);
        getMonitors().put(Attributes.NUMBER_MULTIGET_KEYS_READ, numberMultigetKeysRead);
        getMonitors().put(Attributes.NUMBER_MULTIGET_BYTES_READ, numberMultigetBytesRead);
    }

    public long getMemtableHit() {
        // The Long cast and unboxing throw ClassCastException if the entry has another type and
        // NullPointerException if it is missing; every getter below works the same way.
        return (Long) getMonitors().get(Attributes.MEMTABLE_HIT);
    }

    public long getMemtableMiss() {
        return (Long) getMonitors().get(Attributes.MEMTABLE_MISS);
    }

    public long getGetHitL0() {
        return (Long) getMonitors().get(Attributes.GET_HIT_L0);
    }

    public long getGetHitL1() {
        return (Long) getMonitors().get(Attributes.GET_HIT_L1);
    }

    public long getHitL2AndUp() {
        return (Long) getMonitors().get(Attributes.GET_HIT_L2_AND_UP);
    }

    public long getNumberKeysWritten() {
        return (Long) getMonitors().get(Attributes.NUMBER_KEYS_WRITTEN);
    }

    public long getNumberKeysRead() {
        return (Long) getMonitors().get(Attributes.NUMBER_KEYS_READ);
    }

    public long getNumberKeysUpdated() {
        return (Long) getMonitors().get(Attributes.NUMBER_KEYS_UPDATED);
    }

    public long getBytesWritten() {
        return (Long) getMonitors().get(Attributes.BYTES_WRITTEN);
    }

    public long getBytesRead() {
        return (Long) getMonitors().get(Attributes.BYTES_READ);
    }

    public long getIterBytesRead() {
        return (Long) getMonitors().get(Attributes.ITER_BYTES_READ);
    }

    public long getNumberMultigetCalls() {
        return (Long) getMonitors().get(Attributes.NUMBER_MULTIGET_CALLS);
    }

    public long getNumberMultigetKeysRead() {
        return (Long) getMonitors().get(Attributes.NUMBER_MULTIGET_KEYS_READ);
    }

    public long getNumberMultigetBytesRead() {
        return (Long) getMonitors().get(Attributes.NUMBER_MULTIGET_BYTES_READ);
    }
}

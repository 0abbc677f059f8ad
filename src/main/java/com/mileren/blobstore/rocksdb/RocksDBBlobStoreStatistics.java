/*
 * Holds a snapshot of fourteen RocksDB counters, filled through package-private chained setters
 * and read through public getters. toProperties turns each counter into a string keyed by the
 * names in RocksDBServiceMonitors.Attributes. Serialization depends on the platform logical
 * version: at or above v12_3_1 all fourteen counters are written and read in a fixed order through
 * IOUtils, and below it only bytes written and bytes read travel, followed by two zero
 * placeholders. writeExternal and readExternal must keep the same order, because the stream
 * carries values without names.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.internal.io.IOUtils;
import com.mileren.internal.version.PlatformLogicalVersion;
import com.mileren.server.blobstore.BlobStoreStorageStatistics;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * No constructor is declared, so the implicit public no-arg constructor is the one Externalizable
 * uses to build an instance before readExternal fills it.
 */
public class RocksDBBlobStoreStatistics implements BlobStoreStorageStatistics, Externalizable {
    private static final long serialVersionUID = 1L;

    /**
     * Every counter starts at zero and keeps that value until its setter or readExternal assigns
     * it.
     */
    private long memtableHit;
    private long memtableMiss;
    private long getHitL0;
    private long getHitL1;
    private long getHitL2AndUp;

    private long numberKeysWritten;
    private long numberKeysRead;
    private long numberKeysUpdated;
    private long bytesWritten;
    private long bytesRead;
    private long iterBytesRead;
    private long numberMultigetCalls;
    private long numberMultigetKeysRead;
    private long numberMultigetBytesRead;

    @Override
    public String getName() {
        return "RocksDB";
    }

    public Map<String, String> toProperties() {
        // Each counter becomes a decimal string, e.g. 1024 becomes "1024"; a HashMap is used, so
        // the entries have no fixed order.
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(RocksDBServiceMonitors.Attributes.MEMTABLE_HIT, String.valueOf(memtableHit));
        properties.put(RocksDBServiceMonitors.Attributes.MEMTABLE_MISS, String.valueOf(memtableMiss));
        properties.put(RocksDBServiceMonitors.Attributes.GET_HIT_L0, String.valueOf(getHitL0));
        properties.put(RocksDBServiceMonitors.Attributes.GET_HIT_L1, String.valueOf(getHitL1));
        properties.put(RocksDBServiceMonitors.Attributes.GET_HIT_L2_AND_UP, String.valueOf(getHitL2AndUp));

        properties.put(RocksDBServiceMonitors.Attributes.NUMBER_KEYS_WRITTEN, String.valueOf(numberKeysWritten));
        properties.put(RocksDBServiceMonitors.Attributes.NUMBER_KEYS_READ, String.valueOf(numberKeysRead));
        properties.put(RocksDBServiceMonitors.Attributes.NUMBER_KEYS_UPDATED, String.valueOf(numberKeysUpdated));
        properties.put(RocksDBServiceMonitors.Attributes.BYTES_WRITTEN, String.valueOf(bytesWritten));
        properties.put(RocksDBServiceMonitors.Attributes.BYTES_READ, String.valueOf(bytesRead));
        properties.put(RocksDBServiceMonitors.Attributes.ITER_BYTES_READ, String.valueOf(iterBytesRead));
        properties.put(RocksDBServiceMonitors.Attributes.NUMBER_MULTIGET_CALLS, String.valueOf(numberMultigetCalls));
        properties.put(RocksDBServiceMonitors.Attributes.NUMBER_MULTIGET_KEYS_READ, String.valueOf(numberMultigetKeysRead));
        properties.put(RocksDBServiceMonitors.Attributes.NUMBER_MULTIGET_BYTES_READ, String.valueOf(numberMultigetBytesRead));

        return properties;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The writer and the reader each choose their branch from the logical version they see, so
        // both sides must pick the same branch or the stream is misread.
        if (PlatformLogicalVersion.getLogicalVersion().greaterOrEquals(PlatformLogicalVersion.v12_3_1)) {
            // This order is the wire layout and must match the reads in readExternal field for
            // field.
            IOUtils.writeLong(out, memtableHit);
            IOUtils.writeLong(out, memtableMiss);
            IOUtils.writeLong(out, getHitL0);
            IOUtils.writeLong(out, getHitL1);
            IOUtils.writeLong(out, getHitL2AndUp);
            IOUtils.writeLong(out, numberKeysWritten);
            IOUtils.writeLong(out, numberKeysRead);
            IOUtils.writeLong(out, numberKeysUpdated);
            IOUtils.writeLong(out, bytesWritten);
            IOUtils.writeLong(out, bytesRead);
            IOUtils.writeLong(out, iterBytesRead);
            IOUtils.writeLong(out, numberMultigetCalls);
            IOUtils.writeLong(out, numberMultigetKeysRead);
            IOUtils.writeLong(out, numberMultigetBytesRead);
        } else {
            // In the older layout only these two counters are sent; the other twelve are not
            // written at all.
            out.writeLong(bytesWritten);
            out.writeLong(bytesRead);
            // The zero long and zero double fill the slots that the older layout still reads.
            out.writeLong(0);
            out.writeDouble(0);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        if (PlatformLogicalVersion.getLogicalVersion().greaterOrEquals(PlatformLogicalVersion.v12_3_1)) {
            // Reads in the same order writeExternal uses; swapping two lines would silently assign
            // one counter's value to another.
            memtableHit = IOUtils.readLong(in);
            memtableMiss = IOUtils.readLong(in);
            getHitL0 = IOUtils.readLong(in);
            getHitL1 = IOUtils.readLong(in);
            getHitL2AndUp = IOUtils.readLong(in);
            numberKeysWritten = IOUtils.readLong(in);
            numberKeysRead = IOUtils.readLong(in);
            numberKeysUpdated = IOUtils.readLong(in);
            bytesWritten = IOUtils.readLong(in);
            bytesRead = IOUtils.readLong(in);
            iterBytesRead = IOUtils.readLong(in);
            numberMultigetCalls = IOUtils.readLong(in);
            numberMultigetKeysRead = IOUtils.readLong(in);
            numberMultigetBytesRead = IOUtils.readLong(in);
        } else {
            // In this branch the other twelve counters keep their current values, which is zero
            // for a freshly built instance.
            bytesWritten = in.readLong();
            bytesRead = in.readLong();
            //Skipping these obsolete properties, see zero values written in #writeExternal
            in.readLong();
            in.readDouble();
        }
    }

    /**
     * Each setter returns this, so a caller in the package can chain them, e.g.
     * stats.setMemtableHit(5).setMemtableMiss(2).
     */
    RocksDBBlobStoreStatistics setMemtableHit(long memtableHit) {
        this.memtableHit = memtableHit;
        return this;
    }

    public long getMemtableHit() {
        return memtableHit;
    }

    RocksDBBlobStoreStatistics setMemtableMiss(long memtableMiss) {
        this.memtableMiss = memtableMiss;
        return this;
    }

    public long getMemtableMiss() {
        return memtableMiss;
    }

    RocksDBBlobStoreStatistics setGetHitL0(long getHitL0) {
        this.getHitL0 = getHitL0;
        return this;
    }

    public long getGetHitL0() {
        return getHitL0;
    }

    RocksDBBlobStoreStatistics setGetHitL1(long getHitL1) {
        this.getHitL1 = getHitL1;
        return this;
    }

    public long getGetHitL1() {
        return getHitL1;
    }

    RocksDBBlobStoreStatistics setGetHitL2AndUp(long getHitL2AndUp) {
        this.getHitL2AndUp = getHitL2AndUp;
        return this;
    }

    public long getHitL2AndUp() {
        return getHitL2AndUp;
    }

    RocksDBBlobStoreStatistics setNumberKeysWritten(long numberKeysWritten) {
        this.numberKeysWritten = numberKeysWritten;
        return this;
    }

    public long getNumberKeysWritten() {
        return numberKeysWritten;
    }

    RocksDBBlobStoreStatistics setNumberKeysRead(long numberKeysRead) {
        this.numberKeysRead = numberKeysRead;
        return this;
    }

    public long getNumberKeysRead() {
        return numberKeysRead;
    }

    RocksDBBlobStoreStatistics setNumberKeysUpdated(long numberKeysUpdated) {
        this.numberKeysUpdated = numberKeysUpdated;
        return this;
    }

    public long getNumberKeysUpdated() {
        return numberKeysUpdated;
    }

    /**
     * bytesWritten and bytesRead are the only two counters that the older serialized layout also
     * carries.
     */
    RocksDBBlobStoreStatistics setBytesWritten(long bytesWritten) {
        this.bytesWritten = bytesWritten;
        return this;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    RocksDBBlobStoreStatistics setBytesRead(long bytesRead) {
        this.bytesRead = bytesRead;
        return this;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    RocksDBBlobStoreStatistics setIterBytesRead(long iterBytesRead) {
        this.iterBytesRead = iterBytesRead;
        return this;
    }

    public long getIterBytesRead() {
        return iterBytesRead;
    }

    RocksDBBlobStoreStatistics setNumberMultigetCalls(long numberMultigetCalls) {
        this.numberMultigetCalls = numberMultigetCalls;
        return this;
    }

    public long getNumberMultigetCalls() {
        return numberMultigetCalls;
    }

    RocksDBBlobStoreStatistics setNumberMultigetKeysRead(long numberMultigetKeysRead) {
        this.numberMultigetKeysRead = numberMultigetKeysRead;
        return this;
    }

    public long getNumberMultigetKeysRead() {
        return numberMultigetKeysRead;
    }

    RocksDBBlobStoreStatistics setNumberMultigetBytesRead(long numberMultigetBytesRead) {
        this.numberMultigetBytesRead = numberMultigetBytesRead;
        return this;
    }

    public long getNumberMultigetBytesRead() {
        return numberMultigetBytesRead;
    }
}

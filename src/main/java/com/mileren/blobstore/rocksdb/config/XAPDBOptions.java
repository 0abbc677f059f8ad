/*
 * Database options with preset defaults, where the compaction and flush pool sizes can be
 * overridden by system properties. The class also owns a WriteOptions object kept in step with the
 * disableWal and sync setters, and records whether useFsync was set explicitly.
 */
package com.mileren.blobstore.rocksdb.config;

import org.rocksdb.DBOptions;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XAPDBOptions extends DBOptions {

    private static final Logger logger = LoggerFactory.getLogger(XAPDBOptions.class.getName());

    private boolean _useFsyncIsSet = false;

    private boolean disableWal;
    private boolean sync;
    private WriteOptions writeOptions;


    public XAPDBOptions() {
        setCreateIfMissing(true);
        // Pool sizes come from the system properties named in Constants, defaulting to 8
        // compaction and 2 flush threads.
        setMaxBackgroundCompactions(parse(Constants.COMPACTION_POOL_SIZE, 8));
        setMaxBackgroundFlushes(parse(Constants.FLUSH_POOL_SIZE, 2));
        setMaxOpenFiles(-1);
        writeOptions = new WriteOptions();
    }

    @Override
    public XAPDBOptions setUseFsync(boolean useFsync) {
        this._useFsyncIsSet = true;
        super.setUseFsync(useFsync);
        return this;
    }

    public boolean useFsyncIsSet() {
        return this._useFsyncIsSet;
    }

    public WriteOptions getWriteOptions() {
        return writeOptions;
    }

    public void setDisableWal(boolean disableWal) {
        this.writeOptions.setDisableWAL(disableWal);
        this.disableWal = disableWal;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        // Each setter updates both the shared WriteOptions and the local field, so the getter
        // matches the write options.
        this.writeOptions.setSync(sync);
        this.sync = sync;
    }

    /**
     * Returns the default when the property is absent or not an integer; for example, a value of
     * abc logs a warning and yields 8 for compaction.
     */
    private Integer parse(String prop, int defaultValue) {
        String propValue = System.getProperty(prop);
        if (propValue == null)
            return defaultValue;
        try {
            return Integer.valueOf(propValue);
        } catch (NumberFormatException e) {
            logger.warn("Failed to parse " + prop + "=" + propValue + ", will use the default value: " + defaultValue);
        }
        return defaultValue;
    }
}

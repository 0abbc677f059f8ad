/*
 * Column family options with this blob store's defaults preset in the constructor, plus a flag
 * recording whether a caller supplied its own table format config.
 */
package com.mileren.blobstore.rocksdb.config;

import java.util.ArrayList;
import java.util.List;

import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompressionType;
import org.rocksdb.TableFormatConfig;

public class XAPColumnFamilyOptions extends ColumnFamilyOptions {

    private boolean _tableOptionsIsSet = false;
    /**
     * Read once when the class loads, so isWindows reflects the os.name system property at that
     * time.
     */
    private static String OS = System.getProperty("os.name").toLowerCase();


    public XAPColumnFamilyOptions() {
        // 64 * 1024 * 1024 bytes is 64 MB per write buffer, with up to four buffers; the level
        // base size below is 512 MB.
        setWriteBufferSize(64 * 1024 * 1024L);
        setLevelZeroSlowdownWritesTrigger(8);
        setMaxWriteBufferNumber(4);
        setTargetFileSizeBase(64 * 1024 * 1024L);
        setSoftPendingCompactionBytesLimit(0);
        setHardPendingCompactionBytesLimit(0);
        setLevelCompactionDynamicLevelBytes(false);
        setMaxBytesForLevelBase(512 * 1024 * 1024L);
        // per-level compression is only configured outside Windows
        if (!isWindows()) {
            List<CompressionType> compressionTypes = new ArrayList<>();
            compressionTypes.add(CompressionType.NO_COMPRESSION);
            compressionTypes.add(CompressionType.NO_COMPRESSION);
            compressionTypes.add(CompressionType.SNAPPY_COMPRESSION);
            setCompressionPerLevel(compressionTypes);
        }
        setMergeOperatorName("put");
    }

    @Override
    public XAPColumnFamilyOptions setTableFormatConfig(TableFormatConfig tableFormatConfig) {
        // Set before delegating so tableOptionsIsSet reports true once any table format config has
        // been applied through this override.
        this._tableOptionsIsSet = true;
        super.setTableFormatConfig(tableFormatConfig);
        return this;
    }

    public boolean tableOptionsIsSet(){
        return this._tableOptionsIsSet;
    }

    public static boolean isWindows() {
        return (OS.indexOf("win") >= 0);
    }

}

/*
 * Checks the container iterators over one object type. handler.iterator and a
 * RocksDBParallelDataContainerIterator built with 1 both yield only that type's entries. Closing
 * an iterator releases the native RocksDB iterator, as counted by the DB statistics, and remove is
 * refused.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.blobstore.rocksdb.config.XAPDBOptions;
import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.rocksdb.TickerType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class RocksDBContainerIteratorTest extends StoreTestSupport {

    /**
     * Ids and values come back as byte arrays, and a TreeMap sorts them by id so the expected
     * string is stable. Closing the iterator after draining it is what the native-release test
     * counts.
     */
    private static Map<String, String> drain(DataIterator<BlobStoreGetBulkOperationResult> iterator) {
        Map<String, String> entries = new TreeMap<>();
        while (iterator.hasNext()) {
            BlobStoreGetBulkOperationResult result = iterator.next();
            entries.put(new String((byte[]) result.getId()), new String((byte[]) result.getData()));
        }
        iterator.close();
        return entries;
    }

    @Test
    public void iteratesTheEntriesOfOneTypeOnly() {
        RocksDBBlobStoreHandler handler = start();
        handler.add("d1", "one".getBytes(), BlobStoreObjectType.DATA);
        handler.add("d2", "two".getBytes(), BlobStoreObjectType.DATA);
        handler.add("m1", "meta".getBytes(), BlobStoreObjectType.METADATA);

        assertEquals("{m1=meta}", drain(handler.iterator(BlobStoreObjectType.METADATA)).toString());
        assertEquals("{d1=one, d2=two}", drain(handler.iterator(BlobStoreObjectType.DATA)).toString());
        assertEquals("{d1=one, d2=two}", drain(new RocksDBParallelDataContainerIterator(handler, 1, BlobStoreObjectType.DATA)).toString());
        // A type with no entries gives an empty iterator rather than null.
        assertEquals("{}", drain(handler.iterator(BlobStoreObjectType.ADMIN)).toString());
    }

    @Test
    public void closeReleasesTheNativeIterator() {
        XAPDBOptions options = new XAPDBOptions();
        RocksDBBlobStoreHandler handler = start(configurer().setDBOptions(options), config(false));
        handler.add("d1", "one".getBytes(), BlobStoreObjectType.DATA);
        drain(handler.iterator(BlobStoreObjectType.DATA));
        // NO_ITERATOR_DELETED counts freed native iterators. One drain followed by close gives
        // exactly 1, so skipping close would leave the count at 0.
        assertEquals(1, options.statistics().getTickerCount(TickerType.NO_ITERATOR_DELETED));
    }

    @Test
    public void removeIsNotSupported() {
        try {
            start().iterator(BlobStoreObjectType.DATA).remove();
            fail("expected UnsupportedOperationException");
        } catch (UnsupportedOperationException expected) {
        }
    }
}

/*
 * Covers executeBulk on a started handler, where add, get, replace and remove requests for one
 * object type run as a list, either transactionally or not. Results come back in request order and
 * are compared by value. A transactional bulk can mix operation kinds and applies them in one
 * batch. A get that names a missing key makes the whole call throw instead of returning a null
 * entry.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.server.blobstore.BlobStoreAddBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreAddBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreException;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;
import com.mileren.server.blobstore.BlobStoreObjectType;
import com.mileren.server.blobstore.BlobStoreRemoveBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreReplaceBulkOperationRequest;
import com.mileren.server.blobstore.BlobStoreReplaceBulkOperationResult;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class RocksDBBulkOperationsTest extends StoreTestSupport {
    private static final BlobStoreObjectType DATA = BlobStoreObjectType.DATA;

    private static List<BlobStoreBulkOperationRequest> requests(BlobStoreBulkOperationRequest... requests) {
        return Arrays.asList(requests);
    }

    /**
     * This only works for get results, because other result types fail the cast.
     */
    private static byte[] dataOf(BlobStoreBulkOperationResult result) {
        return (byte[]) ((BlobStoreGetBulkOperationResult) result).getData();
    }

    @Test
    public void addedEntriesAreReadBackInRequestOrder() {
        RocksDBBlobStoreHandler handler = start();
        List<BlobStoreBulkOperationResult> added = handler.executeBulk(requests(
                new BlobStoreAddBulkOperationRequest("a", "1".getBytes(), null),
                new BlobStoreAddBulkOperationRequest("b", "2".getBytes(), null)), DATA, false);
        // Results are compared by value, so an add result equals a new one with the same id and a
        // null second argument.
        assertEquals(new BlobStoreAddBulkOperationResult("b", null), added.get(1));

        List<BlobStoreBulkOperationResult> read = handler.executeBulk(requests(
                new BlobStoreGetBulkOperationRequest("b", null, null),
                new BlobStoreGetBulkOperationRequest("a", null, null)), DATA, false);
        // Reading b and then a returns 2 and then 1, so results follow the request order, not the
        // key order or the insertion order.
        assertArrayEquals("2".getBytes(), dataOf(read.get(0)));
        assertArrayEquals("1".getBytes(), dataOf(read.get(1)));
    }

    @Test
    public void transactionalBulkAppliesMixedOperationsInOneBatch() {
        RocksDBBlobStoreHandler handler = start();
        handler.add("old", "x".getBytes(), DATA);
        handler.add("gone", "y".getBytes(), DATA);
        List<BlobStoreBulkOperationResult> results = handler.executeBulk(requests(
                new BlobStoreAddBulkOperationRequest("new", "1".getBytes(), null),
                new BlobStoreReplaceBulkOperationRequest("old", "2".getBytes(), null),
                new BlobStoreRemoveBulkOperationRequest("gone", null)), DATA, true);
        // The second result answers the replace of "old".
        assertEquals(new BlobStoreReplaceBulkOperationResult("old", null), results.get(1));
        assertArrayEquals("1".getBytes(), (byte[]) handler.get("new", null, DATA));
        assertArrayEquals("2".getBytes(), (byte[]) handler.get("old", null, DATA));
        // After the batch, "new" holds 1, "old" holds 2 and "gone" is absent.
        assertNull(handler.get("gone", null, DATA));
    }

    @Test
    public void nonTransactionalRemoveBulkRemovesEveryKey() {
        RocksDBBlobStoreHandler handler = start();
        // SYNC-type entries show that bulk removal also works for a type other than DATA.
        handler.add("a", "1".getBytes(), BlobStoreObjectType.SYNC);
        handler.add("b", "2".getBytes(), BlobStoreObjectType.SYNC);
        handler.executeBulk(requests(
                new BlobStoreRemoveBulkOperationRequest("a", null),
                new BlobStoreRemoveBulkOperationRequest("b", null)), BlobStoreObjectType.SYNC, false);
        assertNull(handler.get("a", null, BlobStoreObjectType.SYNC));
        assertNull(handler.get("b", null, BlobStoreObjectType.SYNC));
    }

    @Test
    public void getBulkNamingAMissingKeyFails() {
        RocksDBBlobStoreHandler handler = start();
        handler.add("a", "1".getBytes(), DATA);
        try {
            handler.executeBulk(requests(
                    new BlobStoreGetBulkOperationRequest("a", null, null),
                    new BlobStoreGetBulkOperationRequest("missing", null, null)), DATA, false);
            fail("expected BlobStoreException");
        } catch (BlobStoreException e) {
            // The handler wraps the failure, and the cause names the missing id. The entry "a",
            // which was found, does not prevent the error.
            assertEquals("Inconsistent results returned from RocksDB. object id [ missing ]", e.getCause().getMessage());
        }
    }
}

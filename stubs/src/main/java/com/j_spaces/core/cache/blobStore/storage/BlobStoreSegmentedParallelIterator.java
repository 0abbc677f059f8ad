// Stand-in for the host: iterates a store split into segments, one segment's iterator after another.
package com.j_spaces.core.cache.blobStore.storage;

import com.mileren.datasource.DataIterator;
import com.mileren.server.blobstore.BlobStoreGetBulkOperationResult;

import java.util.NoSuchElementException;

public abstract class BlobStoreSegmentedParallelIterator implements DataIterator<BlobStoreGetBulkOperationResult> {
    private final int segments;
    private int segment = -1;
    private DataIterator<BlobStoreGetBulkOperationResult> current;

    public BlobStoreSegmentedParallelIterator(int segments) {
        this.segments = segments;
    }

    public abstract DataIterator<BlobStoreGetBulkOperationResult> createDataIteratorForSegmen(int segment);

    @Override
    public boolean hasNext() {
        while (current == null || !current.hasNext()) {
            closeCurrent();
            if (segment + 1 >= segments) {
                return false;
            }
            current = createDataIteratorForSegmen(++segment);
        }
        return true;
    }

    @Override
    public BlobStoreGetBulkOperationResult next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current.next();
    }

    @Override
    public void close() {
        closeCurrent();
        segment = segments;
    }

    private void closeCurrent() {
        if (current != null) {
            current.close();
            current = null;
        }
    }
}

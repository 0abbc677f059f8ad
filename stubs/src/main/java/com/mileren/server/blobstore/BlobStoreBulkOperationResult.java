// Stand-in for the host: the outcome of one bulk operation; equal to one of the same type, id and exception.
package com.mileren.server.blobstore;

import java.io.Serializable;
import java.util.Objects;

public abstract class BlobStoreBulkOperationResult {
    private final BlobStoreBulkOperationType opType;
    private final Serializable id;
    private final Throwable exception;

    protected BlobStoreBulkOperationResult(BlobStoreBulkOperationType opType, Serializable id, Throwable exception) {
        this.opType = opType;
        this.id = id;
        this.exception = exception;
    }

    public Serializable getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlobStoreBulkOperationResult)) {
            return false;
        }
        BlobStoreBulkOperationResult other = (BlobStoreBulkOperationResult) o;
        return opType == other.opType && Objects.equals(id, other.id) && Objects.equals(exception, other.exception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(opType, id, exception);
    }
}

// Stand-in for the host: one operation of a bulk; equal to another of the same type and id.
package com.mileren.server.blobstore;

import java.io.Serializable;
import java.util.Objects;

public abstract class BlobStoreBulkOperationRequest {
    private final BlobStoreBulkOperationType opType;
    private final Serializable id;
    private final Serializable data;
    private final Object position;

    protected BlobStoreBulkOperationRequest(BlobStoreBulkOperationType opType, Serializable id, Serializable data, Object position) {
        this.opType = opType;
        this.id = id;
        this.data = data;
        this.position = position;
    }

    public BlobStoreBulkOperationType getOpType() {
        return opType;
    }

    public Serializable getId() {
        return id;
    }

    public Serializable getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlobStoreBulkOperationRequest)) {
            return false;
        }
        BlobStoreBulkOperationRequest other = (BlobStoreBulkOperationRequest) o;
        return opType == other.opType && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(opType, id);
    }
}

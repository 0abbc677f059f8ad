// Stand-in for the host: the unchecked failure of a blob store operation.
package com.mileren.server.blobstore;

public class BlobStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public BlobStoreException(String message) {
        super(message);
    }

    public BlobStoreException(Throwable cause) {
        super(cause);
    }

    public BlobStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Registers the parser for the rocksdb-blob-store XML element so Spring configuration can declare
 * this blob store.
 */
package com.mileren.blobstore.rocksdb.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class BlobStoreNamespaceHandler extends NamespaceHandlerSupport {
    @Override
    public void init() {
        registerBeanDefinitionParser("rocksdb-blob-store", new RocksDBBlobStoreBeanDefinitionParser());
    }
}

/*
 * Runs the host side of the blob store from start to end. Bean-level properties that carry a fresh
 * temporary deploy path go to every bean that accepts them while the XML plug-in definition loads.
 * The handler is then fetched, and its recovery helper picks a path for one space instance. After
 * that, initialize is attempted. The helper must be initialized before getFreeDevice or
 * handler.initialize, because the path is chosen in that step. A refused start is printed rather
 * than thrown, and the handler is closed in both cases.
 */
package com.mileren.blobstore.rocksdb.example;

import com.mileren.blobstore.rocksdb.RocksDBBlobStoreHandler;
import com.mileren.blobstore.rocksdb.RocksDBBlobStoreRecoveryHelper;
import com.mileren.server.blobstore.BlobStoreConfig;
import com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper;

import java.nio.file.Files;

import org.openspaces.core.properties.BeanLevelProperties;
import org.openspaces.core.properties.BeanLevelPropertiesAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Does the host's part: loads the plug-in from XML, assigns a path to one space instance and
 * starts the store, which the licence check refuses here.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        String spaceName = "mySpace_container1:mySpace";
        BeanLevelProperties beanLevelProperties = new BeanLevelProperties();
        beanLevelProperties.getContextProperties().setProperty("deployPath", Files.createTempDirectory("rocksdb-example").toString());

        try (GenericXmlApplicationContext context = new GenericXmlApplicationContext()) {
            // The post-processor is registered before load and refresh so that it runs on each
            // bean as the bean is created. Beans that take bean-level properties therefore have
            // them before their own initialization runs.
            context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName) {
                    if (bean instanceof BeanLevelPropertiesAware) {
                        ((BeanLevelPropertiesAware) bean).setBeanLevelProperties(beanLevelProperties);
                    }
                    return bean;
                }
            });
            context.load("classpath:rocksdb-blob-store.xml");
            context.refresh();

            RocksDBBlobStoreHandler handler = context.getBean("rocksdbBlobStore", RocksDBBlobStoreHandler.class);
            RocksDBBlobStoreRecoveryHelper recoveryHelper = (RocksDBBlobStoreRecoveryHelper) handler.getProperties()
                    .get(BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME);
            // The arguments are the space name, one partition and zero backups, and the path is
            // chosen during this call.
            recoveryHelper.initialize(spaceName, 1, 0);
            System.out.println("Path chosen for " + spaceName + ": " + recoveryHelper.getFreeDevice().getDeviceName());

            try {
                handler.initialize(new BlobStoreConfig(spaceName, false, (name, gauge) -> { }));
                System.out.println("initialize: the store started");
            } catch (RuntimeException refused) {
                System.out.println("initialize: " + refused.getMessage());
            } finally {
                // This runs whether initialize succeeded or threw, so the handler is released even
                // when the start is refused.
                handler.close();
            }
        }
    }
}

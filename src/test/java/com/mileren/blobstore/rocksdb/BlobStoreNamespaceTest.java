/*
 * Checks that the custom XML element for the RocksDB store builds a configured handler bean in the
 * same way a host would load it. Each test formats the element's attributes into a small bean
 * document. It loads that document into a fresh context whose bean-level properties set deployPath
 * to "/deploy", then inspects the resulting handler or the error raised while loading. Two plain
 * beans, dbOptions and cfOptions, are declared next to the element so it can refer to them by id.
 * Rejections surface as BeanDefinitionStoreException, and the validation message is on its most
 * specific cause.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.blobstore.rocksdb.config.XAPColumnFamilyOptions;
import com.mileren.blobstore.rocksdb.config.XAPDBOptions;
import com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper;

import java.io.File;

import org.junit.Test;
import org.openspaces.core.properties.BeanLevelProperties;
import org.openspaces.core.properties.BeanLevelPropertiesAware;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BlobStoreNamespaceTest {
    /**
     * The %s placeholder receives the attributes of the store element. The two option beans exist
     * so that db-options and data-column-family-options have something to reference.
     */
    private static final String BEANS = "<beans xmlns='http://www.springframework.org/schema/beans'"
            + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
            + " xmlns:rocksdb='http://www.mileren.com/schema/rocksdb-blob-store'"
            + " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
            + " http://www.mileren.com/schema/rocksdb-blob-store http://www.mileren.com/schema/rocksdb-blob-store/rocksdb-blob-store.xsd'>"
            + "<bean id='dbOptions' class='com.mileren.blobstore.rocksdb.config.XAPDBOptions'/>"
            + "<bean id='cfOptions' class='com.mileren.blobstore.rocksdb.config.XAPColumnFamilyOptions'/>"
            + "<rocksdb:rocksdb-blob-store id='store' %s/></beans>";

    /**
     * Loads the XML as the host does, handing bean-level properties to the beans that take them.
     */
    private static GenericXmlApplicationContext load(String attributes) {
        BeanLevelProperties beanLevelProperties = new BeanLevelProperties();
        beanLevelProperties.getContextProperties().setProperty("deployPath", "/deploy");
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                if (bean instanceof BeanLevelPropertiesAware) {
                    ((BeanLevelPropertiesAware) bean).setBeanLevelProperties(beanLevelProperties);
                }
                return bean;
            }
        });
        // The XML is held in memory as a byte resource, so no classpath file is needed.
        // String.format inserts the attributes before parsing.
        context.load(new ByteArrayResource(String.format(BEANS, attributes).getBytes()));
        context.refresh();
        // The caller owns the returned context and must close it. assertRejected closes it if
        // loading unexpectedly succeeds.
        return context;
    }

    @Test
    public void elementGivesAHandlerWithTheAttributesApplied() {
        try (GenericXmlApplicationContext context = load("paths='[/a,/b]' mapping-dir='/map' db-options='dbOptions'"
                + " data-column-family-options='cfOptions' central-storage='true' persistent='true' cache-size-mb='50'"
                + " block-size-kb='8' off-heap-cache-memory-threshold='1g'")) {
            RocksDBBlobStoreHandler handler = context.getBean("store", RocksDBBlobStoreHandler.class);
            assertEquals("/map", handler.getMappingDir());
            // cache-size-mb='50' is stored in the handler properties under "cacheSize" as the Long
            // 50. block-size-kb='8' is read back through getBlockSizeKB as 8L.
            assertEquals(50L, handler.getProperties().get("cacheSize"));
            assertEquals(8L, handler.getBlockSizeKB());
            // The off-heap threshold is kept as the raw string "1g", not converted to a number.
            assertEquals("1g", handler.getProperties().get("off-heap-cache-memory-threshold"));
            assertTrue(handler.isCentralStorage());
            assertTrue(handler.isPersistent());
            // assertSame shows that the handler holds the same bean instances named by db-options
            // and data-column-family-options, not other objects.
            assertSame(context.getBean(XAPDBOptions.class), handler.getDBOptions());
            assertSame(context.getBean(XAPColumnFamilyOptions.class), handler.getDataColumnFamilyOptions());
        }
    }

    @Test
    public void withoutPathsTheMainPathFallsUnderTheDeployPath() {
        try (GenericXmlApplicationContext context = load("persistent='false'")) {
            RocksDBBlobStoreRecoveryHelper helper = (RocksDBBlobStoreRecoveryHelper) context.getBean("store", RocksDBBlobStoreHandler.class)
                    .getProperties().get(BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME);
            // With no paths, mapping-dir or main-path given, the main path is "/deploy" joined
            // with memoryxtend and rocksdb using the platform separator. persistent='false' keeps
            // it under the deploy path rather than the work location.
            assertEquals("/deploy" + File.separator + "memoryxtend" + File.separator + "rocksdb", helper.getMainPath());
        }
    }

    @Test
    public void conflictingOrIncompletePathsAreRejected() {
        // Giving main-path together with paths is one error, and giving paths without mapping-dir
        // is another. Each is checked by its exact message.
        assertRejected("main-path='/m' paths='[/a]'", "Can not configure both (main-path) and (paths / mapping-dir)");
        assertRejected("paths='[/a]'", "Please configure either main-path or paths AND mapping-dir");
    }

    private static void assertRejected(String attributes, String message) {
        try {
            load(attributes).close();
            fail("expected the element to be rejected");
        } catch (BeanDefinitionStoreException e) {
            // The loading step wraps the validation error, so the message is compared on the
            // innermost cause.
            assertEquals(message, e.getMostSpecificCause().getMessage());
        }
    }
}

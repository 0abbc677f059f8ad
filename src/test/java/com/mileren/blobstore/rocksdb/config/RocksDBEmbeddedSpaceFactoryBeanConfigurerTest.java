/*
 * Tests that the embedded space configurer builds a handler from space properties read through
 * Spring's property resolver. It reads keys under the space.mx.rocksdb prefix plus deployPath.
 * Handler settings are checked through getProperties, and the main path through the recovery
 * helper stored in those properties.
 */
package com.mileren.blobstore.rocksdb.config;

import com.mileren.blobstore.rocksdb.RocksDBBlobStoreHandler;
import com.mileren.blobstore.rocksdb.RocksDBBlobStoreRecoveryHelper;
import com.j_spaces.core.cache.blobStore.recovery.BlobStoreRecoveryHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySourcesPropertyResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RocksDBEmbeddedSpaceFactoryBeanConfigurerTest {

    /**
     * Arguments alternate between key and value, so an odd count fails on the missing last value.
     */
    private static RocksDBBlobStoreHandler handler(String... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        MutablePropertySources sources = new MutablePropertySources();
        sources.addFirst(new MapPropertySource("space", values));
        return (RocksDBBlobStoreHandler) new RocksDBEmbeddedSpaceFactoryBeanConfigurer()
                .createBlobStoreStorageHandler(new PropertySourcesPropertyResolver(sources));
    }

    private static RocksDBBlobStoreRecoveryHelper helper(Properties properties) {
        return (RocksDBBlobStoreRecoveryHelper) properties.get(BlobStoreRecoveryHelper.BLOB_STORE_RECOVERY_HELPER_PROPERTY_NAME);
    }

    @Test
    public void spacePropertiesConfigureTheHandler() {
        RocksDBBlobStoreHandler handler = handler("space.mx.rocksdb.paths", "[/a,/b]", "space.mx.rocksdb.mapping-dir", "/map",
                "space.mx.rocksdb.cache-size-mb", "64", "space.mx.rocksdb.off-heap-cache-memory-threshold", "2g",
                "space.mx.rocksdb.persistent", "true");
        assertTrue(handler.isPersistent());
        Properties properties = handler.getProperties();
        assertEquals("/map", properties.get("mappingDir"));
        assertEquals(64L, properties.get("cacheSize"));
        assertEquals("2g", properties.get("off-heap-cache-memory-threshold"));
        // When paths and mapping-dir are given, no main path is set.
        assertNull(helper(properties).getMainPath());
    }

    @Test
    public void withoutPathsTheMainPathFallsUnderTheDeployPath() {
        Properties properties = handler("space.mx.rocksdb.persistent", "false", "deployPath", "/deploy").getProperties();
        String mainPath = "/deploy" + File.separator + "memoryxtend" + File.separator + "rocksdb";
        assertEquals(mainPath, helper(properties).getMainPath());
        // Without cache-size-mb, the cache size is 100.
        assertEquals(100L, properties.get("cacheSize"));
        // The default mapping folder sits under the main path.
        assertTrue(properties.get("mappingDir").toString().startsWith(mainPath));
    }
}

/*
 * Turns a rocksdb-blob-store XML element into a bean definition for
 * RocksDBBlobStoreDataPolicyFactoryBean, copying each non-blank attribute onto the matching bean
 * property. The storage location is checked first. It is either main-path alone, or paths together
 * with mapping-dir, or none of them, which leaves the path for the factory bean to default later.
 * Option beans are wired by name reference. Scalar attributes pass through as strings that Spring
 * converts to the setter types.
 */
package com.mileren.blobstore.rocksdb.config;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class RocksDBBlobStoreBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {
    /**
     * XML attribute names. getAttribute returns an empty string for an absent attribute, and
     * hasText then treats it as unset.
     */
    private static final String PATHS = "paths";
    private static final String MAIN_PATH = "main-path";
    private static final String DB_OPTIONS = "db-options";
    private static final String DATA_COLUMN_FAMILY_OPTIONS = "data-column-family-options";
    private static final String MAPPING_DIR = "mapping-dir";
    private static final String CENTRAL_STORAGE = "central-storage";
    private static final String FSYNC = "fsync";
    private static final String PERSISTENT = "persistent";
    private static final String CACHE_SIZE_MB = "cache-size-mb";
    private static final String BLOCK_SIZE_KB = "block-size-kb";
    private static final String OFF_HEAP_THRESHOLD = "off-heap-cache-memory-threshold";

    @Override
    protected Class<RocksDBBlobStoreDataPolicyFactoryBean> getBeanClass(Element element) {
        return RocksDBBlobStoreDataPolicyFactoryBean.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        // Path rules: main-path excludes both paths and mapping-dir, and paths and mapping-dir
        // must come as a pair. For example, main-path plus paths throws, paths alone throws, and
        // no path attributes at all adds nothing.
        String mainPath = element.getAttribute(MAIN_PATH);
        String paths = element.getAttribute(PATHS);
        String mappingDir = element.getAttribute(MAPPING_DIR);
        if (StringUtils.hasText(mainPath)) {
            if (StringUtils.hasText(paths) || StringUtils.hasText(mappingDir)) {
                throw new IllegalArgumentException("Can not configure both (" + MAIN_PATH + ") and (" + PATHS + " / " + MAPPING_DIR + ")");
            }
            builder.addPropertyValue("mainPath", mainPath);
        } else if (StringUtils.hasText(paths) && StringUtils.hasText(mappingDir)) {
            builder.addPropertyValue("mappingDir", mappingDir);
            builder.addPropertyValue("paths", paths);
        } else if (StringUtils.hasText(paths) || StringUtils.hasText(mappingDir)) {
            throw new IllegalArgumentException("Please configure either " + MAIN_PATH + " or " + PATHS + " AND " + MAPPING_DIR);
        }
        String dbOptions = element.getAttribute(DB_OPTIONS);
        if (StringUtils.hasText(dbOptions)) {
            // The attribute holds a bean name, so a reference rather than a value is added and the
            // named bean is injected.
            builder.addPropertyReference("dbOptions", dbOptions);
        }
        String dataColumnFamilyOptions = element.getAttribute(DATA_COLUMN_FAMILY_OPTIONS);
        if (StringUtils.hasText(dataColumnFamilyOptions)) {
            builder.addPropertyReference("dataColumnFamilyOptions", dataColumnFamilyOptions);
        }

        String centralStorage = element.getAttribute(CENTRAL_STORAGE);
        if (StringUtils.hasText(centralStorage)) {
            builder.addPropertyValue("centralStorage", centralStorage);
        } else {
            // Unlike the other optional flags, centralStorage is always set, to false when the
            // attribute is blank.
            builder.addPropertyValue("centralStorage", false);
        }

        String sync = element.getAttribute(FSYNC);
        if (StringUtils.hasText(sync)) {
            // Passed as text; Spring converts values such as true or 512 to the boolean and long
            // setter parameters of the factory bean.
            builder.addPropertyValue("fsync", sync);
        }
        String persistent = element.getAttribute(PERSISTENT);
        if (StringUtils.hasText(persistent)) {
            builder.addPropertyValue("persistent", persistent);
        }
        String cacheSizeMB = element.getAttribute(CACHE_SIZE_MB);
        if (StringUtils.hasText(cacheSizeMB)) {
            builder.addPropertyValue("cacheSizeMB", cacheSizeMB);
        }
        String blockSizeKB = element.getAttribute(BLOCK_SIZE_KB);
        if (StringUtils.hasText(blockSizeKB)) {
            builder.addPropertyValue("blockSizeKB", blockSizeKB);
        }
        String offHeapCacheMemoryThreshold = element.getAttribute(OFF_HEAP_THRESHOLD);
        if (StringUtils.hasText(offHeapCacheMemoryThreshold)) {
            builder.addPropertyValue("offHeapCacheMemoryThreshold", offHeapCacheMemoryThreshold);
        }
    }

}

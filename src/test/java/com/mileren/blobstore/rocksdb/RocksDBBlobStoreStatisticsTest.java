/*
 * Checks the statistics and monitoring views of a started handler. It covers the counters of keys
 * written and read, the fourteen-entry property map and whether that map survives Java
 * serialization. It also covers the registered gauges that read live values and the service
 * details that describe the path, the mapping folder and the flags.
 */
package com.mileren.blobstore.rocksdb;

import com.mileren.server.blobstore.BlobStoreObjectType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.junit.Test;
import org.openspaces.pu.service.ServiceMonitors;

import static org.junit.Assert.assertEquals;

public class RocksDBBlobStoreStatisticsTest extends StoreTestSupport {

    @Test
    public void statisticsShowTheWritesAndReadsAndSurviveSerialization() throws Exception {
        RocksDBBlobStoreHandler handler = start();
        handler.add("a", "1".getBytes(), BlobStoreObjectType.DATA);
        handler.add("b", "2".getBytes(), BlobStoreObjectType.DATA);
        handler.get("a", null, BlobStoreObjectType.DATA);

        // Two adds and one get give 2 keys written and 1 key read.
        RocksDBBlobStoreStatistics statistics = (RocksDBBlobStoreStatistics) handler.getStatistics();
        assertEquals(2, statistics.getNumberKeysWritten());
        assertEquals(1, statistics.getNumberKeysRead());
        Map<String, String> properties = statistics.toProperties();
        assertEquals(14, properties.size());
        assertEquals("2", properties.get(RocksDBServiceMonitors.Attributes.NUMBER_KEYS_WRITTEN));
        assertEquals(String.valueOf(statistics.getBytesWritten()), properties.get(RocksDBServiceMonitors.Attributes.BYTES_WRITTEN));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(statistics);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // A copy that has been serialized and deserialized yields an equal property map, so
            // every reported value survives the round trip.
            assertEquals(properties, ((RocksDBBlobStoreStatistics) in.readObject()).toProperties());
        }
    }

    @Test
    public void monitorsDetailsAndGaugesReportTheStore() throws Exception {
        RocksDBBlobStoreHandler handler = start();
        // Starting the store registers 14 gauges through the config's gauge callback.
        assertEquals(14, gauges.size());
        assertEquals(0L, gauges.get(RocksDBServiceMonitors.Attributes.NUMBER_KEYS_WRITTEN).getValue());
        handler.add("a", "1".getBytes(), BlobStoreObjectType.DATA);
        // The gauge reads the counter each time it is asked, so it moves from 0 to 1 after one add
        // without being registered again.
        assertEquals(1L, gauges.get(RocksDBServiceMonitors.Attributes.NUMBER_KEYS_WRITTEN).getValue());

        ServiceMonitors[] monitors = handler.getServicesMonitors();
        assertEquals(1L, ((RocksDBServiceMonitors) monitors[0]).getNumberKeysWritten());
        assertEquals(14, monitors[0].getMonitors().size());

        Map<String, Object> details = handler.getServicesDetails()[0].getAttributes();
        // The path details are the data folder space-1/space-1 and the "mapping" folder under the
        // main path.
        assertEquals(temp.getRoot().getPath() + "/space-1/space-1", details.get("path"));
        assertEquals(temp.getRoot().getPath() + "/mapping", details.get("mappingDir"));
        assertEquals("false", details.get("centralStorage"));
        assertEquals("false", details.get("fsync"));
        assertEquals("RocksDBBlobStoreHandler", details.get("blobStore-handler"));
    }
}

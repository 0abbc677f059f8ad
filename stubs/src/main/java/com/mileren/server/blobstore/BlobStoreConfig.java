// Stand-in for the host: what the host tells a storage handler when it starts it.
package com.mileren.server.blobstore;

import com.mileren.metrics.MetricRegistrator;

public class BlobStoreConfig {
    private final String spaceName;
    private boolean warmStart;
    private final MetricRegistrator metricRegistrator;

    public BlobStoreConfig(String spaceName, boolean warmStart, MetricRegistrator metricRegistrator) {
        this.spaceName = spaceName;
        this.warmStart = warmStart;
        this.metricRegistrator = metricRegistrator;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public boolean isWarmStart() {
        return warmStart;
    }

    public void setWarmStart(boolean warmStart) {
        this.warmStart = warmStart;
    }

    public MetricRegistrator getMetricRegistrator() {
        return metricRegistrator;
    }
}

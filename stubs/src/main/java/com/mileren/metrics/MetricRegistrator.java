// Stand-in for the host: takes the metrics that a component registers; the host hands it in.
package com.mileren.metrics;

public interface MetricRegistrator {
    void register(String name, Gauge<?> gauge);
}

// Stand-in for the host: a metric whose value is read when it is sampled.
package com.mileren.metrics;

public abstract class Gauge<T> {
    public abstract T getValue() throws Exception;
}

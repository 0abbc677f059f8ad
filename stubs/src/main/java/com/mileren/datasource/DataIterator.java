// Stand-in for the host: an iterator over stored data that must be closed when done.
package com.mileren.datasource;

import java.util.Iterator;

public interface DataIterator<T> extends Iterator<T> {
    void close();
}

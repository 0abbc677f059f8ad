// Stand-in for the host: helpers that write and read values of the serialized forms.
package com.mileren.internal.io;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IOUtils {
    public static void writeLong(ObjectOutput out, long value) throws IOException {
        out.writeLong(value);
    }

    public static long readLong(ObjectInput in) throws IOException {
        return in.readLong();
    }
}

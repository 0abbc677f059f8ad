// Stand-in for the host: the host's folders.
package com.mileren.start;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SystemLocations {
    public static final String WORK_PROPERTY = "com.mileren.work";
    private static final SystemLocations instance = new SystemLocations();

    public static SystemLocations singleton() {
        return instance;
    }

    /**
     * Resolves under the work location: the system property com.mileren.work, or the folder "work"
     * under the current directory when it is not set.
     */
    public Path work(String subPath) {
        return Paths.get(System.getProperty(WORK_PROPERTY, "work")).toAbsolutePath().resolve(subPath);
    }
}

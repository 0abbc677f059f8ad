// Stand-in for the host: the platform's logical version, which serialized forms depend on.
package com.mileren.internal.version;

public class PlatformLogicalVersion {
    public static final PlatformLogicalVersion v12_3_1 = new PlatformLogicalVersion(12, 3, 1);
    private static final PlatformLogicalVersion current = v12_3_1;

    private final int major;
    private final int minor;
    private final int servicePack;

    private PlatformLogicalVersion(int major, int minor, int servicePack) {
        this.major = major;
        this.minor = minor;
        this.servicePack = servicePack;
    }

    /**
     * This stub always reports v12_3_1; the host reports the version it actually runs.
     */
    public static PlatformLogicalVersion getLogicalVersion() {
        return current;
    }

    public boolean greaterOrEquals(PlatformLogicalVersion other) {
        if (major != other.major) {
            return major > other.major;
        }
        if (minor != other.minor) {
            return minor > other.minor;
        }
        return servicePack >= other.servicePack;
    }
}

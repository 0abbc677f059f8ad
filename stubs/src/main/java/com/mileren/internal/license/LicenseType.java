// Stand-in for the host: the licence types that a feature can require.
package com.mileren.internal.license;

public enum LicenseType {
    ENTERPRISE
}

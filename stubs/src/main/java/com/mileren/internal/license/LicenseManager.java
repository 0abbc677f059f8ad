// Stand-in for the host: the licence check. There is no licence here, so every check is refused.
package com.mileren.internal.license;

public class LicenseManager {
    private static final LicenseManager instance = new LicenseManager();

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Always refuses: no licence is installed and none can be.
     */
    public void validate(String feature, LicenseType licenseType) {
        throw new IllegalStateException("No valid licence for " + feature + " (licence type " + licenseType + ")");
    }
}

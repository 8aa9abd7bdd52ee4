/* Stands in for com.jgoodies.uif.application.ApplicationDescription of the JGoodies UIF framework (not served
 * by any registry), written from its callers: the application's name, version and vendor data. */
package com.jgoodies.uif.application;

public final class ApplicationDescription {

    private final String name, version, fullVersion, description, copyright, vendor, vendorURL, vendorMail;

    public ApplicationDescription(String key, String name, String version, String fullVersion, String description,
            String copyright, String vendor, String vendorURL, String vendorMail) {
        this.name = name;
        this.version = version;
        this.fullVersion = fullVersion;
        this.description = description;
        this.copyright = copyright;
        this.vendor = vendor;
        this.vendorURL = vendorURL;
        this.vendorMail = vendorMail;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getFullVersion() { return fullVersion; }
    public String getDescription() { return description; }
    public String getCopyright() { return copyright; }
    public String getVendor() { return vendor; }
    public String getVendorURL() { return vendorURL; }
    public String getVendorMail() { return vendorMail; }

    /** The main window's title: the application's name. */
    public String getWindowTitle() {
        return name;
    }
}

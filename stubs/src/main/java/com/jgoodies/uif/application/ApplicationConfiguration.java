/* Stands in for com.jgoodies.uif.application.ApplicationConfiguration of the JGoodies UIF framework (not served
 * by any registry), written from its callers: where the application keeps its preferences and resources. */
package com.jgoodies.uif.application;

public final class ApplicationConfiguration {

    private final String preferencesNodeName, resourcePath;

    /**
     * @param preferencesNodeName path of the user preferences node, e.g. "daldeno/ecmlink"
     * @param resourcePath class-path folder of the application's resources, e.g. "com/daldeno/ecmlink/view/main/"
     * @param helpSetFile help set file name in that folder (not read: the main model finds its help set itself)
     * @param toolBarLook the tool bar's default look, may be null (not read)
     */
    public ApplicationConfiguration(String preferencesNodeName, String resourcePath, String helpSetFile,
            String toolBarLook) {
        this.preferencesNodeName = preferencesNodeName;
        this.resourcePath = resourcePath;
    }

    public String getPreferencesNodeName() { return preferencesNodeName; }
    public String getResourcePath() { return resourcePath; }
}

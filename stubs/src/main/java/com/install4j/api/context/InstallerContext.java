// Stands in for the install4j installer runtime's InstallerContext (the members the condition scripts call).
package com.install4j.api.context;

public interface InstallerContext {

    boolean getBooleanVariable(String name);

    boolean isUnattended();
}

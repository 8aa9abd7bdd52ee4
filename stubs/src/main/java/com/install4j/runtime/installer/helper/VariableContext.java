// Stands in for the install4j installer runtime's context: holds the installer variables its caller sets.
package com.install4j.runtime.installer.helper;

import com.install4j.api.context.InstallerContext;

import java.util.HashMap;
import java.util.Map;

public class VariableContext implements InstallerContext {

    private final Map<String, Object> variables = new HashMap<String, Object>();
    private boolean unattended;

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public void setUnattended(boolean unattended) {
        this.unattended = unattended;
    }

    /** True if the variable is Boolean.TRUE or the text "true"; false if unset. */
    public boolean getBooleanVariable(String name) {
        return Boolean.parseBoolean(String.valueOf(variables.get(name)));
    }

    public boolean isUnattended() {
        return unattended;
    }
}

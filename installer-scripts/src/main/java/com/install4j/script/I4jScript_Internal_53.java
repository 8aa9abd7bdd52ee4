/*
 * Holds true only on Mac OS X with a system version starting with 10.4 or 10.5, as the condition
 * for an install action; the installer context is not consulted.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_53 extends Script {

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {

        // The os.name match ignores case, and a missing os.version defaults to 10.4 and so counts
        // as a match; for example 10.5.8 gives true while 10.6.8 gives false.
        if (System.getProperty("os.name", "none").equalsIgnoreCase("Mac OS X") && (System.getProperty("os.version", "10.4").startsWith("10.4") || System.getProperty("os.version", "10.4").startsWith("10.5")))

    			    return true;

    			    else

    			        return false;
    }

    protected Object evaluate(final Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }

    private static final long serialVersionUID = 1L;
}

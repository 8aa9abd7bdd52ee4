/*
 * Holds true only on Mac OS X when the system version starts with neither 10.4 nor 10.5, so on Mac
 * it is the opposite of the 10.4/10.5 condition in the document, and on other systems both are
 * false.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_54 extends Script {

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {

        // A missing os.version defaults to 10.4 and therefore gives false; for example 10.6.8
        // gives true and 10.4.11 gives false.
        if (System.getProperty("os.name", "none").equalsIgnoreCase("Mac OS X") && !System.getProperty("os.version", "10.4").startsWith("10.4") && !System.getProperty("os.version", "10.4").startsWith("10.5"))

    			    return true;

    			    else

    			        return false;
    }

    protected Object evaluate(final Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }

    private static final long serialVersionUID = 1L;
}

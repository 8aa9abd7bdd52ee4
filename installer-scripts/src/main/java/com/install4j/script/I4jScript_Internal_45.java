/*
 * Gives the value of the installer variable sys.confirmedUpdateInstallation as the condition
 * result for an install action.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_45 extends Script {

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {

                return context.getBooleanVariable("sys.confirmedUpdateInstallation");
    }

    protected Object evaluate(final Object[] args) throws Exception {
        // Expects the context at args[0] and the action at args[1]; a different type at either
        // position makes the cast throw, and the boolean is boxed because evaluate returns an
        // Object.
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }

    private static final long serialVersionUID = 1L;
}

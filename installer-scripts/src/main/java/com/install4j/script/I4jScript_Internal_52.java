/*
 * Gives the value of the installer variable clearPrefsAction as the condition result for an
 * install action.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_52 extends Script {

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {

                return context.getBooleanVariable("clearPrefsAction");
    }

    protected Object evaluate(final Object[] args) throws Exception {
        // The context and action must be at args[0] and args[1]; the result is boxed for the
        // Object return type.
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }

    private static final long serialVersionUID = 1L;
}

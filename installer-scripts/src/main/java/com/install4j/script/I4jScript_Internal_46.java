/*
 * Gives the negation of the installer variable sys.confirmedUpdateInstallation as a condition for
 * a screen, so for the same context it holds exactly when the action condition on that variable in
 * the document does not.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_46 extends Script {

    private boolean eval(final InstallerContext context, final InstallerScreen screen) throws Exception {

                return !context.getBooleanVariable("sys.confirmedUpdateInstallation");
    }

    protected Object evaluate(final Object[] args) throws Exception {
        // Unlike the action conditions here, args[1] is cast to a screen.
        return PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
    }

    private static final long serialVersionUID = 1L;
}

/*
 * Shows a form component only on Windows and hides it on every other system, and returns no value
 * to the caller.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;

public class I4jScript_Internal_48 extends Script {

    private void eval(final InstallerContext context, final FormComponent component, final FormEnvironment formEnvironment, JCheckBox currentComponent) throws Exception {

                // The platform check sets visibility in both directions on each call, so true on
                // Windows shows the component and false elsewhere hides it.
                component.setVisible(Util.isWindows());
    }

    protected Object evaluate(final Object[] args) throws Exception {
        // Four arguments are expected in order: context, component, form environment and check
        // box.
        eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2],
		        (JCheckBox) args[3]);
        return null;
    }

    private static final long serialVersionUID = 1L;
}

// Plays the install4j installer's part: the host that runs the project's condition scripts (installer-scripts).
package com.install4j.runtime.installer.helper;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;

import javax.swing.JCheckBox;

/**
 * Usage: InstallerExample [-q] [name=value ...]  (-q: unattended install).
 * Sets the variables, runs each script's evaluate with the arguments it expects and prints its answer.
 */
public final class InstallerExample {

    private static final int[] IDS = {45, 46, 48, 50, 52, 53, 54, 55};
    private static final String[] JOBS = {"run update action", "show update screen", "quick-launch checkbox",
        "create quick-launch icon", "clear preferences", "Mac OS X 10.4/10.5 action", "other Mac OS X action",
        "run launcher"};

    public static void main(String[] args) throws Exception {
        VariableContext context = new VariableContext();
        for (String arg : args) {
            if (arg.equals("-q")) {
                context.setUnattended(true);
            } else {
                int eq = arg.indexOf('=');
                context.setVariable(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        JCheckBox checkBox = new JCheckBox();
        FormComponent component = checkBox::setVisible;
        for (int i = 0; i < IDS.length; i++) {
            Object[] scriptArgs = IDS[i] == 48
                ? new Object[] {context, component, new FormEnvironment() { }, checkBox}
                : new Object[] {context, IDS[i] == 46 ? new InstallerScreen() { } : new InstallAction() { }};
            Script script = (Script) Class.forName("com.install4j.script.I4jScript_Internal_" + IDS[i])
                .getDeclaredConstructor().newInstance();
            Object answer = script.evaluate(scriptArgs);
            System.out.println(IDS[i] + " " + JOBS[i] + ": "
                + (answer != null ? answer : "visible=" + checkBox.isVisible()));
        }
    }
}

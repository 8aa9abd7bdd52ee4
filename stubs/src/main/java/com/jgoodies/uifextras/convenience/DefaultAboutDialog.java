/* Stands in for com.jgoodies.uifextras.convenience.DefaultAboutDialog of the JGoodies UIF extras (not served by any
 * registry), written from its caller ecmlink control/MainActions.java: the modal About box - the given tool
 * panel (the About page) as its first tab, the Java and system versions on a second, and a Close button. */
package com.jgoodies.uifextras.convenience;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uif.application.Application;

public class DefaultAboutDialog extends AbstractDialog {

    protected JComponent toolTab;

    public DefaultAboutDialog(Frame owner, JComponent toolPanel) {
        super(owner, "About " + Application.getDescription().getName());
        this.toolTab = toolPanel;
    }

    protected JComponent buildContent() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(Application.getDescription().getName(), toolTab);
        tabs.addTab("System", buildSystemTab());
        JPanel content = new JPanel(new BorderLayout());
        content.add(tabs, BorderLayout.CENTER);
        JComponent buttonBar = ButtonBarFactory.buildCloseBar(createAcceptButton("Close", true));
        buttonBar.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        content.add(buttonBar, BorderLayout.SOUTH);
        return content;
    }

    private JComponent buildSystemTab() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref:grow"));
        builder.setDefaultDialogBorder();
        String[][] rows = {
            { "Java", "java.version" }, { "Java vendor", "java.vendor" }, { "Java VM", "java.vm.name" },
            { "System", "os.name" }, { "System version", "os.version" }, { "Architecture", "os.arch" } };
        for (String[] row : rows) {
            builder.append(row[0] + ":", new JLabel(System.getProperty(row[1])));
        }
        return builder.getPanel();
    }
}

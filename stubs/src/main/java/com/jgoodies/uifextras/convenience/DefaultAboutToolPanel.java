/* Stands in for com.jgoodies.uifextras.convenience.DefaultAboutToolPanel of the JGoodies UIF extras (not served by
 * any registry), written from its subclass MainAboutToolPanel in ecmlink: the About page - icon, name,
 * version and vendor data of the Application's description, the acknowledgements panel and the licence button
 * that the createShowLicenseButton() hook gives. */
package com.jgoodies.uifextras.convenience;

import java.awt.Font;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uif.application.ApplicationDescription;
import com.jgoodies.uif.util.ResourceUtils;

public abstract class DefaultAboutToolPanel extends JPanel {

    /** Class-path location of the licence page (in the help set's folder). */
    private static final String LICENSE_RESOURCE = "help/license.html";

    public void build() {
        ApplicationDescription d = Application.getDescription();
        FormLayout layout = new FormLayout("pref, 9dlu, fill:pref:grow",
                "top:pref, 9dlu, fill:pref:grow, 7dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout, this);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();

        JLabel title = new JLabel(d.getName() + " " + d.getVersion());
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() * 1.5f));
        PanelBuilder text = new PanelBuilder(new FormLayout("pref", "pref, 4dlu, pref, pref, 4dlu, pref, pref, pref"));
        text.getPanel().setOpaque(false);
        text.add(title, cc.xy(1, 1));
        text.addLabel(d.getDescription(), cc.xy(1, 3));
        text.addLabel("Revision " + d.getFullVersion(), cc.xy(1, 4));
        text.addLabel(d.getCopyright() + " " + d.getVendor(), cc.xy(1, 6));
        text.addLabel(d.getVendorURL(), cc.xy(1, 7));
        text.addLabel(d.getVendorMail(), cc.xy(1, 8));

        builder.add(new JLabel(ResourceUtils.getIcon("aboutDialog.icon")), cc.xy(1, 1));
        builder.add(text.getPanel(), cc.xy(3, 1));
        builder.add(buildAcknowledgementsPanel(), cc.xyw(1, 3, 3));
        builder.add(ButtonBarFactory.buildLeftAlignedBar(createShowLicenseButton()), cc.xyw(1, 5, 3));
    }

    /** The libraries this application is built on. */
    protected JComponent buildAcknowledgementsPanel() {
        return new JLabel("<html>This product includes the JGoodies Forms, Binding, Looks<br>"
                + "and Animation libraries, nrjavaserial, Foxtrot and JavaHelp.</html>");
    }

    /** Hook: a button that shows the licence agreement. */
    protected abstract JButton createShowLicenseButton();

    /** The licence agreement page, or null if the class path has none. */
    protected URL getLicenseAgreementURL() {
        return Thread.currentThread().getContextClassLoader().getResource(LICENSE_RESOURCE);
    }
}

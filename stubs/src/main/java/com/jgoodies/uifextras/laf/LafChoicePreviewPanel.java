/* Stands in for com.jgoodies.uifextras.laf.LafChoicePreviewPanel of the JGoodies UIF extras (not served by any
 * registry), written from its subclass SmallerLafChoicePreviewPanel in ecmlink: sample widgets (tree, tabbed
 * pane, buttons) that LafChoiceView shows in the look and theme being chosen, before it is installed. */
package com.jgoodies.uifextras.laf;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.jgoodies.looks.plastic.PlasticLookAndFeel;
import com.jgoodies.looks.plastic.PlasticTheme;

public abstract class LafChoicePreviewPanel extends JPanel {

    public LafChoicePreviewPanel() {
        super(new BorderLayout());
        add(buildSampleWidgetsPanel(), BorderLayout.CENTER);
    }

    /** Lays out buildTree(), buildTabbedPane() and buildButtonPane(). */
    protected abstract JPanel buildSampleWidgetsPanel();

    protected abstract JComponent buildTree();

    protected JComponent buildTabbedPane() {
        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel first = new JPanel(new BorderLayout());
        first.add(new JCheckBox("Check box", true), BorderLayout.NORTH);
        tabbedPane.addTab("Tab", first);
        tabbedPane.addTab("Other", new JLabel("Label"));
        return tabbedPane;
    }

    protected abstract JComponent buildButtonPane();

    /** Re-creates the widgets' UI in the given look (and Plastic theme), then puts the installed look back. */
    void showLook(String lookClassName, PlasticTheme theme) {
        LookAndFeel installed = UIManager.getLookAndFeel();
        PlasticTheme installedTheme = PlasticLookAndFeel.getPlasticTheme();
        if (LafChoiceModel.install(lookClassName, theme)) {
            SwingUtilities.updateComponentTreeUI(this);
            PlasticLookAndFeel.setPlasticTheme(installedTheme);
            try {
                UIManager.setLookAndFeel(installed);
            } catch (Exception e) {
                // The installed look was in use a moment ago, so it still loads.
            }
        }
    }
}

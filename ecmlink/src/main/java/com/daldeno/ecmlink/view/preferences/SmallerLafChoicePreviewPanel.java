/*
 * Supplies smaller sample widgets for the look-and-feel preview by overriding the builders of
 * LafChoicePreviewPanel. buildSampleWidgetsPanel places the tree, the tabbed pane and the button
 * pane side by side. They share a preferred area of 200 by 140 pixels, framed by a lowered thin
 * bevel around a dialog border.
 */
package com.daldeno.ecmlink.view.preferences;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uif.component.UIFTree;
import com.jgoodies.uifextras.laf.LafChoicePreviewPanel;
import com.jgoodies.uifextras.util.ThinBevelBorder;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SmallerLafChoicePreviewPanel extends LafChoicePreviewPanel {

  /**
   * Builds a panel with some sample widgets (tabbed pane, tree, button pane).
   */
  protected JPanel buildSampleWidgetsPanel() {
      // Columns 1 and 3 start at zero width and are grouped, so the tree and tabbed pane split
      // equally whatever width is left after the gaps and the button pane; e.g. with 140 pixels
      // left, each gets 70.
      FormLayout layout = new FormLayout(
              "0:grow, 7dlu, 0:grow, 7dlu, pref",
              "fill:min:grow");
      layout.setColumnGroups(new int[][]{{1, 3}});
      JPanel panel = new JPanel(layout);
      Border emptyBorder = Borders.DIALOG_BORDER;
      panel.setBorder(BorderFactory.createCompoundBorder(new ThinBevelBorder(BevelBorder.LOWERED), emptyBorder));
      // Sets the overall preferred size; the zero-minimum columns let the tree and tabs shrink to
      // fit it.
      panel.setPreferredSize(new Dimension(200, 140));
      CellConstraints cc = new CellConstraints();
      panel.add(buildTree(),        cc.xy(1, 1));
      panel.add(buildTabbedPane(),  cc.xy(3, 1));
      panel.add(buildButtonPane(),  cc.xy(5, 1));
      return panel;
  }
  
  
  /**
   * Builds a button pane with a text field, combobox and button on top.
   *
   * @return the built button pane
   */
  protected JComponent buildButtonPane() {
      // Widgets sit on rows 1, 3 and 5; row 7 stays empty and the final 0:grow row takes all extra
      // height, which keeps them at the top.
      FormLayout layout = new FormLayout("pref:grow",
              "pref, 4dlu, pref, 4dlu, pref, 4dlu, pref, 0:grow");
      JPanel panel = new JPanel(layout);

      JTextField tf = new JTextField("text");
      // Six columns keep the sample field narrow.
      tf.setColumns(6);
      JComboBox combo = new JComboBox(new String[] {"Combo", "Two", "Three"});

      JButton button = new JButton("Button");
      button.setMnemonic('B');

      CellConstraints cc = new CellConstraints();
      panel.add(tf,     cc.xy(1, 1));
      panel.add(combo,  cc.xy(1, 3));
      panel.add(button, cc.xy(1, 5));
      return panel;
  }

  protected JComponent buildTree() {
      
      // A fixed two-level sample tree: Cars holds EVOs and DSMs, each with three leaves.
      DefaultMutableTreeNode root = new DefaultMutableTreeNode("Cars");
      DefaultMutableTreeNode evos = new DefaultMutableTreeNode("EVOs");
      root.add(evos);
      evos.add(new DefaultMutableTreeNode("EVO1-3"));
      evos.add(new DefaultMutableTreeNode("EVO4-6"));
      evos.add(new DefaultMutableTreeNode("EVO7-8"));
      
      DefaultMutableTreeNode dsms = new DefaultMutableTreeNode("DSMs");
      root.add(dsms);
      dsms.add(new DefaultMutableTreeNode("Eclipse"));
      DefaultMutableTreeNode talon = new DefaultMutableTreeNode("Talon");
      dsms.add(talon);
      dsms.add(new DefaultMutableTreeNode("Laser"));
      
      DefaultTreeModel model = new DefaultTreeModel(root);
      
      JTree tree = new UIFTree(model);
      // getPath returns the node chain Cars, DSMs, Talon, so the path leads through DSMs to the
      // leaf.
      TreePath talonPath = new TreePath(talon.getPath());
      // expand and select the "Talon" node
      tree.expandPath(talonPath);
      tree.setSelectionPath(talonPath);
      // Wrapped in a scroll pane so the tree can fit its zero-minimum column.
      return new JScrollPane(tree);
  }
  
}

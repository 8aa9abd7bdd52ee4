/*
 * Builds the Ports preferences panel from a PresentationModel over the port settings bean. The
 * left list shows the ports the OS reports and the right list shows the ports to skip. Skip copies
 * the left selection into the skip list and Use removes the right selection from it; each writes a
 * new list into the buffered skippedPortIdList model. The forced port id field also edits a
 * buffered model, while the background-scan checkbox is bound to an unbuffered model.
 * initComponents runs at the start of buildPanel, so every component exists before layout.
 */
package com.daldeno.ecmlink.view.preferences;

import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class PortConfigView extends AbstractView {
  private JList allPortsList;
  private JList skippedPortsList;
  private JButton doSkipButton;
  private JButton doUseButton;
  private JTextField forceIdTextField;
  private JCheckBox doBackgroundScanBox;

  private BufferedValueModel skippedListValueModel;
  
  /**
   * Presentation model of the port settings
   */
  private final PresentationModel model;
  /**
   * Read only when buildPanel runs, so it must be set before the panel is built for the default
   * dialog border to be added.
   */
  private boolean defineBorder;  

  public PortConfigView(PresentationModel model) {
      this.model = model;
  }

  public void setDefineBorder(boolean b) {
    defineBorder = b;
  }
  
  
  protected JComponent buildPanel() {
    // init components
    initComponents();

    // Both list columns start at 100dlu and share any extra width.
    final String growColspec = "100dlu:grow";
    
    // Columns: indent, left list, gap, right list; separators span all four, and the checkbox
    // spans columns 2 to 4.
    List colspecs = new ArrayList();
    colspecs.add(DialogUtil.INDENT_COLSPEC);
    colspecs.add(new ColumnSpec(growColspec));
    colspecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    colspecs.add(new ColumnSpec(growColspec));

    final RowSpec PREF = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
    final RowSpec SEPARATOR_GAP = DialogUtil.SEPARATOR_GAP_ROWSPEC;
    final RowSpec RELATED_GAP = DialogUtil.RELATED_GAP_ROWSPEC;
    final RowSpec GAP = DialogUtil.INTER_SECT_GAP_ROWSPEC;
    List rowspecs = new ArrayList();

    // title
    ListUtil.add(rowspecs, PREF, SEPARATOR_GAP); // 1
    // port list labels
    ListUtil.add(rowspecs, PREF, DialogUtil.LABEL_COMPONENT_GAP_ROWSPEC); // 3
    // allports / skipped ports
    ListUtil.add(rowspecs, new RowSpec("40dlu"), DialogUtil.LABEL_COMPONENT_GAP_ROWSPEC); // 5
    // skip / use buttons
    ListUtil.add(rowspecs, PREF, RELATED_GAP); // 7 
    // background scan checkbox
    ListUtil.add(rowspecs, PREF, GAP); // 9 
    // manually add separator
    ListUtil.add(rowspecs, PREF, SEPARATOR_GAP); // 11
    // text field
    ListUtil.add(rowspecs, PREF, GAP); // 13

    
    FormLayout layout = DialogUtil.createFormLayout(colspecs, rowspecs);
    PanelBuilder builder = new PanelBuilder(layout);
    if(defineBorder) builder.setDefaultDialogBorder();
    builder.getPanel().setOpaque(false);
    CellConstraints cc = new CellConstraints();

    // y starts on row 1 and steps by 2 to skip each gap row, matching the numbered row comments
    // above.
    int y = 1;
    builder.addSeparator("System Defined", cc.xyw(1, y, 4));
    y+=2;

    // comlist labels
    builder.addLabel("All ports", cc.xy(2, y));
    builder.addLabel("Will skip", cc.xy(4, y));
    y+=2;

    // port lists
    builder.add(new JScrollPane(allPortsList), cc.xy(2, y));
    builder.add(new JScrollPane(skippedPortsList), cc.xy(4, y));
    y+=2;

    // skip, unskip buttons
    builder.add(doSkipButton, cc.xy(2, y));
    builder.add(doUseButton, cc.xy(4, y));
    y+=2;

    // background port scan check
    builder.add(doBackgroundScanBox, cc.xyw(2, y, 3));
    y+=2;

    builder.addSeparator("Manually Add", cc.xyw(1, y, 4));
    y+=2;

    // man add port id
    builder.addLabel("COM port id:", cc.xywh(2, y, 1, 1, "right,default"));
    builder.add(forceIdTextField, cc.xy(4, y));

    return builder.getPanel();
  }

  private void initComponents() {
    // SelectionInList wraps the buffered list value, so the JList follows that value model when it
    // fires a change.
    allPortsList = BasicComponentFactory.createList(new SelectionInList(model
        .getBufferedModel("portIdListFromOsModel")));
    
    // port skip support
    skippedListValueModel = model.getBufferedModel("skippedPortIdList");
    skippedPortsList = BasicComponentFactory.createList(new SelectionInList(skippedListValueModel));
    
    // create actions for skipping and using ports
    AbstractAction skipPortAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        String selectedId = (String) allPortsList.getSelectedValue();
        if (selectedId == null)
          return;
        // Assumes the buffered property holds an ArrayList; otherwise the cast throws
        // ClassCastException.
        ArrayList idList = (ArrayList) skippedListValueModel.getValue();
        
        // do not add twice
        if(idList.contains(selectedId)) return;
        
        // replace value model, to trigger change logic/event logic on value model
        ArrayList updateSkipList = new ArrayList(idList);
        // Working on a copy leaves the list the buffer currently holds unchanged, so setValue sees
        // a different value and fires a change.
        updateSkipList.add(selectedId);
        // Natural String order keeps the skip list sorted, e.g. adding COM1 to [COM3] gives [COM1,
        // COM3]; by the same rule COM10 sorts before COM2.
        Collections.sort(updateSkipList);
        skippedListValueModel.setValue(updateSkipList);
      }
    };
    skipPortAction.putValue(Action.NAME, "Skip");

    skipPortAction.setEnabled(false);
    doSkipButton = new JButton(skipPortAction);

    AbstractAction usePortAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // The index from the right JList is used directly as an index into the buffered list,
        // because that JList displays this same list in the same order.
        int selectedIndex = skippedPortsList.getSelectedIndex();
        if (selectedIndex == -1)
          return;
        
        // replace value model, to trigger change
        ArrayList skippedPort = new ArrayList((ArrayList) skippedListValueModel.getValue());
        // remove(int) removes by position, so a duplicated id is dropped only once.
        skippedPort.remove(selectedIndex);
        skippedListValueModel.setValue(skippedPort);
      }
    };
    usePortAction.putValue(Action.NAME, "Use");
    usePortAction.setEnabled(false);
    doUseButton = new JButton(usePortAction);

    // enable each action only while its list has a selection
    // (skip works on the left list, use on the right list)
    DialogUtil.registerListSelectionEnabler(allPortsList.getSelectionModel(),
        skipPortAction);
    DialogUtil.registerListSelectionEnabler(
        skippedPortsList.getSelectionModel(), usePortAction);

    // Like the two lists, this field edits a buffered model, so its value reaches the bean only
    // when the presentation model's buffers are committed.
    forceIdTextField = BasicComponentFactory.createTextField(model.getBufferedModel("forcedPortId"));

    // getModel rather than getBufferedModel: toggling the box changes doBackgroundPortScan at
    // once, and a later flush of the buffers does not undo it.
    doBackgroundScanBox = BasicComponentFactory.createCheckBox(model
        .getModel("doBackgroundPortScan"),
        "Scan for new/removed ports");
  }

}

package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDTC;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.ListBasedTableModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.uif.AbstractView;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Provides a view for the DTC panel.
 */
public class DTCE3RecordView extends AbstractView {
 
 // panel components
 private JButton btnHelp;
 private JCheckBox cbEGR;       // EGR system DTCs
 private JCheckBox cbO2;        // O2 sensor DTCs
 private JCheckBox cbTPS;       // throttle position sensor DTCs
 private JCheckBox cbSpeed;     // speed sensor DTCs
 private JCheckBox cbKnock;     // knock sensor DTCs
 private JButton btnUpdateDTC;  // update the DTC display
 private JButton btnClearDTC;   // clear the DTCs
 HandyJTable tblDTC;            // table to show DTCs and descriptions
 
 // data models
 private final DTCE3RecordModel dtcModel;
 private final DTCE3Tab parentDTCTab;

 /**
  * Main constructor - creates a new DTC view.
  *
  * @param dtcModel   DTC model this view represents
  * @param parentDTCTab  tab that creates us
  */
 public DTCE3RecordView(DTCE3RecordModel dtcModel, DTCE3Tab parentDTCTab)
 {
  this.dtcModel = dtcModel;
  this.parentDTCTab = parentDTCTab;
 }
 
 /**
  * Creates the UI components.
  */
 private void initComponents()
 {
  // create the individual components
  cbEGR = BasicComponentFactory.createCheckBox(dtcModel.mdlEGR, "EGR");
  cbEGR.setToolTipText("If checked, will enable diagnostics for the exhaust gas recirc (EGR) valve");
  cbO2 = BasicComponentFactory.createCheckBox(dtcModel.mdlO2, "Oxygen sensor");
  cbO2.setToolTipText("If checked, will enable diagnostics related to front O2 sensor operation");
  cbTPS = BasicComponentFactory.createCheckBox(dtcModel.mdlTPS, "Throttle position sensor");
  cbTPS.setToolTipText("If checked, will enable checks for valid throttle position data");
  cbSpeed = BasicComponentFactory.createCheckBox(dtcModel.mdlSpeed, "Speed sensor");
  cbSpeed.setToolTipText("If checked, will enable checks of the speed sensor");
  cbKnock = BasicComponentFactory.createCheckBox(dtcModel.mdlKnock, "Knock sensor");
  cbKnock.setToolTipText("If checked, will enable diagnostic checks of knock sensor operation");

  // The buttons share the tab's actions, so the tab's setLiveView enables and disables them here
  // too.
  btnClearDTC = new JButton(parentDTCTab.clearDTCAction);
  btnUpdateDTC = new JButton(parentDTCTab.updateDTCAction);

  ListBasedTableModel model = new ListBasedTableModel();
  // Keeps three rows visible even when no DTCs are reported, so the table does not collapse.
  model.setMinimumRowCount(3); // show at least three rows
  model.addColumn("DTC", dtcModel.listMdlDTCs);
  model.addColumn("Description", dtcModel.listMdlDTCDescs);
  tblDTC = new HandyJTable();
  tblDTC.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
  // The scroll pane is sized to the table's preferred size, so the visible rows follow the minimum
  // row count.
  tblDTC.setUsePreferredSizeAsScrollSize(true);
  tblDTC.setModel(model);
  // Sizes the code column from a sample string, so codes of that width fit without resizing.
  tblDTC.setColumnWidthFromProto(0, "0x00000");
  // Sizes the description column from every known description, so the longest fits.
  tblDTC.setColumnWidthFromProto(1, ECMLinkDTC.getAllDTCDescs());
  tblDTC.setColumnAlignments(new int[] { SwingConstants.RIGHT, SwingConstants.LEFT });
  // Fills the DTC and description lists only after the table is bound to them, so the first load
  // appears in the table.
  dtcModel.updateLists();
 }
 
 /**
  * {@inheritDoc}
  */
 protected JComponent buildPanel()
 {
  // Components must exist before the sub-panels below place them.
  initComponents();

  // build the overall panel layout
  List columns = new ArrayList();
  columns.add(DialogUtil.INDENT_COLSPEC);
  columns.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
  columns.add(DialogUtil.GLUE_COLSPEC);

  RowSpec rsDFLT = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
  RowSpec rsSS = DialogUtil.SEPARATOR_GAP_ROWSPEC;
  RowSpec rsIS = DialogUtil.INTER_SECT_GAP_ROWSPEC;

  // Four rows, each content row followed by a gap; the row counter steps by 2 to land only on
  // content rows (1, 3, 5, 7).
  List rows = new ArrayList();
  ListUtil.add(rows, rsDFLT, rsSS);
  ListUtil.add(rows, rsDFLT, rsIS);
  ListUtil.add(rows, rsDFLT, rsSS);
  ListUtil.add(rows, rsDFLT, rsIS);

  FormLayout layout = DialogUtil.createFormLayout(columns, rows);
  PanelBuilder builder = new PanelBuilder(layout);
  CellConstraints cc = new CellConstraints();

  int row = 1;  // row to put things

  // The separator spans all three columns, while the content sits in column 2, indented by column
  // 1.
  builder.addSeparator("Reported DTCs", cc.xyw(1, row, 3));
  row += 2; // move to next row
  builder.add(buildDTCTblPanel(), cc.xy(2, row));

  row += 2; // move to next row
  builder.addSeparator("Enabled DTC Checks", cc.xyw(1, row, 3));
  row += 2; // move to next row
  builder.add(buildDTCCheckPanel(), cc.xy(2, row));

  return builder.getPanel();
 } // buildPanel

 /**
  * Build the JPanel for the DTC display area.
  * @return   JComponent for the panel
  */
 private JComponent buildDTCTblPanel()
 {
  JPanel panel = new JPanel(new BorderLayout(3, 0));
  JScrollPane sp = new JScrollPane(tblDTC);
  panel.add(sp, BorderLayout.CENTER);
  
  ButtonStackBuilder builder = new ButtonStackBuilder();
  builder.addGlue();
  builder.addGridded(btnUpdateDTC);
  builder.addGridded(btnClearDTC);
  // Buttons sit to the right of the table, pushed to the bottom by the glue above them.
  panel.add(builder.getPanel(), "East");
  
  return panel;
 } // buildDTCTblPanel
 
 /**
  * Build the DTC Checkboxes component.
  * @return   JComponent for the panel
  */
 private JComponent buildDTCCheckPanel()
 {
  List columns;
  List rows;
  ColumnSpec csDFLT = DialogUtil.LEFT_PREF_NOGROW_COLSPEC;

  // specs for the rows
  RowSpec rsDFLT = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
  RowSpec rsRG = DialogUtil.RELATED_GAP_ROWSPEC;

  columns = new ArrayList();
  columns.add(csDFLT);
  columns.add(new ColumnSpec(Sizes.dluX(10)));
  columns.add(csDFLT);

  // Three content rows for five checkboxes laid out two per row; the last row holds only the knock
  // box.
  rows = new ArrayList();
  ListUtil.add(rows, rsDFLT, rsRG);
  ListUtil.add(rows, rsDFLT, rsRG);
  ListUtil.add(rows, rsDFLT);

  // create the overall form
  FormLayout layout = DialogUtil.createFormLayout(columns, rows);
  // Grouping columns 1 and 3 gives both checkbox columns the same width, so the two columns line
  // up.
  layout.setColumnGroups(new int[][] { {1, 3} });
  PanelBuilder builder = new PanelBuilder(layout);
  CellConstraints cc = new CellConstraints();

  int row = 1; // the row we start with

  // add EGR and O2 checkboxes
  builder.add(cbEGR, cc.xy(1, row));
  builder.add(cbO2, cc.xy(3, row));
  row += 2; // move to next row
 

  // add TPS and speed checkboxes
  builder.add(cbTPS, cc.xy(1, row));
  builder.add(cbSpeed, cc.xy(3, row));
  row += 2; // move to next row

  // add knock checkbox
  builder.add(cbKnock, cc.xy(1, row));

  // The counter is not used after this point.
  row += 2; // advance to next row

  return builder.getPanel();
 } // buildDTCCheckPanel


 
}  // class DTCE3RecordView

/*
 * Builds the idle air clamp settings panel: a table of clamp values by RPM with A/C off and A/C on
 * columns, a table of percentage adjustments by coolant temperature, and an enable checkbox. The
 * tables and checkbox are created only when buildPanel runs, and they read and write the lists and
 * value models held by the IdleAirClampRecordModel passed to the constructor. Both tables share
 * one setup for selection, editing and rendering, then get their own column widths, alignment and
 * tooltips. The layout puts the two tables side by side under titled separators, with the checkbox
 * below the clamp table.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.model.ListModelPlug;
import com.daldeno.ecmlink.util.model.Number2StringFilter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.daldeno.ecmlink.util.ui.ListBasedTableModel;
import com.daldeno.ecmlink.util.ui.TextSelectionTableCellEditor;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.ArrayListModel;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

public class IdleAirClampRecordView extends AbstractRecordView {
  private final IdleAirClampRecordModel model;

  private HandyJTable tblMain;
  private HandyJTable tblCoolAdj;
  private JCheckBox cbAdjEnable;

  /**
   * Row labels for the main table, one per 500 RPM step from 0 to 4500, so ten rows.
   */
  private final static List rpmIndicesList = Arrays.asList(new String[] {
    "0",
    "500",
    "1000",
    "1500",
    "2000",
    "2500",
    "3000",
    "3500",
    "4000",
    "4500"
  });


  /**
   * Created by createCoolAdjTable; it holds the converted and formatted temperature labels shown
   * in the first column of the coolant table.
   */
  ListModelPlug coolTempIndicesPlug;

  // coolant temperature indices in degrees C
  private final static List tempCIndicesList = Arrays.asList(new Float[] {
    new Float(-19),
    new Float(-7),
    new Float(8),
    new Float(21),
    new Float(35),
    new Float(52),
    new Float(80),
    new Float(88)
  });

  public IdleAirClampRecordView(IdleAirClampRecordModel model) {
    this.model = model;
  }

  /**
   * Must run before buildPanel adds the components; buildPanel calls it first. The clamp-enable
   * model and both tables are handed to installComponentEnabler, so the tables follow the state of
   * the checkbox's model.
   */
  private void initComponents() {
    tblMain = createMainTable(model.mdlClampAcTbl.getLocalArrayListValue(), model.mdlClampNoAcTbl.getLocalArrayListValue());
    tblCoolAdj = createCoolAdjTable(model.mdlCoolAdjTbl);
    cbAdjEnable = BasicComponentFactory.createCheckBox(model.mdlEnableClamp, "Enable idle air clamp");
    cbAdjEnable.setToolTipText("Enables a clamp on airflow (AvgAirVolPerRev) while the idle switch is active");
    DialogUtil.installComponentEnabler(model.mdlEnableClamp, new Component[] {tblMain, tblCoolAdj});
  }

  private HandyJTable createMainTable(final ListModel acListModel, final ListModel offListModel) {
    ListBasedTableModel mdlTable = new ListBasedTableModel() {
      // The RPM column is read-only, and rows past the end of the A/C on list can't be edited in
      // either data column. Row count alone is not enough because the RPM list always has ten
      // entries.
      public boolean isCellEditable(int row, int column) {
        return column != 0 && row < acListModel.getSize();
      }
    };
    ArrayListModel rpmListDataModel = new ArrayListModel(rpmIndicesList);
    mdlTable.addColumn("RPM", rpmListDataModel);
    mdlTable.addColumn("A/C off", offListModel);
    mdlTable.addColumn("A/C on", acListModel);
    final HandyJTable result = new HandyJTable(mdlTable);
    configStandardTable(result);

    // The RPM column is sized from its own labels; the two data columns use a six-character
    // prototype.
    result.setColumnWidthFromProto(0, rpmListDataModel);
    result.setColumnWidthFromProto(1, "XXXXXX");
    result.setColumnWidthFromProto(2, "XXXXXX");

    result.setColumnAlignments(new int[] {SwingConstants.RIGHT, SwingConstants.RIGHT, SwingConstants.RIGHT});
    result.padColumnWidths(8);
    result.setToolTipText("Clamps AvgAirVolPerRev to given values while idle switch is active");
    return result;
  }

  /**
   * Shared by both tables, so a change here affects the clamp and coolant tables alike. Exactly
   * one cell can be selected at a time.
   */
  private void configStandardTable(final HandyJTable result) {
    result.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    result.setUsePreferredSizeAsScrollSize(true);

    result.setEnabled(true);
    result.setCellSelectionEnabled(true);
    result.setColumnSelectionAllowed(true);
    result.setRowSelectionAllowed(true);
    result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Wraps the table's existing default editor rather than replacing it, so editing still goes
    // through the original editor.
    TableCellEditor defaultCellEditor = result.getDefaultEditor(Object.class);
    result.setDefaultEditor(Object.class, new TextSelectionTableCellEditor(defaultCellEditor));
    result.setAssignRendererEnable(true);
  }

  private HandyJTable createCoolAdjTable(final ListModelPlug coolAdjListPlug) {
    ListBasedTableModel mdlTable = new ListBasedTableModel() {
      public boolean isCellEditable(int row, int column) {
        // As in the main table, the label column is read-only and only rows backed by an
        // adjustment entry can be edited.
        return column != 0 && row < coolAdjListPlug.getLocalArrayListValue().getSize();
      }
    };
    // The temperatures are stored in degrees C and go through the temperature unit filter before
    // being formatted with zero decimal places. For example, 21 C appears as 21 when Celsius is
    // the display unit.
    ValueHolder mdlCoolIndices = new ValueHolder(new ArrayListModel(tempCIndicesList));
    coolTempIndicesPlug = new ListModelPlug(mdlCoolIndices, null);
    UnitsHelper.installFilter(coolTempIndicesPlug, "typeTemperatureFromC");
    coolTempIndicesPlug.addObjectFilter(new Number2StringFilter(0));

    mdlTable.addColumn("Temp", coolTempIndicesPlug.getLocalArrayListValue());
    mdlTable.addColumn("Adj (%)", coolAdjListPlug.getLocalArrayListValue());
    final HandyJTable result = new HandyJTable(mdlTable);
    configStandardTable(result);


    result.setColumnWidthFromProto(0, "XXXXXX");
    result.setColumnWidthFromProto(1, "XXXXXX");

    result.setColumnAlignments(new int[] {SwingConstants.RIGHT, SwingConstants.RIGHT});
    result.padColumnWidths(8);
    result.setToolTipText("Provides adjustments to clamp value based on coolant temp");

    return result;
  }

  /**
   * Each content row is appended together with a gap row after it, and nextLine(2) steps past
   * both, so rows and gaps stay paired.
   */
  protected JComponent buildPanel() {
    initComponents();

    List colSpecs = new ArrayList();
    colSpecs.add(DialogUtil.INDENT_COLSPEC);
    colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
    colSpecs.add(DialogUtil.RELATED_COLUMN_GAP_COLSPEC);
    colSpecs.add(DialogUtil.INDENT_COLSPEC);
    colSpecs.add(DialogUtil.LEFT_PREF_GROW_COLSPEC);
    List rowSpecs = new ArrayList();

    final FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
    PanelBuilder builder = new PanelBuilder(layout);
    builder.getPanel().setOpaque(false);
    // The clamp separator starts in column 1 and spans three columns; the coolant separator starts
    // in column 5 and spans two. The tables go one column to the right of each separator, in the
    // indented columns 2 and 6.
    builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
    builder.setColumn(1);
    builder.addSeparator("Idle Air Clamp", 3);
    builder.setColumn(5);
    builder.addSeparator("Coolant-based Adjustment", 2);
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(DialogUtil.TOP_PREF_NOGROW_ROWSPEC); builder.appendRow(interCompGap);

    builder.add(new JScrollPane(tblMain));
    builder.setColumn(6);
    builder.add(new JScrollPane(tblCoolAdj));
    builder.nextLine(2); builder.setColumn(2);
    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(cbAdjEnable);
    builder.nextLine(2); builder.setColumn(2);

    return builder.getPanel();
  }

}

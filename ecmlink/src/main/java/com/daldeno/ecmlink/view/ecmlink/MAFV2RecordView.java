/*
 * Builds the MAF compensation screen: a chart-and-table editor driven by a MAFV2DataAdapter over
 * the record model, followed by an options panel with the template combo and a use-template
 * button. buildPanel creates the adapter and builder through initComponents, and resetViewport,
 * getDataAdapter and getDefaultFocusComponent depend on them. When record 15 is present, the MAF
 * selector drives the adapter's mafType and a base MAF combo is shown; otherwise mafType is set to
 * 1.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.gui.FloatRect;
import com.daldeno.ecmlink.gui.chart.Chart;
import com.daldeno.ecmlink.gui.chart.ChtTblBuilder;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.model.Number2IntegerFilter;
import com.daldeno.ecmlink.util.model.PropertyConnector2;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.HandyJTable;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;
import com.jgoodies.uif.component.UIFButton;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class MAFV2RecordView extends AbstractView
{
  //PRIVATES
  private JComboBox comboBaseMaf;
  private JComboBox comboTemplate;
  private JButton btnUseTemplate;
  private MAFV2DataAdapter dataAdapter;
  private ChtTblBuilder chtTblBuilder;
  private final MAFV2RecordModel model;

  //STATICS
  private static final List baseMafChoices = Arrays.asList(new String[] {
      "1G DSM", "2G DSM", "VR4"});

  //CONSTRUCTORS
  public MAFV2RecordView(MAFV2RecordModel recordModel) {
    this.model = recordModel;
  }

  //PUBLICS

  public void resetViewport() {
    chtTblBuilder.getChart().resetViewport();
  }

  public MAFV2DataAdapter getDataAdapter() {
    return this.dataAdapter;
  }

  public Component getDefaultFocusComponent() {
    return chtTblBuilder.getChart();
  }

  private void initComponents() {
    // The adapter must exist before the builder, and both must exist before initTable and
    // initChart, which wire listeners and bindings to them.
    dataAdapter = new MAFV2DataAdapter(model);

    chtTblBuilder = new ChtTblBuilder(dataAdapter);

    initTable();
    initChart();

    //template combo
    SelectionInList names = new SelectionInList(new PropertyAdapter(dataAdapter,
        "templateSelectionNames", true));
    // The combo reads its names and selection index straight from adapter properties, so a mafType
    // change refreshes the list, and picking an entry runs the adapter's template handling.
    names.setSelectionIndexHolder(new PropertyAdapter(dataAdapter,
        "templateSelectionIndex", true));
    comboTemplate = new JComboBox(new ComboBoxAdapter(names));

    //use template button
    this.btnUseTemplate = new UIFButton(dataAdapter.getUseTemplateAction());
  }

  private void initChart() {
    Chart chart = chtTblBuilder.getChart();

    // The maximum viewports run on x from 50 to 2400, the first and last input frequencies;
    // percent mode allows -50 to 70 on y, and frequency mode allows 0 to 3500.
    FloatRect percentMax = new FloatRect();
    FloatRect frequencyMax = new FloatRect();

    //max viewport
    percentMax.setCorners(50f, -50f, 2400f, 70f);
    frequencyMax.setCorners(50f, 0f, 2400f, 3500f);
    dataAdapter.setMaxViewportForDisplayType(MAFV2DataAdapter.DISPLAY_TYPE_PERCENT,
        percentMax);
    dataAdapter.setMaxViewportForDisplayType(MAFV2DataAdapter.DISPLAY_TYPE_FREQUENCY,
        frequencyMax);

    //grid
    FloatRect percentGrid = new FloatRect(0f, 0f, 100f, 10f);
    FloatRect frequencyGrid = new FloatRect(0f, 0f, 100f, 500f);
    dataAdapter.setGridForDisplayType(MAFV2DataAdapter.DISPLAY_TYPE_PERCENT,
                                      percentGrid);
    dataAdapter.setGridForDisplayType(MAFV2DataAdapter.DISPLAY_TYPE_FREQUENCY,
                                      frequencyGrid);

    //origin
    chart.setXAxisLoc(0f);
    chart.setYAxisLoc(0f);

    //finish-up
    chtTblBuilder.setStandardPlotDescs();
    chtTblBuilder.resetViewport();

    chtTblBuilder.addDefaultValueChangeActions(chart, false);

    chart.addMouseListener(dataAdapter.getPopupListener(
        chtTblBuilder.getDataTable()));
  }

  private void initTable() {
    HandyJTable dataTable = chtTblBuilder.getDataTable();

    chtTblBuilder.addDefaultValueChangeActions(dataTable, true);

    dataTable.addMouseListener(dataAdapter.getPopupListener(chtTblBuilder.
        getDataTable()));

    if (model.isV2()) { //so follow the maf selector
      // The connector copies the selector's value into mafType as an Integer, and updateProperty2
      // pushes the current value right away, so the adapter starts on the record's type rather
      // than its default.
      PropertyConnector2 connector = new PropertyConnector2(this.model.
          mdlMafSelector, "value",
          dataAdapter, MAFV2DataAdapter.PROPERTYNAME_MAF_TYPE);
      connector.setValueFilter(new Number2IntegerFilter());
      connector.updateProperty2();

      //base maf type combo
      SelectionInList baseMaf = new SelectionInList(baseMafChoices);
      // The combo's selection index is mafType itself, so the order of baseMafChoices must match
      // the adapter's template sets 0, 1, 2.
      baseMaf.setSelectionIndexHolder(new PropertyAdapter(dataAdapter,
          MAFV2DataAdapter.PROPERTYNAME_MAF_TYPE, true));
      comboBaseMaf = new JComboBox(new ComboBoxAdapter(baseMaf));
    }
    else { //don't track; use this default value
      // This equals the adapter's initial mafType, so on a new adapter setMafType sees no change
      // and fires nothing.
      dataAdapter.setMafType(new Integer(1));
    }
  }

  //****ALL METHODS BEYOND THIS POINT ARE PROTECTED****

  protected JComponent buildPanel() {
    // Components must exist before layout, because the cells below place chtTblBuilder's panel and
    // the combos.
    initComponents();

    ArrayList colSpecs = new ArrayList();
    colSpecs.add(DialogUtil.INDENT_COLSPEC);
    colSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);

    RowSpec rowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
    RowSpec rowSpecGrow = DialogUtil.FILL_DEFAULT_GROW_ROWSPEC;
    RowSpec rowSpecSep = DialogUtil.SEPARATOR_GAP_ROWSPEC;
    RowSpec rowSpecIS = DialogUtil.INTER_SECT_GAP_ROWSPEC;

    ArrayList rowSpecs = new ArrayList();
    // Rows 1 to 7 are separator, gap, growing chart row, section gap, options separator, gap and
    // options panel; only row 3 grows.
    ListUtil.add(rowSpecs, rowSpec, rowSpecSep);
    ListUtil.add(rowSpecs, rowSpecGrow, rowSpecIS);
    ListUtil.add(rowSpecs, rowSpec, rowSpecSep);
    ListUtil.add(rowSpecs, rowSpec);

    FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

    PanelBuilder builder = new PanelBuilder(layout);
    builder.getPanel().setOpaque(false);
    CellConstraints cc = new CellConstraints();

    builder.addSeparator("Active MAF Compensation", cc.xyw(1, 1, 2));
    builder.add(chtTblBuilder.getPanel(), cc.xy(2, 3));

    builder.addSeparator("Options", cc.xyw(1, 5, 2));
    builder.add(buildOptionPanel(), cc.xy(2, 7));

    return builder.getPanel();
  }

  protected JComponent buildOptionPanel() {
    ArrayList colSpecs = new ArrayList();
    colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
    colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);

    RowSpec rowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;

    ArrayList rowSpecs = new ArrayList();
    // The base MAF row and its gap exist only for v2, matching comboBaseMaf, which initTable
    // creates only in that case.
    if (model.isV2()) {
      rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);
      rowSpecs.add(DialogUtil.RELATED_GAP_ROWSPEC);
    }
    rowSpecs.add(DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC);

    FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);

    // Columns 3 and 5, the combo and the button, share one width.
    layout.setColumnGroups(new int[][] {
                           {3, 5}});
    PanelBuilder builder = new PanelBuilder(layout);
    builder.getPanel().setOpaque(false);
    CellConstraints cc = new CellConstraints();

    // count is the current row: in v2 it moves past the base MAF row and its gap to 3; otherwise
    // the template row is row 1.
    int count = 1;
    if (model.isV2()) {
      builder.addLabel("Base MAF type:", cc.xy(1, count));
      builder.add(comboBaseMaf, cc.xy(3, count));
      count += 2;
    }
    builder.addLabel("Display template:", cc.xy(1, count));

    //combo
    builder.add(comboTemplate, cc.xy(3, count));
    //button
    builder.add(btnUseTemplate, cc.xy(5, count));

    return builder.getPanel();
  }

}

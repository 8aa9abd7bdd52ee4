/*
 * Builds the dash settings panel from a DashRecordModel: initComponents creates spinners and an
 * optional combo box from the model's value models, and buildPanel lays them out in a seven-column
 * form under a "Dash Controls" separator. buildPanel calls initComponents first, because the
 * layout reads the component fields it sets. The boost gauge row appears only when the model built
 * a gauge model for the record's device.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;

/**  
 * Builds a properties-type UI for our presentation model.
 */
public class DashRecordView extends AbstractView
{
 /**
  * Stays null when the model has no gauge model, and buildPanel checks for that before adding the
  * gauge row.
  */
 private JComboBox comboGauge;
 private JSpinner spnrKnock, spnrTemp, spnrTempOffset;

 private final DashRecordModel model;

 public DashRecordView(DashRecordModel model)
 {
  this.model = model;
 }

 private void initComponents()
 {
  // create components
  if (model.mdlGauge != null)
   comboGauge = DialogUtil.createComboBox(model.gaugeChoices, model.mdlGauge, false, "Selects the value to display on the factory boost gauge");
  spnrKnock = DialogUtil.createSpinnerTextField(model.mdlKnock, "Sets the knock retard value above which the check engine light will illuminate");
  spnrTemp = DialogUtil.createSpinnerTextField(model.mdlTemp, "Sets the coolant temperature above which the check engine light will illuminate");
  spnrTempOffset = DialogUtil.createSpinnerTextField(model.mdlTempOff, "Adds the specified value to the coolant temperature seen by the ECU");
 }


 /**
  * The rows are a separator row, a separator gap, then four component rows with related gaps
  * between them: three for the fixed triplets and one for the gauge.
  */
 protected JComponent buildPanel()
 {
  initComponents();

  List columns = new ArrayList();
  columns.add(DialogUtil.INDENT_COLSPEC);
  columns.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
  columns.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
  columns.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
  columns.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
  columns.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
  columns.add(DialogUtil.GLUE_COLSPEC);

  RowSpec rsDFLT = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
  RowSpec rsSS = DialogUtil.SEPARATOR_GAP_ROWSPEC;
  RowSpec rsRS = DialogUtil.RELATED_GAP_ROWSPEC;
  RowSpec rsIS = DialogUtil.INTER_SECT_GAP_ROWSPEC;

  List rows = new ArrayList();
  ListUtil.add(rows, rsDFLT, rsSS);
  ListUtil.add(rows, rsDFLT, rsRS);
  ListUtil.add(rows, rsDFLT, rsRS);
  ListUtil.add(rows, rsDFLT, rsRS);
  ListUtil.add(rows, rsDFLT);

  FormLayout layout = DialogUtil.createFormLayout(columns, rows);
  PanelBuilder builder = new PanelBuilder(layout);
  // Making the panel non-opaque lets the containing tab's background show through.
  builder.getPanel().setOpaque(false);
  CellConstraints cc = new CellConstraints();

  int row = 1;  // row to put things

  // Spans all seven columns, so the separator starts in the indent column ahead of the labels.
  builder.addSeparator("Dash Controls", cc.xyw(1, row, 7));
  row += 2; // move to next row

  // Knock uses a fixed degree label, while both temperature labels come from UnitsHelper with the
  // same keys the model used for the filters on mdlTemp and mdlTempOff. addTriplet returns the row
  // to use next, which the gauge row then takes.
  row = DialogUtil.addTriplet(builder, "Knock CEL:", spnrKnock, "\u00B0 retard", cc.xy(2, row));
  row = DialogUtil.addTriplet(builder, "Coolant CEL:", spnrTemp, UnitsHelper.createJLabel("typeTemperatureFromF"), cc.xy(2, row));
  row = DialogUtil.addTriplet(builder, "Coolant offset:", spnrTempOffset, UnitsHelper.createJLabel("typeOffsetTemperatureFromF"), cc.xy(2, row));
  if (comboGauge != null) {
   builder.addLabel("Boost gauge:", cc.xy(2, row));
   // The combo spans columns 4 to 7, left aligned, so it can be wider than the spinner column
   // without stretching the spinners.
   builder.add(comboGauge, cc.xyw(4, row, 4, CellConstraints.LEFT, CellConstraints.DEFAULT));
  }

  return builder.getPanel();
 }

}

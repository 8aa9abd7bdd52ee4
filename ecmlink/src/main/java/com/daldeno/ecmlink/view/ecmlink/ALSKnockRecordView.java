/*
 * Lays out the antilag and knock-sensor form bound to an ALSKnockRecordModel. buildPanel first
 * runs initComponents, which creates checkboxes and spinner fields bound to the model's value
 * models and registers the antilag controls with an enabler driven by the enable flag. It then
 * builds a seven-column FormLayout whose rows alternate content and gap. Components are placed
 * with a row counter that must stay in step with that row list.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractView;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;

/**
 * The view for an ALSKnockRecord
 */
public class ALSKnockRecordView extends AbstractView {

  private JCheckBox cbALSEnable;
  private JCheckBox cbALSClutchEnable;
  private JLabel lblALSTPS;
  private JLabel lblALSTPSUnits;
  private JLabel lblALSRPM;
  private JLabel lblALSRPMUnits;
  private JLabel lblALSDisableSpd;
  private JLabel lblALSDisableSpdUnits;
  private JLabel lblALSEnableSpd;
  private JLabel lblALSEnableSpdUnits;
  private JLabel lblALSTiming;
  private JLabel lblALSTimingUnits;
  private JLabel lblALSFuel;
  private JLabel lblALSFuelUnits;
  private JLabel lblALSClutch;

  private JSpinner spnrALSTPS;
  private JSpinner spnrALSRPM;
  private JSpinner spnrDisableSpd;
  private JSpinner spnrEnableSpd;
  private JSpinner spnrALSIgnDelay;
  private JSpinner spnrALSFuel;

  private JSpinner spnrKnockRPM;
  private JSpinner spnrKnockTPS;

  private final ALSKnockRecordModel model;

  /**
   * Only the model is stored here; the components are created when buildPanel runs, so the model's
   * fields must be assigned by then.
   */
  public ALSKnockRecordView(ALSKnockRecordModel model) {
    this.model = model;
  }

  /**
   * Every control is bound directly to one of the model's value models, so edits go straight to
   * those models with no copy in the view.
   */
  private void initComponents() {
    cbALSEnable = BasicComponentFactory.createCheckBox(model.mdlEnable, "Enable antilag operation");
    cbALSEnable.setToolTipText("Enables drag-style antilag operation");
    lblALSTPS = new JLabel("Enable antilag with TPS >=");
    spnrALSTPS = DialogUtil.createSpinnerTextField(model.mdlALSTPS, "Disables antilag below this throttle angle");
    lblALSTPSUnits = new JLabel("%");
    lblALSRPM = new JLabel("Use launch control with RPM >=");
    spnrALSRPM = DialogUtil.createSpinnerTextField(model.mdlALSRPM, "Activates ALS function when engine RPM exceeds this value");
    lblALSRPMUnits = new JLabel("rpm");
    lblALSDisableSpd = new JLabel("And speed <");
    spnrDisableSpd = DialogUtil.createSpinnerTextField(model.mdlALSDisableSpeed, "Defines the speed at and above which the launch logic will no longer be used");
    lblALSDisableSpdUnits = UnitsHelper.createJLabel("typeSpeedFromMPH");
    lblALSEnableSpd = new JLabel("Use clutch cut with speed >=");
    spnrEnableSpd = DialogUtil.createSpinnerTextField(model.mdlALSEnableSpeed, "Defines the speed at and above which shift logic (clutch switch) will be used");
    lblALSEnableSpdUnits = UnitsHelper.createJLabel("typeSpeedFromMPH");
    lblALSTiming = new JLabel("Hold timing at:");
    spnrALSIgnDelay = DialogUtil.createSpinnerTextField(model.mdlTiming, "Holds ignition advance at this value while ALS is active");
    lblALSTimingUnits = new JLabel("° ATDC");
    lblALSFuel = new JLabel("Enrich fuel by:");
    spnrALSFuel = DialogUtil.createSpinnerTextField(model.mdlFuel, "Adjusts fuel delivery by specified percentage.");
    lblALSFuelUnits = new JLabel("%");
    lblALSClutch = new JLabel("During shifts:");
    cbALSClutchEnable = BasicComponentFactory.createCheckBox(model.mdlClutchEnable, "Activate ALS with clutch switch while moving");
    cbALSClutchEnable.setToolTipText("Enables ALS when the clutch switch is active while moving with high throttle");

    // The array holds every antilag component except cbALSEnable itself and is handed to
    // installComponentEnabler together with mdlEnable. The knock spinners are created after this
    // call and are not in the array.
    DialogUtil.installComponentEnabler(model.mdlEnable, new Component[]{
        cbALSClutchEnable,
        lblALSTPS, lblALSTPSUnits,
        lblALSRPM, lblALSRPMUnits,
        lblALSDisableSpd, lblALSDisableSpdUnits,
        lblALSEnableSpd, lblALSEnableSpdUnits,
        lblALSTiming, lblALSTimingUnits,
        lblALSFuel, lblALSFuelUnits,
        lblALSClutch,
        spnrALSTPS,
        spnrALSRPM,
        spnrDisableSpd,
        spnrEnableSpd,
        spnrALSIgnDelay,
        spnrALSFuel
    });

    spnrKnockRPM = DialogUtil.createSpinnerTextField(model.mdlKnockRPM, "Disables the knock sensor below this RPM");
    spnrKnockTPS = DialogUtil.createSpinnerTextField(model.mdlKnockTPS, "Disables the knock sensor below this throttle angle");
  }

  /**
   * Creates and configures the panel.
   */
  protected JComponent buildPanel() {
    // Components must exist before they are placed, so initComponents has to run first.
    initComponents();


    // Build the layout
    // Column definitions

    ArrayList cols = new ArrayList();
    // The columns are: 1 indent, 2 right-aligned label, 3 gap, 4 field, 5 gap, 6 units, 7 glue
    // that takes any extra width. Separators span all seven with xyw(1, row, 7).
    cols.add(DialogUtil.INDENT_COLSPEC);
    cols.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
    cols.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    cols.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
    cols.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    cols.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
    cols.add(DialogUtil.GLUE_COLSPEC);

    // Row definitions
    RowSpec lastRow = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
    RowSpec nextRow = DialogUtil.SEPARATOR_GAP_ROWSPEC;
    RowSpec interRow = DialogUtil.RELATED_GAP_ROWSPEC;
    RowSpec interSect = DialogUtil.INTER_SECT_GAP_ROWSPEC;

    ArrayList rows = new ArrayList();

    // Each ListUtil.add appends a content row and the gap after it. Content therefore sits on odd
    // rows: separator 1, checkbox 3, TPS 5, and so on up to knock TPS at 23. The last add has no
    // gap, which ends the form at 23 rows.
    ListUtil.add(rows, lastRow, nextRow);       // Antilag separator

    ListUtil.add(rows, lastRow, interRow);      // ALS checkbox
    ListUtil.add(rows, lastRow, interRow);      // TPS
    ListUtil.add(rows, lastRow, interRow);      // RPM threshold
    ListUtil.add(rows, lastRow, interRow);      // spd disable
    ListUtil.add(rows, lastRow, interRow);      // spd enable
    ListUtil.add(rows, lastRow, interRow);      // Timing
    ListUtil.add(rows, lastRow, interRow);      // Fuel
    // The clutch row is followed by a section gap, not the related gap, to set it apart before the
    // knock separator.
    ListUtil.add(rows, lastRow, interSect);     // Clutch enable

    ListUtil.add(rows, lastRow, nextRow);       // Knock separator
    ListUtil.add(rows, lastRow, interRow);      // Knock RPM
    ListUtil.add(rows, lastRow);                // Knock TPS

    FormLayout layout = DialogUtil.createFormLayout(cols, rows);
    PanelBuilder builder = new PanelBuilder(layout);
    // Clearing opacity lets the background of the containing component show through the panel.
    builder.getPanel().setOpaque(false);
    CellConstraints cc = new CellConstraints();

    int row = 1;
    // The separator fills row 1. Adding 2 skips the gap row to row 3, where the enable checkbox
    // spans columns 2 through 7.
    builder.addSeparator("Antilag Controls", cc.xyw(1, row, 7));
    row += 2;
    builder.add(cbALSEnable, cc.xyw(2, row, 6));
    row += 2;
    // Each addTriplet call starts at column 2 of the current row and returns the row to use next.
    // The six antilag triplets must appear in the same order as the rows list, TPS through fuel.
    row = DialogUtil.addTriplet(builder, lblALSTPS, spnrALSTPS, lblALSTPSUnits, cc.xy(2, row));
    row = DialogUtil.addTriplet(builder, lblALSRPM, spnrALSRPM, lblALSRPMUnits, cc.xy(2, row));
    row = DialogUtil.addTriplet(builder, lblALSDisableSpd, spnrDisableSpd, lblALSDisableSpdUnits, cc.xy(2, row));
    row = DialogUtil.addTriplet(builder, lblALSEnableSpd, spnrEnableSpd, lblALSEnableSpdUnits, cc.xy(2, row));
    row = DialogUtil.addTriplet(builder, lblALSTiming, spnrALSIgnDelay, lblALSTimingUnits, cc.xy(2, row));
    row = DialogUtil.addTriplet(builder, lblALSFuel, spnrALSFuel, lblALSFuelUnits, cc.xy(2, row));
    // The clutch line is not a triplet: its label sits in column 2 and the checkbox spans columns
    // 4 through 7, with no units label.
    builder.add(lblALSClutch, cc.xy(2, row));
    builder.add(cbALSClutchEnable, cc.xyw(4, row, 4));

    // Adding 2 skips the section-gap row after the clutch line and reaches the knock separator
    // row.
    row += 2;
    builder.addSeparator("Knock Sensor Control", cc.xyw(1, row, 7));
    row += 2;
    // The knock lines pass plain strings for label and units, so those labels are never fields and
    // never reach the enabler. The row returned by the last call is not used because nothing
    // follows it.
    row = DialogUtil.addTriplet(builder, "Activate with RPM >=", spnrKnockRPM, "rpm", cc.xy(2, row));
    DialogUtil.addTriplet(builder, "And TPS >=", spnrKnockTPS, "%", cc.xy(2, row));

    return builder.getPanel();
  }

}

/*
 * Builds the Swing form that edits the fuel pressure solenoid settings. It binds check boxes and
 * spinners to the value models held by FPSV3V4RecordModel. The constructor only stores the model.
 * buildPanel first calls initComponents to create and bind the components, then places them row by
 * row in a 13-column FormLayout. Coolant and boost rows are created only when the model's
 * mdlCoolLo is non-null. Later, the null test on lblPreCool decides whether those rows are passed
 * to the enabler, laid out, and which row closes the activation group with a section gap.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;

@SuppressWarnings("FieldCanBeLocal")
public class FPSV3V4RecordView extends AbstractRecordView {

  /**
   * Places one condition row so that it reads "lead-in, low bound <= quantity <= high bound". The
   * caller must first append the row and set the builder to column 2. Each nextColumn(2) then
   * skips one gap column, so the six components land in columns 2, 4, 6, 8, 10 and 12. That
   * matches the right, fill, left, centered, left and fill alignments set up in buildPanel. Note
   * that the argument order differs from the placement order: the low spinner comes second in
   * both, but the first comparison label is the third argument.
   */
  private static void addActivateRow(PanelBuilder builder, JComponent preLabel, JComponent loSpinner,
      JComponent cmp1Label, JComponent valueLabel, JComponent cmp2Label, JComponent hiSpinner) {
    builder.add(preLabel);
    builder.nextColumn(2);
    builder.add(loSpinner);
    builder.nextColumn(2);
    builder.add(cmp1Label);
    builder.nextColumn(2);
    builder.add(valueLabel);
    builder.nextColumn(2);
    builder.add(cmp2Label);
    builder.nextColumn(2);
    builder.add(hiSpinner);
  }

  /**
   * Boolean options, each bound directly to a model value through BasicComponentFactory.
   */
  private JCheckBox cbEnable;
  private JCheckBox cbNormal;
  private JCheckBox cbClutchCutDisable;
  private JCheckBox cbRevDisable;

  /**
   * Each condition group below repeats one pattern: a lead-in label, two "<=" labels around the
   * quantity name, and spinners for the low and high bounds.
   */
  private JLabel lblPreRPM;
  private JLabel lblCmp1RPM;
  private JLabel lblRPM;
  private JLabel lblCmp2RPM;
  private JSpinner spnrRPMLo;
  private JSpinner spnrRPMHi;

  private JLabel lblPreLF;
  private JLabel lblCmp1LF;
  private JLabel lblLF;
  private JLabel lblCmp2LF;
  private JSpinner spnrLFLo;
  private JSpinner spnrLFHi;

  private JLabel lblPreTPS;
  private JLabel lblCmp1TPS;
  private JLabel lblTPS;
  private JLabel lblCmp2TPS;
  private JSpinner spnrTPSLo;
  private JSpinner spnrTPSHi;

  private JLabel lblPreSpd;
  private JLabel lblCmp1Spd;
  private JLabel lblSpd;
  private JLabel lblCmp2Spd;
  private JSpinner spnrSpdLo;
  private JSpinner spnrSpdHi;

  private JLabel lblPreKnck;
  private JLabel lblCmp1Knck;
  private JLabel lblKnck;
  private JLabel lblCmp2Knck;
  private JSpinner spnrKnckLo;
  private JSpinner spnrKnckHi;

  /**
   * The coolant and boost fields stay null unless model.mdlCoolLo is non-null. Later code tests
   * lblPreCool, not the model, to decide whether these rows exist.
   */
  private JLabel lblPreCool;
  private JLabel lblCmp1Cool;
  private JLabel lblCool;
  private JLabel lblCmp2Cool;
  private JSpinner spnrCoolLo;
  private JSpinner spnrCoolHi;

  private JLabel lblPreBoost;
  private JLabel lblCmp1Boost;
  private JLabel lblBoost;
  private JLabel lblCmp2Boost;
  private JSpinner spnrBoostLo;
  private JSpinner spnrBoostHi;

  private JLabel lblStateMillis;
  private JLabel lblStateMillisUnits;
  private JSpinner spnrStateMillis;

  /**
   * Supplies every value model the components bind to; it is fixed at construction.
   */
  private final FPSV3V4RecordModel model;

  public FPSV3V4RecordView(FPSV3V4RecordModel model) {
    this.model = model;
  }

  /**
   * Must run before any layout step, because buildPanel reads every component field this method
   * assigns.
   */
  private void initComponents() {
    cbEnable = BasicComponentFactory.createCheckBox(model.mdlEnable, "Enable user-defined settings");
    cbEnable.setToolTipText("Activates fuel pressure solenoid output based on user-defined conditions below");
    cbNormal = BasicComponentFactory.createCheckBox(model.mdlNormal, "Enable normal (factory) settings");
    cbNormal.setToolTipText("Activates fuel pressure solenoid output based on factory-defined conditions");
    cbClutchCutDisable = BasicComponentFactory.createCheckBox(model.mdlDisableOnClutch, "Deactivate with clutch switch");
    cbClutchCutDisable.setToolTipText("Deactivates fuel pressure solenoid output when clutch pedal is in");
    cbRevDisable = BasicComponentFactory.createCheckBox(model.mdlDisableOnRev, "Deactivate on rev limit");
    cbRevDisable.setToolTipText("Deactivates fuel pressure solenoid output when rev limit is reached");

    lblPreRPM = new JLabel("Activate when:");
    lblCmp1RPM = new JLabel("<=");
    lblRPM = new JLabel("RPM");
    lblCmp2RPM = new JLabel("<=");
    spnrRPMLo = DialogUtil.createSpinnerTextField(model.mdlRPMLo, "Deactivates output when engine RPM is below this value");
    spnrRPMHi = DialogUtil.createSpinnerTextField(model.mdlRPMHi, "Deactivates output when engine RPM is above this value");

    lblPreLF = new JLabel("And:");
    lblCmp1LF = new JLabel("<=");
    lblLF = new JLabel("LoadFactor");
    lblCmp2LF = new JLabel("<=");
    spnrLFLo = DialogUtil.createSpinnerTextField(model.mdlLoadFactorLo, "Deactivates output when LoadFactor is below this value");
    spnrLFHi = DialogUtil.createSpinnerTextField(model.mdlLoadFactorHi, "Deactivates output when LoadFactor is above this value");

    lblPreTPS = new JLabel("And:");
    lblCmp1TPS = new JLabel("<=");
    lblTPS = new JLabel("TPS (%)");
    lblCmp2TPS = new JLabel("<=");
    spnrTPSLo = DialogUtil.createSpinnerTextField(model.mdlTPSLo, "Deactivates output when throttle angle is below this value");
    spnrTPSHi = DialogUtil.createSpinnerTextField(model.mdlTPSHi, "Deactivates output when throttle angle is above this value");

    lblPreSpd = new JLabel("And:");
    lblCmp1Spd = new JLabel("<=");
    // Speed, coolant and boost take their label text from UnitsHelper using a type key plus a
    // prefix and suffix. TPS and knock use fixed unit text instead.
    lblSpd = UnitsHelper.createJLabel("typeSpeedFromMPH", "Speed (", ")");
    lblCmp2Spd = new JLabel("<=");
    spnrSpdLo = DialogUtil.createSpinnerTextField(model.mdlSpdLo, "Deactivates output when speed is below this value");
    spnrSpdHi = DialogUtil.createSpinnerTextField(model.mdlSpdHi, "Deactivates output when speed is above this value");

    lblPreKnck = new JLabel("And:");
    lblCmp1Knck = new JLabel("<=");
    lblKnck = new JLabel("Knock (°)");
    lblCmp2Knck = new JLabel("<=");
    spnrKnckLo = DialogUtil.createSpinnerTextField(model.mdlKnckLo, "Deactivates output when knock retard is below this value");
    spnrKnckHi = DialogUtil.createSpinnerTextField(model.mdlKnckHi, "Deactivates output when knock retard is above this value");

    // Only mdlCoolLo is tested, yet the block also reads mdlCoolHi, mdlBoostLo and mdlBoostHi, so
    // coolant and boost appear or vanish together.
    if (model.mdlCoolLo != null) {
      lblPreCool = new JLabel("And:");
      lblCmp1Cool = new JLabel("<=");
      lblCool = UnitsHelper.createJLabel("typeTemperatureFromF", "Coolant (", ")");
      lblCmp2Cool = new JLabel("<=");
      spnrCoolLo = DialogUtil.createSpinnerTextField(model.mdlCoolLo, "Deactivates output when coolant temp is below this value");
      spnrCoolHi = DialogUtil.createSpinnerTextField(model.mdlCoolHi, "Deactivates output when coolant temp is above this value");

      lblPreBoost = new JLabel("And:");
      lblCmp1Boost = new JLabel("<=");
      lblBoost = UnitsHelper.createJLabel("typeAirPressureFromPSIA", "ECUBoost (", ")");
      lblCmp2Boost = new JLabel("<=");
      spnrBoostLo = DialogUtil.createSpinnerTextField(model.mdlBoostLo, "Deactivates output when ECUBoost (loggable parameter) is below this value");
      spnrBoostHi = DialogUtil.createSpinnerTextField(model.mdlBoostHi, "Deactivates output when ECUBoost (loggable parameter) is above this value");
    }

    lblStateMillis = new JLabel("State change limit:");
    lblStateMillisUnits = new JLabel("ms");
    spnrStateMillis = DialogUtil.createSpinnerTextField(model.mdlStateChangeMillis, "Prevents a state change in less than this amount of time");

    // The conditions and options are all tied to mdlEnable through installComponentEnabler.
    // cbEnable itself is in neither list, and cbNormal is handled separately by the disabler call
    // below.
    DialogUtil.installComponentEnabler(model.mdlEnable, new Component[]{
        cbClutchCutDisable, cbRevDisable,
        lblPreRPM, lblCmp1RPM, lblRPM, lblCmp2RPM, spnrRPMLo, spnrRPMHi,
        lblPreLF, lblCmp1LF, lblLF, lblCmp2LF, spnrLFLo, spnrLFHi,
        lblPreTPS, lblCmp1TPS, lblTPS, lblCmp2TPS, spnrTPSLo, spnrTPSHi,
        lblPreSpd, lblCmp1Spd, lblSpd, lblCmp2Spd, spnrSpdLo, spnrSpdHi,
        lblPreKnck, lblCmp1Knck, lblKnck, lblCmp2Knck, spnrKnckLo, spnrKnckHi,
        lblStateMillis, lblStateMillisUnits, spnrStateMillis
    });

    // Checked separately so that the null coolant and boost components are never put into an
    // enabler list.
    if (lblPreCool != null) {
      DialogUtil.installComponentEnabler(model.mdlEnable, new Component[]{
          lblPreCool, lblCmp1Cool, lblCool, lblCmp2Cool, spnrCoolLo, spnrCoolHi,
          lblPreBoost, lblCmp1Boost, lblBoost, lblCmp2Boost, spnrBoostLo, spnrBoostHi
      });
    }

    // cbNormal is the only component given to the disabler, and it is keyed on the same mdlEnable
    // flag as the enabler lists above.
    DialogUtil.installComponentDisabler(model.mdlEnable, new Component[]{cbNormal});

  }

  /**
   * Rows are added one at a time, each as a content row followed by a gap row. That is why every
   * step calls nextLine(2) and setColumn(2), which move down past the gap row and back to column 2.
   */
  protected JComponent buildPanel() {
    // Each call builds fresh components and installs the enablers again on the same model.
    initComponents();
    // Columns 3, 5, 7, 9 and 11 are gaps between components. Column 1 is an indent that only the
    // separators start in, and column 13 takes up any extra width.
    List colSpecs = new ArrayList();
    colSpecs.add(DialogUtil.INDENT_COLSPEC); // 1
    colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC); // 2
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC); // 3
    colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC); // 4
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC); // 5
    colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC); // 6
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC); // 7
    colSpecs.add(DialogUtil.CENTERED_PREF_NOGROW_COLSPEC); // 8
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC); // 9
    colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC); // 10
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC); // 11
    colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC); // 12
    colSpecs.add(DialogUtil.GLUE_COLSPEC); // 13

    // Starts empty, because rows are appended as content is added. The total row count therefore
    // depends on whether the coolant and boost rows exist.
    List rowSpecs = new ArrayList();

    FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
    PanelBuilder builder = new PanelBuilder(layout);
    // Non-opaque, so the background of the containing component shows through the panel.
    builder.getPanel().setOpaque(false);
    CellConstraints constraints = new CellConstraints();

    builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);

    // Separators start in column 1 so that they cover the indent column; content rows start in
    // column 2.
    builder.setColumn(1);
    builder.addSeparator("Fuel Pressure Solenoid Activation Conditions");
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    // The span is getColumnCount() - 1. With 13 columns and a start at column 2, the width is 12,
    // covering columns 2 through 13, so the check box runs across the full content width.
    builder.add(cbEnable, constraints.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(cbNormal, constraints.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    addActivateRow(builder, lblPreRPM, spnrRPMLo, lblCmp1RPM, lblRPM, lblCmp2RPM, spnrRPMHi);
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    addActivateRow(builder, lblPreLF, spnrLFLo, lblCmp1LF, lblLF, lblCmp2LF, spnrLFHi);
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    addActivateRow(builder, lblPreTPS, spnrTPSLo, lblCmp1TPS, lblTPS, lblCmp2TPS, spnrTPSHi);
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    addActivateRow(builder, lblPreSpd, spnrSpdLo, lblCmp1Spd, lblSpd, lblCmp2Spd, spnrSpdHi);
    builder.nextLine(2); builder.setColumn(2);

    // When there are no coolant rows, knock is the last condition, so its gap row is interSectGap
    // before the Options separator. Otherwise it gets interCompGap, and the boost row takes the
    // section gap.
    builder.appendRow(prefRowSpec); builder.appendRow(lblPreCool == null ? interSectGap : interCompGap);
    addActivateRow(builder, lblPreKnck, spnrKnckLo, lblCmp1Knck, lblKnck, lblCmp2Knck, spnrKnckHi);
    builder.nextLine(2); builder.setColumn(2);

    if (lblPreCool != null) {
      builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
      addActivateRow(builder, lblPreCool, spnrCoolLo, lblCmp1Cool, lblCool, lblCmp2Cool, spnrCoolHi);
      builder.nextLine(2); builder.setColumn(2);

      builder.appendRow(prefRowSpec); builder.appendRow(interSectGap);
      addActivateRow(builder, lblPreBoost, spnrBoostLo, lblCmp1Boost, lblBoost, lblCmp2Boost, spnrBoostHi);
      builder.nextLine(2); builder.setColumn(2);
    }

    builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
    builder.setColumn(1);
    builder.addSeparator("Options");
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(cbClutchCutDisable, constraints.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(cbRevDisable, constraints.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    // Uses columns 2, 4 and 6: the label is right-aligned, the spinner fills, and the "ms" units
    // label is left-aligned.
    builder.appendRow(prefRowSpec); builder.appendRow(interSectGap);
    builder.add(lblStateMillis);
    builder.nextColumn(2);
    builder.add(spnrStateMillis);
    builder.nextColumn(2);
    builder.add(lblStateMillisUnits);

    builder.nextLine(2); builder.setColumn(2);

    return builder.getPanel();
  }

}

/*
 * Builds the EGR solenoid settings panel for an EGRV1V2RecordModel. buildPanel first calls
 * initComponents, which binds check boxes and spinners to the model's value models. It then lays
 * them out in a thirteen-column JGoodies form that grows by one component row and one gap row at a
 * time. Each activation condition becomes a low spinner, the parameter name and a high spinner,
 * placed by addActivateRow. The coolant and ECUBoost rows exist only when the model supplies
 * mdlCoolLo, and a non-null lblPreCool then acts as the flag for every later branch that handles
 * them.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * Every component field stays null until buildPanel runs initComponents, so nothing here may be
 * touched before the panel is built.
 */
public class EGRV1V2RecordView extends AbstractRecordView {
  private JCheckBox cbEnable;
  private JCheckBox cbNormal;
  private JCheckBox cbClutchCutDisable;
  private JCheckBox cbRevDisable;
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
   * These twelve coolant and boost fields stay null when the model's mdlCoolLo is null.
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
   * Supplies every value model the components are bound to; it is set once and shared by all
   * bindings.
   */
  private final EGRV1V2RecordModel model;

  /**
   * Only stores the model; components are created later, inside buildPanel.
   */
  public EGRV1V2RecordView(EGRV1V2RecordModel model) {
    this.model = model;
  }

  /**
   * Creates and binds all components, then groups them under the Enable check box. It must run
   * before any layout step, because buildPanel adds these fields directly.
   */
  private void initComponents() {
    cbEnable = BasicComponentFactory.createCheckBox(model.mdlEnable, "Enable user-defined settings");
    cbEnable.setToolTipText("Activates EGR solenoid output based on user-defined conditions below");
    cbNormal = BasicComponentFactory.createCheckBox(model.mdlNormal, "Enable normal (factory) settings");
    cbNormal.setToolTipText("Activates EGR solenoid output based on factory-defined conditions");
    cbClutchCutDisable = BasicComponentFactory.createCheckBox(model.mdlDisableOnClutch, "Deactivate with clutch switch");
    cbClutchCutDisable.setToolTipText("Deactivates EGR solenoid output when clutch pedal is in");
    cbRevDisable = BasicComponentFactory.createCheckBox(model.mdlDisableOnRev, "Deactivate on rev limit");
    cbRevDisable.setToolTipText("Deactivates EGR solenoid output when rev limit is reached");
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
    // The label text comes from UnitsHelper for the typeSpeedFromMPH type, with "Speed (" and ")"
    // passed around it, rather than being fixed like the other labels.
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
    // Only mdlCoolLo is tested, yet all six coolant and boost components are built here, so the
    // model must also supply mdlCoolHi, mdlBoostLo and mdlBoostHi whenever mdlCoolLo is non-null.
    if(model.mdlCoolLo != null) {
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

    // Every component that belongs to the user-defined settings is passed with mdlEnable; cbEnable
    // itself and cbNormal are left out of this list.
    DialogUtil.installComponentEnabler(model.mdlEnable,
            cbClutchCutDisable, cbRevDisable,
            lblPreRPM, lblCmp1RPM, lblRPM, lblCmp2RPM, spnrRPMLo, spnrRPMHi,
            lblPreLF, lblCmp1LF, lblLF, lblCmp2LF, spnrLFLo, spnrLFHi,
            lblPreTPS, lblCmp1TPS, lblTPS, lblCmp2TPS, spnrTPSLo, spnrTPSHi,
            lblPreSpd, lblCmp1Spd, lblSpd, lblCmp2Spd, spnrSpdLo, spnrSpdHi,
            lblPreKnck, lblCmp1Knck, lblKnck, lblCmp2Knck, spnrKnckLo, spnrKnckHi,
            lblStateMillis, lblStateMillisUnits, spnrStateMillis
    );
    // The coolant and boost components get a separate call because they may be null; a non-null
    // lblPreCool means the other eleven were created in the same branch.
    if(lblPreCool != null) {
      DialogUtil.installComponentEnabler(model.mdlEnable,
              lblPreCool, lblCmp1Cool, lblCool, lblCmp2Cool, spnrCoolLo, spnrCoolHi,
              lblPreBoost, lblCmp1Boost, lblBoost, lblCmp2Boost, spnrBoostLo, spnrBoostHi
      );
    }
    // cbNormal is handed to installComponentDisabler with the same mdlEnable model instead of
    // joining the enabler list.
    DialogUtil.installComponentDisabler(model.mdlEnable, cbNormal);
  }

  /**
   * Each call runs initComponents again, so every call creates and binds a fresh set of
   * components.
   */
  protected JComponent buildPanel() {
    initComponents();

    // Column 1 is the indent, odd columns 3 to 11 are gaps, and column 13 is glue. The even
    // columns 2 to 12 hold components aligned right, fill, left, centered, left and fill, which is
    // the order addActivateRow relies on.
    List<ColumnSpec> colSpecs   = new ArrayList<ColumnSpec>();
    colSpecs.add(DialogUtil.INDENT_COLSPEC);
    colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    colSpecs.add(DialogUtil.CENTERED_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
    colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
    colSpecs.add(DialogUtil.GLUE_COLSPEC);
    // Rows are appended as the panel is built
    List<RowSpec> rowSpecs   = new ArrayList<RowSpec>();
    FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
    PanelBuilder builder = new PanelBuilder(layout);
    JPanel pnl = builder.getPanel();

    // Leaves the panel non-opaque so the background of its container shows through.
    pnl.setOpaque(false);
    CellConstraints cc = new CellConstraints();

    // The separator starts at column 1, the indent column, so its title sits left of the indented
    // rows below it.
    builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
    builder.setColumn(1);
    builder.addSeparator("EGR Solenoid Activation Conditions");
    // nextLine(2) skips the gap row and setColumn(2) returns to column 2, the first column after the indent.
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    // The width getColumnCount() - 1 gives 13 - 1 = 12 columns starting at column 2, which reaches
    // column 13, so the check box text can run across all of the condition columns.
    builder.add(cbEnable, cc.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(cbNormal, cc.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    // Every condition row follows the same pattern: append a component row and a gap row, fill the
    // row, then skip both rows and return to column 2.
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

    // Without coolant, knock is the last condition, so its gap is interSectGap to set it off from
    // the Options separator. With coolant, the boost row takes over that role.
    builder.appendRow(prefRowSpec); builder.appendRow(lblPreCool==null?interSectGap:interCompGap);
    addActivateRow(builder, lblPreKnck, spnrKnckLo, lblCmp1Knck, lblKnck, lblCmp2Knck, spnrKnckHi);
    builder.nextLine(2); builder.setColumn(2);

    if(lblPreCool != null) {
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
    builder.add(cbClutchCutDisable, cc.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
    builder.add(cbRevDisable, cc.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
    builder.nextLine(2); builder.setColumn(2);

    // Label in column 2, spinner in the fill column 4, and the "ms" units label in column 6.
    builder.appendRow(prefRowSpec); builder.appendRow(interSectGap);
    builder.add(lblStateMillis);
    builder.nextColumn(2);
    builder.add(spnrStateMillis);
    builder.nextColumn(2);
    builder.add(lblStateMillisUnits);
    builder.nextLine(2); builder.setColumn(2);

    // Returns the same panel that was fetched as pnl and made non-opaque.
    return builder.getPanel();
  }

  /**
   * Places six components at the builder's current column, stepping two columns each time; callers
   * set that column to 2, so the components land in columns 2, 4, 6, 8, 10 and 12. For RPM this
   * reads "Activate when: [lo] <= RPM <= [hi]". The row is not advanced here; the caller does that
   * with nextLine(2).
   */
  private static void addActivateRow(PanelBuilder builder, JComponent label1, JComponent input1, JComponent label2, JComponent suffix, JComponent label3, JComponent input2) {
    builder.add(label1);
    builder.nextColumn(2);
    builder.add(input1);
    builder.nextColumn(2);
    builder.add(label2);
    builder.nextColumn(2);
    builder.add(suffix);
    builder.nextColumn(2);
    builder.add(label3);
    builder.nextColumn(2);
    builder.add(input2);
  }
}

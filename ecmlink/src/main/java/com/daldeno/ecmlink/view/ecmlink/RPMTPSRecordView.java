/*
 * Builds the Swing panel for the RPM limits and, when the model reports V2 RPM support, adds the
 * clutch-cut, coasting and TPS/idle-switch settings, binding each control to a value model held by
 * RPMTPSRecordModel. buildPanel must run initComponents first, because it places the fields that
 * method fills. Both optional groups test the same model flag in both methods, so a control is
 * placed only if it was created. The layout is a 13-column FormLayout with two label/control/units
 * groups side by side and a fixed 17-row grid split into an RPM section and a TPS section.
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
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;

/**
 * View for RPMTPS record data.
 */
public class RPMTPSRecordView extends AbstractView
{
    private JComboBox comboIdleRPM;
    private JComboBox comboLaunchRPM;
    private JComboBox comboRevRPM;

    private JCheckBox cbClutchCut;
    private JSpinner spnrCoastFC;
    private JSpinner spnrDisableSpd;
    private JLabel lblClutchRev;
    private JLabel lblClutchRevUnits;
    private JComboBox comboClutchRev;

    private JCheckBox cbEnableTPS;
    private JLabel lblTPSOff;
    private JLabel lblTPSScale;
    private JLabel lblTPSScaleUnits;
    private JSpinner spnrTPSOff;
    private JSpinner spnrTPSScale;
    private JCheckBox cbEnableIdleSw;
    private JCheckBox cbDisableMoving;
    private JCheckBox cbSimulate;

    private final RPMTPSRecordModel model;

    /**
     * Fixed RPM choices offered by the combo boxes. Each array is turned into a list of Integer
     * objects once, when the class loads, and every view instance shares the result.
     */
    private static int[] idleRPMChoices = {750, 800, 850, 900, 950, 1000, 1050, 1100};
    private static int[] launchRPMChoices = {2000, 2500, 3000, 3500, 4000, 4500, 4750, 5000, 5250, 5500, 5750, 6000, 6250, 6500, 6750, 7000};
    private static int[] revRPMChoices = {3000, 3500, 4000, 7500, 7750, 8000, 8250, 8500, 8750, 9000, 9250, 9500, 9750, 10000};
    private static int[] clutchCutRPMChoices = {4000, 4500, 5000, 5500, 6000, 6500, 7000, 7500, 8000, 8500, 9000, 9500, 10000};

    /**
     * Arrays.asList yields fixed-size lists backed by the converted arrays, so these choice lists
     * cannot be grown or shrunk.
     */
    private static List idleRPMChoiceList = Arrays.asList(ListUtil.convertToIntegerArray(idleRPMChoices));
    private static List launchRPMChoiceList = Arrays.asList(ListUtil.convertToIntegerArray(launchRPMChoices));
    private static List revRPMChoiceList = Arrays.asList(ListUtil.convertToIntegerArray(revRPMChoices));
    private static List clutchCutRPMList = Arrays.asList(ListUtil.convertToIntegerArray(clutchCutRPMChoices));

    public RPMTPSRecordView(RPMTPSRecordModel model) { this.model = model; }
    public RPMTPSRecordModel getRecordModel() { return model; }

    /**
     * Both checks read the same model flag, so the V2 RPM column and the TPS section always appear
     * or disappear together.
     */
    private boolean isShowingTPS() { return model.isV2RPM(); }
    private boolean isShowingRPMV2() { return model.isV2RPM(); }

    /* --------------------------------------------------------------------------------------------- */
    private void initComponents()
    {
        // The three base RPM combos are created in every configuration; the optional-control
        // fields below stay null unless the V2 flag is set.
        comboIdleRPM = DialogUtil.createNearestNumberComboBox(idleRPMChoiceList, model.mdlIdleRPM, true, "Sets target base idle speed");
        comboLaunchRPM = DialogUtil.createNearestNumberComboBox(launchRPMChoiceList, model.mdlLaunchRPM, true, "Sets rev limit while speed is near zero");
        comboRevRPM = DialogUtil.createNearestNumberComboBox(revRPMChoiceList, model.mdlRevRPM, true, "Sets the upper rev limit");

        if (isShowingRPMV2())
        {
            spnrCoastFC = DialogUtil.createSpinnerTextField(model.mdlCoastFC, "Adjusts the RPM point at which fuel will be re-enabled while coasting down");
            spnrDisableSpd = DialogUtil.createSpinnerTextField(model.mdlDisableSpd, "Defines the speed above which the launch rev limiter will no longer be used");
            cbClutchCut = BasicComponentFactory.createCheckBox(model.mdlClutchEnable, "Enable clutch cut (No Lift To Shift)");
            cbClutchCut.setToolTipText("Enables use of clutch wire mod to control the rev limit while shifting");

            comboClutchRev = DialogUtil.createNearestNumberComboBox(clutchCutRPMList, model.mdlClutchRev, true, "Sets the rev limit when clutch is in and throttle is high");
            // The clutch-rev label and units are kept as fields rather than made in buildPanel, so
            // the enabler below can include them among the components driven by the clutch-enable
            // model.
            lblClutchRev = new JLabel("Clutch cut rev limit:");
            lblClutchRevUnits = new JLabel("rpm");

            // Registers the clutch-enable model as the driver for the clutch rev combo and its two
            // labels; buildPanel later places these same instances.
            DialogUtil.installComponentEnabler(model.mdlClutchEnable, new Component[] {comboClutchRev, lblClutchRev, lblClutchRevUnits});
        }

        if (isShowingTPS()) {
            cbEnableTPS = BasicComponentFactory.createCheckBox(model.mdlEnableTPS, "Enable TPS adjustments");
            cbEnableTPS.setToolTipText("Enables adjustment to raw throttle position seen by ECU");
            spnrTPSOff = DialogUtil.createSpinnerTextField(model.mdlTPSOffset, "Value added to raw throttle position seen by the ECU");
            lblTPSOff = new JLabel("TPS Offset:");
            spnrTPSScale = DialogUtil.createSpinnerTextField(model.mdlTPSScale, "Scale to apply to raw throttle position after offset");
            lblTPSScale = new JLabel("TPS Scale:");
            lblTPSScaleUnits = new JLabel("%");
            cbEnableIdleSw = BasicComponentFactory.createCheckBox(model.mdlEnableIdleSw, "Enable idle switch operation");
            cbEnableIdleSw.setToolTipText("Enables idle switch function inside ECU");
            cbDisableMoving = BasicComponentFactory.createCheckBox(model.mdlDisableMoving, "Disable idle switch while moving");
            cbDisableMoving.setToolTipText("Disables idle switch function while car is moving");
            cbSimulate = BasicComponentFactory.createCheckBox(model.mdlSimulate, "Simulate idle switch from TPS");
            cbSimulate.setToolTipText("Simulates idle switch behavior from throttle position");

            // The TPS-enable model drives the offset and scale fields with their labels, and the
            // idle-switch model drives the two dependent checkboxes.
            DialogUtil.installComponentEnabler(model.mdlEnableTPS, new Component[]{spnrTPSOff, lblTPSOff, lblTPSScale, spnrTPSScale, lblTPSScaleUnits});
            DialogUtil.installComponentEnabler(model.mdlEnableIdleSw, new Component[]{cbDisableMoving, cbSimulate});
        }
    }

    /* --------------------------------------------------------------------------------------------- */
    protected JComponent buildPanel()
    {
        // Fills the component fields read below; without this call every builder.add would receive
        // null.
        initComponents();

        // Columns: 1 is the indent; the left group has label (2), control (4) and units (6); 7 is
        // an unrelated gap; the right group repeats the triple at 8, 10 and 12; glue (13) absorbs
        // extra width.
        List colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);     // 1
        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC); // 5
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.UNRELATED_COLUMN_GAP_COLSPEC);
        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC); // 10
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.GLUE_COLSPEC); // 13

        // Rows alternate content and gap, with content on odd rows 1 to 17. A separator gap
        // follows row 1, and the wider inter-section gap at row 10 divides the RPM section from
        // the TPS section.
        final RowSpec defs = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        final RowSpec sep = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        final RowSpec rel = DialogUtil.RELATED_GAP_ROWSPEC;
        final RowSpec intsect = DialogUtil.INTER_SECT_GAP_ROWSPEC;
        List rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, defs, sep);      // 1
        ListUtil.add(rowSpecs, defs, rel);      // 3
        ListUtil.add(rowSpecs, defs, rel);      // 5
        ListUtil.add(rowSpecs, defs, rel);      // 7
        ListUtil.add(rowSpecs, defs, intsect);  // 9
        ListUtil.add(rowSpecs, defs, rel);      // 11
        ListUtil.add(rowSpecs, defs, rel);      // 13
        ListUtil.add(rowSpecs, defs, rel);      // 15
        ListUtil.add(rowSpecs, defs);           // 17

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
        // Grouping columns 4 and 10 gives the left and right control columns equal width.
        layout.setColumnGroups(new int[][]{{4, 10}});
        PanelBuilder builder = new PanelBuilder(layout);

        // A non-opaque panel lets the parent's background show through.
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();

        int row = 1;
	    // Separators span all 13 columns, from the indent to the glue.
	    builder.addSeparator("RPM Controls", cc.xyw(1, row, 13));

        row += 2;
        // Each addTriplet call places label, control and units starting at the given row and
        // returns the row to use next, so the three RPM rows land on 3, 5 and 7.
        row = DialogUtil.addTriplet(builder, "Target idle:", comboIdleRPM, "rpm", cc.xy(2, row));
        row = DialogUtil.addTriplet(builder, "Launch limit:", comboLaunchRPM, "rpm", cc.xy(2, row));
        row = DialogUtil.addTriplet(builder, "Rev limit:", comboRevRPM, "rpm", cc.xy(2, row));

        if (isShowingRPMV2())
        {
            // The right group restarts at row 3, beside the first RPM row: coasting at 3,
            // launch-disable speed at 5, the clutch checkbox spanning columns 8 to 12 at 7, and
            // the clutch rev triplet at 9.
            int col2Row = 3;
            col2Row = DialogUtil.addTriplet(builder, "Coasting FC offset:", spnrCoastFC, "rpm", cc.xy(8, col2Row));
            // The speed units label comes from UnitsHelper instead of fixed text, unlike the rpm
            // units.
            col2Row = DialogUtil.addTriplet(builder, "Disable launch at or above:", spnrDisableSpd, UnitsHelper.createJLabel("typeSpeedFromMPH"), cc.xy(8, col2Row));
            builder.add(cbClutchCut, cc.xyw(8, col2Row, 5));
            col2Row += 2;
            col2Row = DialogUtil.addTriplet(builder, lblClutchRev, comboClutchRev, lblClutchRevUnits, cc.xy(8, col2Row));
        }

        if (isShowingTPS())
        {
            // Row 11 is the first content row after the inter-section gap at row 10, so the TPS
            // separator never overlaps the clutch rev row at 9. The checkboxes follow at 13, the
            // offset at 15 and the scale at 17, the last defined row.
            int tpsRow = 11;
            builder.addSeparator("TPS and Idle Switch Controls", cc.xyw(1, tpsRow, 13));
            tpsRow += 2;
            builder.add(cbEnableTPS, cc.xyw(2, tpsRow, 5));
            builder.add(cbEnableIdleSw, cc.xyw(8, tpsRow, 5));
            tpsRow += 2;
            // The offset is placed by hand as label and spinner only, since it has no units entry,
            // while the scale uses a triplet for its percent label.
            builder.add(lblTPSOff, cc.xy(2, tpsRow));
            builder.add(spnrTPSOff, cc.xy(4, tpsRow));
            builder.add(cbDisableMoving, cc.xyw(8, tpsRow, 5));
            tpsRow += 2;
            DialogUtil.addTriplet(builder, lblTPSScale, spnrTPSScale, lblTPSScaleUnits, cc.xy(2, tpsRow));
            builder.add(cbSimulate, cc.xyw(8, tpsRow, 5));
        }

        return builder.getPanel();
    }
}

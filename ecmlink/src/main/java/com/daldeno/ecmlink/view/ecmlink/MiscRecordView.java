/*
 * Builds a two-column Swing form of check boxes and toggle buttons bound to the value models of a
 * MiscRecordModel, and turns on the model's auto-save in the constructor. Most controls are
 * created only when their backing model is non-null, so the form shows just the features the
 * loaded records carry. buildPanel runs initComponents first and then lays out both columns from
 * the fields it filled. The left column holds options, solenoid toggles and an optional injector
 * row, and the right column holds device and diagnostic check boxes. Listeners on persisted
 * control-enable models keep the EGR, FPS and BCS toggles enabled only when the matching automatic
 * control is off.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public class MiscRecordView extends AbstractRecordView {

    /**
     * Each control field stays null when its backing model is null, except tbEGR, tbFPS and tbBCS,
     * which initComponents always creates.
     */
    private JCheckBox cbFans;
    private JCheckBox cbFuel;
    private JCheckBox cbTiming;
    private JCheckBox cbDiag;
    private JCheckBox cbCAS;
    private JCheckBox cbClutch;
    private JCheckBox cbOpenLoop;
    private JCheckBox cbLockComm;
    private JCheckBox cbNoSDSmoothing;
    private JCheckBox cbHotStartFuel;
    private JToggleButton tbEvap;
    private JToggleButton tbEGR;
    private JToggleButton tbFPS;
    private JToggleButton tbBCS;
    private JToggleButton tbInj1;
    private JToggleButton tbInj2;
    private JToggleButton tbInj3;
    private JToggleButton tbInj4;

    private final MiscRecordModel model;

    public MiscRecordView(MiscRecordModel model) {
        this.model = model;
        model.setAutoSaveEnabled(Boolean.TRUE);
    }

    /**
     * Creates each control bound to its model only when that model exists. Clutch and open loop
     * are created as a pair, and the injector toggles only when all four injector models exist.
     */
    private void initComponents() {
        if (modelHasFanControls()) {
            cbFans = BasicComponentFactory.createCheckBox(model.mdlFans,
                    "Activate fans full on");
            cbFans.setToolTipText("Turns both fans on full high");
        }
        if (model.mdlFuelPump != null) {
            cbFuel = BasicComponentFactory.createCheckBox(model.mdlFuelPump,
                    "Activate fuel pump");
            cbFuel.setToolTipText("Forces fuel pump on");
        }
        if (model.mdlTiming != null) {
            cbTiming = BasicComponentFactory.createCheckBox(model.mdlTiming,
                    "Ground timing connector to ECU");
            cbTiming.setToolTipText("Simulates grounding of the timing check connector");
        }
        if (model.mdlDiag != null) {
            cbDiag = BasicComponentFactory.createCheckBox(model.mdlDiag,
                    "Ground diagnostic pin to ECU");
            cbDiag.setToolTipText("Simulates grounding of the diagnostic pin to the ECU");
        }
        if (modelHasCltchAndOpenLoop()) {
            cbClutch = BasicComponentFactory.createCheckBox(model.mdlClutch,
                    "Use starter switch for clutch wire (invert signal)");
            cbClutch.setToolTipText("Inverts the clutch wire signal as appropriate for use with the starter switch");

            cbOpenLoop = BasicComponentFactory.createCheckBox(model.mdlOpenLoop,
                    "Lock in open loop mode");
            cbOpenLoop.setToolTipText(
                    "Locks the car in open loop mode, effectively disabling the " +
                    "front O2 signal for closed loop fuel control");
        }
        if (modelHasCASInvert()) {
            cbCAS = BasicComponentFactory.createCheckBox(model.mdlCAS, "Use non-95/96 style cam angle sensor");
            cbCAS.setToolTipText("Inverts the cam angle signal as appropriate for use with '95 ECU and " +
                    "a non-'95/'96 style cam angle sensor");
        }
        if (modelHasLockComm()) {
            cbLockComm = BasicComponentFactory.createCheckBox(model.mdlLockComm, "Lock comm in ECMLink mode");
            cbLockComm.setToolTipText("Locks communication in ECMLink mode on powerup " +
                    "(disables other OBD/MUTT modes)");
        }
        if (modelHasHotStartFuel()) {
            cbHotStartFuel = BasicComponentFactory.createCheckBox(model.mdlHotStartFuel, "Enable hot start enrichment");
            cbHotStartFuel
                    .setToolTipText("Enables additional fuel enrichment when starting with a hot engine");
        }
        if (modelHasNoSDSmoothing()) {
            cbNoSDSmoothing = BasicComponentFactory.createCheckBox(model.mdlNoSDSmoothing, "Disable airflow smoothing w/SD operation");
            cbNoSDSmoothing.setToolTipText("Disables airflow smoothing while running speed density");
        }
        if (model.mdlEvap != null) {
            tbEvap = DialogUtil.createToggleButton(model.mdlEvap, "EVAP");
            tbEvap.setToolTipText("Toggles the evaporative emissions solenoid line (switch to ground)");
        }
        tbEGR = DialogUtil.createToggleButton(model.mdlEGR, "EGR");
        tbEGR.setToolTipText("Toggles the EGR solenoid line (switch to ground).   Only works if EGR is is " +
                "set to factory mode in EGR tab.");
        tbFPS = DialogUtil.createToggleButton(model.mdlFPS, "FPS");
        tbFPS.setToolTipText("Toggles the fuel pressure solenoid line (switch to ground).  Only works " +
                "if FPS is is set to factory mode in FPS tab.");
        tbBCS = DialogUtil.createToggleButton(model.mdlBCS, "BCS");
        tbBCS.setToolTipText("Toggles the boost control solenoid line (switch to ground).  Only works " +
                "if boost control is disabled in the Boost (WGS) tab.");

        // This must follow the creation of tbFPS above, because the direct call below reads the
        // button. Passing null sets the initial enabled state at once instead of waiting for the
        // first value change.
        if (model.mdlPersistedFPSCntrlEnable != null) {
            model.mdlPersistedFPSNormal.addValueChangeListener(fpsEnabler);
            model.mdlPersistedFPSCntrlEnable.addValueChangeListener(fpsEnabler);
            fpsEnabler.propertyChange(null);
        }
        if (model.mdlPersistedEGRCntrlEnable != null) {
            model.mdlPersistedEGRNormal.addValueChangeListener(egrEnabler);
            model.mdlPersistedEGRCntrlEnable.addValueChangeListener(egrEnabler);
            egrEnabler.propertyChange(null);
        }
        // The BCS rule depends only on the WGS enable flag, so a single listener registration is
        // enough here.
        if (model.mdlPersistedWGSCntrlEnable != null) {
            model.mdlPersistedWGSCntrlEnable.addValueChangeListener(wgsEnabler);
            wgsEnabler.propertyChange(null);
        }
        if (hasInjControls()) {
            tbInj1 = DialogUtil.createToggleButton(model.mdlInj1, "Inj 1");
            tbInj1.setToolTipText("Enables/disables the firing of the injector for cylinder 1");
            tbInj2 = DialogUtil.createToggleButton(model.mdlInj2, "Inj 2");
            tbInj2.setToolTipText("Enables/disables the firing of the injector for cylinder 2");
            tbInj3 = DialogUtil.createToggleButton(model.mdlInj3, "Inj 3");
            tbInj3.setToolTipText("Enables/disables the firing of the injector for cylinder 3");
            tbInj4 = DialogUtil.createToggleButton(model.mdlInj4, "Inj 4");
            tbInj4.setToolTipText("Enables/disables the firing of the injector for cylinder 4");
        }
    }

    /**
     * Enables the FPS toggle only when the persisted normal flag is true and the control-enable
     * flag is false. For example, normal true with enable false gives an enabled toggle, while
     * enable true disables it whatever normal is. The event argument is ignored, which is what
     * lets initComponents call this with null. The normal model is read too, so it must exist
     * whenever the enable model does.
     */
    PropertyChangeListener fpsEnabler = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    boolean normal = (Boolean)model.mdlPersistedFPSNormal.getValue();
                    boolean cntrlEnable = (Boolean)model.mdlPersistedFPSCntrlEnable.getValue();
                    tbFPS.setEnabled(!cntrlEnable && normal);
                }
            };

    /**
     * Applies the same rule as fpsEnabler to the EGR toggle, reading the persisted EGR normal and
     * control-enable models.
     */
    PropertyChangeListener egrEnabler = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    boolean normal = (Boolean)model.mdlPersistedEGRNormal.getValue();
                    boolean cntrlEnable = (Boolean)model.mdlPersistedEGRCntrlEnable.getValue();
                    tbEGR.setEnabled(!cntrlEnable && normal);
                }
            };

    /**
     * The BCS toggle is enabled exactly when the persisted WGS control-enable flag is false.
     */
    PropertyChangeListener wgsEnabler = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    boolean cntrlEnable = (Boolean)model.mdlPersistedWGSCntrlEnable.getValue();
                    tbBCS.setEnabled(!cntrlEnable);
                }
            };

    private final boolean modelHasFanControls() {
        return model.mdlFans != null;
    }

    private final boolean modelHasCASInvert() {
        return model.mdlCAS != null;
    }

    private final boolean modelHasLockComm() {
        return model.mdlLockComm != null;
    }

    private final boolean modelHasNoSDSmoothing() {
        return model.mdlNoSDSmoothing != null;
    }

    private final boolean modelHasHotStartFuel() {
        return model.mdlHotStartFuel != null;
    }

    /**
     * Both models must exist, so a record that carries only one of them shows neither check box.
     */
    private final boolean modelHasCltchAndOpenLoop() {
        return (model.mdlClutch != null) && (model.mdlOpenLoop != null);
    }

    /**
     * All four models are required, so a partial set hides the whole injector section.
     */
    private final boolean hasInjControls() {
        return (model.mdlInj1 != null) && (model.mdlInj2 != null) && (model.mdlInj3 != null) && (model.mdlInj4 != null);
    }

    /**
     * initComponents must run first, because both column builders add the fields it fills. The
     * outer form gives the left column its preferred width, then a 10dlu gap, and lets the right
     * column take any extra width.
     */
    protected JComponent buildPanel() {
        initComponents();
        FormLayout layout =
                new FormLayout(
                        "fill:pref, 10dlu, fill:pref:grow",
                        "fill:pref:grow");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints constraints = new CellConstraints();
        builder.add(buildLeftColumn(), constraints.xy(1, 1));
        builder.add(buildRightColumn(), constraints.xy(3, 1));
        return builder.getPanel();
    }

    /**
     * Rows are appended as they are needed instead of being declared up front. Each control adds a
     * preferred row and a gap row, then nextLine(2) skips both, and setColumn(2) steps past the
     * indent column so the next control lands in the content column.
     */
    private JComponent buildLeftColumn() {
        List columnSpecs = new ArrayList();
        columnSpecs.add(indentColSpec);
        columnSpecs.add(new ColumnSpec("fill:pref"));
        List rowSpecs = new ArrayList();
        FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
        builder.addSeparator("Options");
        builder.nextLine(2); builder.setColumn(2);
        // Four rows are appended before either check box is added, so both of them have rows
        // ready.
        if (modelHasCltchAndOpenLoop()) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbClutch);
            builder.nextLine(2); builder.setColumn(2);
            builder.add(cbOpenLoop);
            builder.nextLine(2); builder.setColumn(2);
        }
        if (modelHasCASInvert()) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbCAS);
            builder.nextLine(2); builder.setColumn(2);
        }
        if (modelHasLockComm()) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbLockComm);
            builder.nextLine(2); builder.setColumn(2);
        }
        if (modelHasNoSDSmoothing()) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbNoSDSmoothing);
            builder.nextLine(2); builder.setColumn(2);
        }
        if (modelHasHotStartFuel()) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbHotStartFuel);
            builder.nextLine(2); builder.setColumn(2);
        }
        nextSection(builder);
        builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
        builder.addSeparator("Solenoid Activation");
        builder.nextLine(2); builder.setColumn(2);
        builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
        // tbEvap may be null here, and build4CompPanel skips it, which shifts EGR, FPS and BCS
        // into the first three slots.
        builder.add(build4CompPanel(tbEvap, tbEGR, tbFPS, tbBCS));
        builder.nextLine(2);
        if (hasInjControls()) {
            nextSection(builder);
            builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
            builder.addSeparator("Injectors");
            builder.nextLine(2); builder.setColumn(2);
            // This is the final section, so only one row is appended with no trailing gap, and
            // nextLine() advances by that single row.
            builder.appendRow(prefRowSpec);
            builder.add(build4CompPanel(tbInj1, tbInj2, tbInj3, tbInj4));
            builder.nextLine();
        }
        return builder.getPanel();
    }

    /**
     * Places up to four components in one row of equal-width columns. Null arguments are skipped
     * and the later components move left to fill their slots.
     */
    private JComponent build4CompPanel(Component comp1,
            Component comp2, Component comp3, Component comp4) {
        ColumnSpec c1 = DialogUtil.FILL_PREF_GROW_COLSPEC;
        ColumnSpec gap = DialogUtil.RELATED_GAP_COLSPEC;
        List columnSpecs = new ArrayList();
        ListUtil.add(columnSpecs, c1, gap);
        ListUtil.add(columnSpecs, c1, gap);
        ListUtil.add(columnSpecs, c1, gap);
        // The columns alternate component and gap and end with an indent column, so components can
        // only land in columns 1, 3, 5 and 7.
        ListUtil.add(columnSpecs, c1, indentColSpec);
        RowSpec r1 = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        List rowSpecs = new ArrayList();
        ListUtil.add(rowSpecs, r1);
        FormLayout l = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        // Grouping the four component columns forces them to the same width, so the buttons line
        // up evenly.
        l.setColumnGroups(new int[][] {{1, 3, 5, 7}});
        PanelBuilder pb = new PanelBuilder(l);
        pb.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();
        // y holds a column index that steps by 2 over the gap columns. For example, with comp1
        // null, comp2 goes to column 1, comp3 to 3 and comp4 to 5.
        int y = 1;
        if (comp1 != null) {
            pb.add(comp1, cc.xy(y, 1));
            y += 2;
        }
        if (comp2 != null) {
            pb.add(comp2, cc.xy(y, 1));
            y += 2;
        }
        if (comp3 != null) {
            pb.add(comp3, cc.xy(y, 1));
            y += 2;
        }
        if (comp4 != null) {
            pb.add(comp4, cc.xy(y, 1));
            y += 2;
        }
        return pb.getPanel();
    }

    /**
     * The null checks on the fields here match the model checks in initComponents, since each
     * field is set only when its model exists.
     */
    private JComponent buildRightColumn() {
        List columnSpecs = new ArrayList();
        ListUtil.add(columnSpecs, indentColSpec);
        columnSpecs.add(DialogUtil.FILL_PREF_GROW_COLSPEC);
        List rowSpecs = new ArrayList();
        FormLayout layout = DialogUtil.createFormLayout(columnSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
        builder.addSeparator("Devices and Diagnostics");
        builder.nextLine(2); builder.setColumn(2);
        if (modelHasFanControls()) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbFans);
            builder.nextLine(2); builder.setColumn(2);
        }
        if (cbFuel != null) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbFuel);
            builder.nextLine(2); builder.setColumn(2);
        }
        if (cbTiming != null) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbTiming);
            builder.nextLine(2); builder.setColumn(2);
        }
        if (cbDiag != null) {
            builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbDiag);
            builder.nextLine(2); builder.setColumn(2);
        }
        return builder.getPanel();
    }
}

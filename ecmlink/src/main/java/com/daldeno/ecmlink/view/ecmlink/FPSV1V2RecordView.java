/*
 * Builds the Swing form for the version 1 and 2 fuel pressure solenoid settings. Each checkbox and
 * spinner is bound to a value model held by the FPSV1V2RecordModel passed in. buildPanel first
 * creates the components through initComponents. It then places them on a seven-column FormLayout:
 * a titled separator, two checkboxes, and a run of label, spinner and units triplets. The model's
 * isV2 result is checked in both methods and decides whether the ignition timing row exists, which
 * keeps the enabler arrays and the layout in step.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.model.UnitsHelper;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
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
 * @summary Fuel pressure solenoid settings
 */
public class FPSV1V2RecordView extends AbstractView {
    private JCheckBox cbFPSEnable;
    private JCheckBox cbFPSNormal;
    private JLabel lblFPSRPMLo;
    private JLabel lblFPSRPMLoUnits;
    private JLabel lblFPSRPMHi;
    private JLabel lblFPSRPMHiUnits;
    private JLabel lblFPSTPS;
    private JLabel lblFPSTPSUnits;
    private JLabel lblFPSSpd;
    private JLabel lblFPSSpdUnits;
    private JLabel lblFPSKnck;
    private JLabel lblFPSKnckUnits;
    /**
     * Assigned only when model.isV2() is true; on a V1 record these three stay null and are never
     * put in the enabler array or the layout.
     */
    private JLabel lblFPSTiming;
    private JLabel lblFPSTimingUnits;
    private JSpinner spnrFPSRPMLo;
    private JSpinner spnrFPSRPMHi;
    private JSpinner spnrFPSTPS;
    private JSpinner spnrFPSSpd;
    private JSpinner spnrFPSKnck;
    private JSpinner spnrFPSTiming;

    /**
     * Supplies every value model bound below and the isV2 switch; fixed for the view's lifetime.
     */
    private final FPSV1V2RecordModel model;

    /**
     * Only stores the model; no component is built here, so every component field is null until
     * buildPanel has run initComponents.
     */
    public FPSV1V2RecordView(FPSV1V2RecordModel mdl) {
        model = mdl;
    }

    /**
     * Creates every component and binds each one to its value model; it must run before the layout
     * code in buildPanel, which adds these fields to the panel.
     */
    private void initComponents() {
        cbFPSEnable = BasicComponentFactory.createCheckBox
            (model.mdlEnable, "Enable user-defined settings"
                );
        cbFPSEnable.setToolTipText
            ("Activates fuel pressure solenoid output based on user-defined conditions below"
                );

        cbFPSNormal = BasicComponentFactory.createCheckBox
            (model.mdlNormal, "Enable normal (factory) settings"
                );
        cbFPSNormal.setToolTipText
            ("Activates fuel pressure solenoid output based on factory-defined conditions"
                );

        lblFPSRPMLo = new JLabel("Activate above:");
        spnrFPSRPMLo = DialogUtil.createSpinnerTextField
            (model.mdlRPMLo, "Deactivates output when engine RPM is below this value"
                );
        lblFPSRPMLoUnits = new JLabel("rpm");
        lblFPSRPMHi = new JLabel("but below:");
        spnrFPSRPMHi = DialogUtil.createSpinnerTextField
            (model.mdlRPMHi, "Deactivates output when engine RPM is above this value"
                );
        lblFPSRPMHiUnits = new JLabel("rpm");
        lblFPSTPS = new JLabel("And TPS above:");
        spnrFPSTPS = DialogUtil.createSpinnerTextField
            (model.mdlTPS, "Deactivates output when throttle angle is below this value"
                );
        lblFPSTPSUnits = new JLabel("%");
        lblFPSSpd = new JLabel("And speed above:");
        spnrFPSSpd = DialogUtil.createSpinnerTextField
            (model.mdlSpd, "Deactivates output when speed is below this value");
        // Unlike the fixed rpm, % and degree labels, the speed unit text comes from UnitsHelper
        // under the typeSpeedFromMPH key.
        lblFPSSpdUnits = UnitsHelper.createJLabel("typeSpeedFromMPH");
        lblFPSKnck = new JLabel("And knock below:");
        spnrFPSKnck = DialogUtil.createSpinnerTextField
            (model.mdlKnck, "Deactivates output when knock retard is above this value"
                );
        lblFPSKnckUnits = new JLabel("\u00B0"); // °

        // Two branches are needed because the enabler takes an explicit array: on V2 the timing
        // label, spinner and units join the list, while on V1 they are never created and are left
        // out, so no null reaches the helper.
        if (model.isV2()) {
            lblFPSTiming = new JLabel("Adjust timing by:");
            spnrFPSTiming = DialogUtil.createSpinnerTextField
                (model.mdlTiming, "When output is activated, ignition advance is adjusted by this value.  Negative values retard timing."
                    );
            lblFPSTimingUnits = new JLabel("\u00B0"); // °
            // Ties the enabled state of every threshold label, spinner and units label, timing row
            // included, to model.mdlEnable, the model behind the user-defined settings checkbox.
            DialogUtil.installComponentEnabler
                (model.mdlEnable,
                    new Component[]{lblFPSRPMLo, lblFPSRPMLoUnits, lblFPSRPMHi,
                        lblFPSRPMHiUnits, lblFPSTPS, lblFPSTPSUnits, lblFPSSpd, lblFPSSpdUnits,
                        lblFPSKnck, lblFPSKnckUnits, lblFPSTiming, lblFPSTimingUnits,
                        spnrFPSRPMLo, spnrFPSRPMHi, spnrFPSTPS, spnrFPSSpd, spnrFPSKnck,
                        spnrFPSTiming}
                );
        } else {
            DialogUtil.installComponentEnabler
                (model.mdlEnable,
                    new Component[]{lblFPSRPMLo, lblFPSRPMLoUnits, lblFPSRPMHi,
                        lblFPSRPMHiUnits, lblFPSTPS, lblFPSTPSUnits, lblFPSSpd, lblFPSSpdUnits,
                        lblFPSKnck, lblFPSKnckUnits, spnrFPSRPMLo, spnrFPSRPMHi, spnrFPSTPS,
                        spnrFPSSpd, spnrFPSKnck}
                );
        }
        // The factory-settings checkbox is bound to the same enable model, but through the
        // disabler helper rather than the enabler.
        DialogUtil.installComponentDisabler
            (model.mdlEnable, new Component[]{cbFPSNormal});
    }

    /**
     * Builds and returns the form panel; because initComponents runs on each call, calling it
     * again creates fresh components and overwrites the fields.
     */
    protected JComponent buildPanel() {
        initComponents();

        // Columns: 1 indent, 2 right-aligned labels, 3 gap, 4 left-aligned field, 5 gap, 6
        // left-aligned units, 7 glue.
        java.util.List<ColumnSpec> colSpecs = new ArrayList<ColumnSpec>();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);
        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.GLUE_COLSPEC);

        RowSpec prefNG = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec sepGap = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        RowSpec relGap = DialogUtil.RELATED_GAP_ROWSPEC;

        java.util.List<RowSpec> rowSpecs = new ArrayList<RowSpec>();
        // Every content row except the last is followed by a gap row, so content sits on the odd
        // rows 1 through 17; a separator gap follows the title and related gaps follow the rest.
        ListUtil.add(rowSpecs, prefNG, sepGap); // row 1
        ListUtil.add(rowSpecs, prefNG, relGap); // row 3
        ListUtil.add(rowSpecs, prefNG, relGap); // row 5
        ListUtil.add(rowSpecs, prefNG, relGap); // row 7
        ListUtil.add(rowSpecs, prefNG, relGap); // row 9
        ListUtil.add(rowSpecs, prefNG, relGap); // row 11
        ListUtil.add(rowSpecs, prefNG, relGap); // row 13
        ListUtil.add(rowSpecs, prefNG, relGap); // row 15
        ListUtil.add(rowSpecs, prefNG); // row 17

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        // Non-opaque so the container behind the panel paints its background.
        builder.getPanel().setOpaque(false);

        CellConstraints cc = new CellConstraints();
        int row = 1;
        // The title spans all seven columns, while the checkboxes below start at column 2 and span
        // six columns through column 7, so they sit past the indent.
        builder.addSeparator("Fuel Pressure Solenoid Control", cc.xyw(1, row, 7));

        row = row + 2;
        builder.add(cbFPSEnable, cc.xyw(2, row, 6));
        row = row + 2;
        builder.add(cbFPSNormal, cc.xyw(2, row, 6));

        // Triplets start at row 7, each placed from the label column 2 on the current row and
        // returning the row for the next one; the row specs reserve six content rows, 7 through
        // 17, for up to six triplets.
        row = row + 2;
        row = DialogUtil.addTriplet
            (builder, lblFPSRPMLo, spnrFPSRPMLo, lblFPSRPMLoUnits, cc.xy(2, row));
        row = DialogUtil.addTriplet
            (builder, lblFPSRPMHi, spnrFPSRPMHi, lblFPSRPMHiUnits, cc.xy(2, row));
        row = DialogUtil.addTriplet
            (builder, lblFPSTPS, spnrFPSTPS, lblFPSTPSUnits, cc.xy(2, row));
        row = DialogUtil.addTriplet
            (builder, lblFPSSpd, spnrFPSSpd, lblFPSSpdUnits, cc.xy(2, row));
        row = DialogUtil.addTriplet
            (builder, lblFPSKnck, spnrFPSKnck, lblFPSKnckUnits, cc.xy(2, row));
        // The timing triplet exists only on V2, and its returned row is dropped because nothing
        // follows; on V1 the last reserved content row stays empty.
        if (model.isV2())
            DialogUtil.addTriplet
                (builder, lblFPSTiming, spnrFPSTiming, lblFPSTimingUnits, cc.xy(2, row));
        return builder.getPanel();
    }
}

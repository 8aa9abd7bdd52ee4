/*
 * Builds the settings panel that turns on and tunes narrowband simulation from a wideband sensor,
 * binding one checkbox and four spinners to value models on NBO2SimRecordModel. buildPanel calls
 * initComponents first, so every component exists before it is placed in the form. initComponents
 * also registers a listener on the persisted wideband input value so that setEnable reruns on each
 * change, then calls it once for the initial state. setEnable lets the checkbox be used only while
 * that input is nonzero, and the other controls only when the checkbox is also ticked. It also
 * switches an action label that opens the ECU I/O tab between a red prompt and a blue edit link.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.uifextras.util.ActionLabel;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;

public class NBO2SimRecordView extends AbstractRecordView {
    private JCheckBox cbEnable;
    private JLabel lblSwitchPnt;
    private JLabel lblSwitchPntUnits;
    private JLabel lblDelaySecs;
    private JLabel lblDelaySecsUnits;
    private JLabel lblWBVolts;
    private JLabel lblWBWindowVolts;
    private JLabel lblWBWindowVoltsUnits;
    private JSpinner spnrSwitchPnt;
    private JSpinner spnrDelaySecs;
    private JSpinner spnrWBVolts;
    private JSpinner spnrWBWindowVolts;
    private final NBO2SimRecordModel model;
    /**
     * Link to the parent's ECUIOTab; its text and colour are rewritten by setEnable.
     */
    ActionLabel inputsTabActionLabel;
    private final SettingsTab parentTab;

    /**
     * Only stores the references; no components are created until buildPanel runs initComponents.
     */
    public NBO2SimRecordView(NBO2SimRecordModel model, final SettingsTab parentTab) {
        this.model = model;
        this.parentTab = parentTab;
    }

    /**
     * Must run before any call to setEnable, because setEnable dereferences every component field
     * created here.
     */
    private void initComponents() {
        cbEnable = BasicComponentFactory.createCheckBox(model.mdlEnable, "Enable narrowband simulation");
        cbEnable.setToolTipText("Enables narrowband simulation from a wideband sensor");
        lblSwitchPnt = new JLabel("WB switch point:");
        spnrSwitchPnt =
            DialogUtil.createSpinnerTextField(model.mdlSwitchPntVolts,
                "Switches between lean and rich readings around this voltage output from the wideband kit");
        lblSwitchPntUnits = new JLabel("volts");
        lblDelaySecs = new JLabel("Delay for:");
        spnrDelaySecs =
            DialogUtil.createSpinnerTextField(model.mdlDelaySeconds,
                "Forces open loop for the given time period following engine startup");
        lblDelaySecsUnits = new JLabel("secs");
        lblWBVolts = new JLabel("And until WB not equal to:");
        spnrWBVolts =
            DialogUtil.createSpinnerTextField(model.mdlDelayVolts,
                "Forces open loop until WB output is not equal to given value +/- other value");
        lblWBWindowVolts = new JLabel("+/-");
        spnrWBWindowVolts =
            DialogUtil.createSpinnerTextField(model.mdlDelayWindowVolts,
                "Window around \"WB not equal to\" value");
        lblWBWindowVoltsUnits = new JLabel("volts");
        // The same controls are also registered with DialogUtil.installComponentEnabler, keyed on
        // mdlEnable, besides the enabled state that setEnable sets directly.
        DialogUtil.installComponentEnabler(model.mdlEnable, new Component[] { lblSwitchPnt, spnrSwitchPnt,
            lblSwitchPntUnits, lblDelaySecs, spnrDelaySecs, lblDelaySecsUnits, lblWBVolts, spnrWBVolts, lblWBWindowVolts, spnrWBWindowVolts,
            lblWBWindowVoltsUnits });

        // The parent tab supplies the action, so clicking the label leads to the tab where the
        // wideband input pin is assigned.
        final Action action = parentTab.createTabAction(ECUIOTab.class);
        inputsTabActionLabel = new ActionLabel(action);

        model.mdlPersistedWBInputX.addValueChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                setEnable();
            }
        });
        // Syncs the enabled state with the current value, since the listener only fires on later
        // changes.
        setEnable();
    }

    /**
     * Expects mdlPersistedWBInputX to hold a non-null Number; 0 means no wideband input pin is
     * assigned. For example, x = 0 disables everything, including the checkbox, and shows the red
     * prompt. With x = 3 and the box ticked, everything is enabled and the label shows the blue
     * edit link.
     */
    void setEnable() {
        Number x = (Number)model.mdlPersistedWBInputX.getValue();
        boolean enablement = x.intValue() != 0;
        // Uses the checkbox's current selection, so the detail controls stay off while simulation
        // is unticked even if an input is assigned.
        boolean fullEnable = enablement && cbEnable.isSelected();
        cbEnable.setEnabled(enablement);
        lblSwitchPnt.setEnabled(fullEnable);
        spnrSwitchPnt.setEnabled(fullEnable);
        lblSwitchPntUnits.setEnabled(fullEnable);
        lblDelaySecs.setEnabled(fullEnable);
        spnrDelaySecs.setEnabled(fullEnable);
        lblDelaySecsUnits.setEnabled(fullEnable);
        lblWBVolts.setEnabled(fullEnable);
        spnrWBVolts.setEnabled(fullEnable);
        lblWBWindowVolts.setEnabled(fullEnable);
        spnrWBWindowVolts.setEnabled(fullEnable);
        lblWBWindowVoltsUnits.setEnabled(fullEnable);
        if (!enablement) {
            inputsTabActionLabel.setText("To enable, assign Wideband input pin\u2026");
            inputsTabActionLabel.setForeground(Color.RED);
        }
        else {
            inputsTabActionLabel.setText("Edit Wideband input pin assignment\u2026");
            inputsTabActionLabel.setForeground(Color.BLUE);
        }
    }

    /**
     * Uses an 11-column grid: 1 indent, 2 right-aligned labels, 4 value spinners, 6 left-aligned
     * units or the "+/-" label, 8 the window spinner, 10 its units, and 11 glue. Odd columns 3 to
     * 9 are label-to-component gaps.
     */
    protected JComponent buildPanel() {
        initComponents();
        List colSpecs;
        colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.INDENT_COLSPEC);
        colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.GLUE_COLSPEC);
        List rowSpecs = new ArrayList();
        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);
        CellConstraints cc = new CellConstraints();
        // Every line adds two rows, a content row and a gap row, and nextLine(2) then steps past
        // both. prefRowSpec and the gap specs are inherited row specs.
        builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
        // Separators start in the indent column; ordinary content is reset to column 2 after each
        // nextLine.
        builder.setColumn(1);
        builder.addSeparator("Narrowband O2 simulation");     // row 1
        builder.nextLine(2); builder.setColumn(2); 
        builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
        // Spans getColumnCount() - 1 columns from column 2, which is 10 columns from 11, so the
        // link reaches through the glue column.
        builder.add(inputsTabActionLabel, cc.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
        builder.nextLine(2); builder.setColumn(2); 
        builder.appendRow(prefRowSpec); builder.appendRow(interCompGap);
            builder.add(cbEnable, cc.xyw(builder.getColumn(), builder.getRow(), builder.getColumnCount() - 1));
            builder.nextLine(2); builder.setColumn(2); 
                builder.appendRow(prefRowSpec); builder.appendRow(interSectGap);
                builder.add(lblSwitchPnt);
                builder.nextColumn(2);
                builder.add(spnrSwitchPnt);
                builder.nextColumn(2);
                builder.add(lblSwitchPntUnits);
                builder.nextLine(2); builder.setColumn(2); 
            builder.appendRow(prefRowSpec); builder.appendRow(postSepGap);
            builder.setColumn(1);
            builder.addSeparator("Startup options");
            builder.nextLine(2); builder.setColumn(2);
                builder.appendRow(prefRowSpec); builder.appendRow(interSectGap);
                builder.add(lblDelaySecs);
                builder.nextColumn(2);
                builder.add(spnrDelaySecs);
                builder.nextColumn(2);
                builder.add(lblDelaySecsUnits);
                builder.nextLine(2); builder.setColumn(2);
                builder.appendRow(prefRowSpec); builder.appendRow(interSectGap);
                builder.add(lblWBVolts);
                builder.nextColumn(2);
                builder.add(spnrWBVolts);
                builder.nextColumn(2);
                // Forces right alignment for "+/-" in column 6, where units labels are otherwise
                // left-aligned, so it sits next to the window spinner in column 8.
                builder.add(lblWBWindowVolts, cc.xyw(builder.getColumn(), builder.getRow(), 1, "right, center"));
                builder.nextColumn(2);
                builder.add(spnrWBWindowVolts);
                builder.nextColumn(2);
                builder.add(lblWBWindowVoltsUnits);
                builder.nextLine(2); builder.setColumn(2);
            return builder.getPanel();
    }
}

/*
 * Lets the user view and edit a MitsuDeviceManager's connection settings: bit rate, diag hold,
 * byte delay, command timeout, and which device family to try first when connecting.
 * initComponents builds the four text fields and the family combo. updateView copies the manager's
 * values into them, and updateModel parses them back and writes them to the manager. The combo is
 * bound to tryDeviceIntHolder, so both directions work through a small int code, 0 or 1, rather
 * than the manager's device id. buildAdvancedPanel lays out the text fields in a form, and
 * getECUTypeComponent hands the combo to the superclass.
 */
package com.daldeno.ecmlink.view.mitsu;

import com.daldeno.ecmlink.device.mitsu.MitsuDeviceManager;
import com.daldeno.ecmlink.device.mitsu.MitsuDeviceMap;
import com.daldeno.ecmlink.util.model.ComboMap;
import com.daldeno.ecmlink.util.model.Integer2ComboFilter;
import com.daldeno.ecmlink.util.model.ValueModelPlug;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.IntRangeValidator;
import com.daldeno.ecmlink.view.main.AbstractConfigDialog;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueHolder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MitsuConfigDialog extends AbstractConfigDialog {
    /**
     * Kept as its own typed field so that the Mitsu-specific getters and setters can be called;
     * the same object is also passed to the superclass.
     */
    private final MitsuDeviceManager deviceManager;

    private JComboBox comboTryDevice;
    private JTextField tfByteDelay;
    private JTextField tfCmdTimeout;
    private JTextField tfBitRate;
    private JTextField tfDiagHold;

    /**
     * Int codes held by tryDeviceIntHolder. They are this dialog's own choices, not device ids;
     * updateView and updateModel translate between the two.
     */
    private final int TRY_DEVICE_PRE95 = 0;
    private final int TRY_DEVICE_97UP = 1;
    /**
     * Holds TRY_DEVICE_PRE95 until updateView loads the manager's setting.
     */
    private ValueHolder tryDeviceIntHolder = new ValueHolder(0);
    /**
     * Entries shown in the combo, in code order; each ComboMap pairs a code with its label.
     */
    ComboMap tryDeviceMap[] = new ComboMap[]{
        new ComboMap(TRY_DEVICE_PRE95, "MUT - pre 1995"),
        new ComboMap(TRY_DEVICE_97UP, "MUT - 1997+")
    };

    public MitsuConfigDialog(Frame parent, MitsuDeviceManager deviceManager) {
        super(parent, deviceManager);
        this.deviceManager = deviceManager;
    }

    @Override
    protected String getConfigDialogTitle() {
        return "Mitsu Connection Settings";
    }

    @Override
    protected String getHelpID() {
        return "mitsu.connectionsettings";
    }

    @Override
    protected void updateView() {
        // Writes into fields that initComponents creates, so that method must have run first.
        tfBitRate.setText(Integer.toString(deviceManager.getBitRate()));
        tfDiagHold.setText(Long.toString(deviceManager.getDiagSleepTimeMillis()));
        tfByteDelay.setText(Long.toString(deviceManager.getByteDelayMillis()));
        tfCmdTimeout.setText(Long.toString(deviceManager.getCmdTimeoutMillis()));
        // Maps the device id to a family code. An id that the MitsuDeviceMap checks report as
        // neither pre-1995 nor 1997+ is shown as pre-1995, the same default that updateModel uses
        // for an unknown code.
        int connectTryDevId = deviceManager.getConnectTryDevId();
        if (MitsuDeviceMap.isPre95DeviceId(connectTryDevId)) {
            tryDeviceIntHolder.setValue(TRY_DEVICE_PRE95);
        } else if (MitsuDeviceMap.is97UpDeviceId(connectTryDevId)) {
            tryDeviceIntHolder.setValue(TRY_DEVICE_97UP);
        } else {
            tryDeviceIntHolder.setValue(TRY_DEVICE_PRE95);
        }
        super.updateView();
    }

    @Override
    protected void updateModel() {
        // Integer.parseInt and Long.parseLong throw NumberFormatException on text that is not a
        // whole number, such as an empty field. That ends this method before super.updateModel
        // runs, and any setter already called keeps its new value.
        deviceManager.setBitRate(Integer.parseInt(tfBitRate.getText()));
        deviceManager.setDiagSleepTimeMillis(Long.parseLong(tfDiagHold.getText()));
        deviceManager.setByteDelayMillis(Long.parseLong(tfByteDelay.getText()));
        deviceManager.setCmdTimeoutMillis(Long.parseLong(tfCmdTimeout.getText()));
        // Reverse of updateView: the combo's code chooses the device id, and an unexpected code
        // falls back to the pre-1995 id.
        int tryDevice = tryDeviceIntHolder.intValue();
        // device ids tried first when connecting: 0x7F000000 for pre-1995, 0x7E000000 for 1997+
        if (tryDevice == TRY_DEVICE_PRE95) {
            deviceManager.setConnectTryDevId(2130706432);
        } else if (tryDevice == TRY_DEVICE_97UP) {
            deviceManager.setConnectTryDevId(2113929216);
        } else {
            deviceManager.setConnectTryDevId(2130706432);
        }
        super.updateModel();
    }

    @Override
    protected JPanel buildAdvancedPanel() {
        // Six columns: indent, right-aligned label, gap, field, gap, and a growing column for the
        // unit label. Labels sit in column 2, fields in column 4 and "ms" in column 6.
        List<ColumnSpec> cols = new ArrayList<ColumnSpec>();
        cols.add(DialogUtil.INDENT_COLSPEC);
        cols.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        cols.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        cols.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        cols.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        cols.add(DialogUtil.LEFT_PREF_GROW_COLSPEC);

        RowSpec defaultRowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        RowSpec sepGapRowSpec = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        RowSpec relatedGapRowSpec = DialogUtil.RELATED_GAP_ROWSPEC;

        // Starts empty; each row is appended through the builder just before it is filled.
        List<RowSpec> rows = new ArrayList<RowSpec>();

        FormLayout layout = DialogUtil.createFormLayout(cols, rows);
        PanelBuilder builder = new PanelBuilder(layout);
        // Row 1 holds the separator, starting at column 1, and row 2 is the separator gap.
        builder.appendRow(defaultRowSpec); builder.appendRow(sepGapRowSpec);
        builder.setColumn(1);
        builder.addSeparator("Advanced");
        // Each row is appended together with its gap row, and nextLine(2) steps over both, so
        // the row count always matches the rows used.
        builder.nextLine(2); builder.setColumn(2);
        builder.appendRow(defaultRowSpec); builder.appendRow(relatedGapRowSpec);
        // Bit rate takes row 3 and has no unit label, so column 6 of that row stays empty. Diag
        // hold, byte delay and cmd timeout follow on rows 5, 7 and 9, each with its ms label.
        builder.addLabel("Bit rate:");
        builder.nextColumn(2);
        builder.add(tfBitRate);
        builder.nextLine(2); builder.setColumn(2);
        builder.appendRow(defaultRowSpec); builder.appendRow(relatedGapRowSpec);
        builder.addLabel("Diag hold:");
        builder.nextColumn(2);
        builder.add(tfDiagHold);
        builder.nextColumn(2);
        builder.addLabel("ms");
        builder.nextLine(2); builder.setColumn(2);
        builder.appendRow(defaultRowSpec); builder.appendRow(relatedGapRowSpec);
        builder.addLabel("Byte delay:");
        builder.nextColumn(2);
        builder.add(tfByteDelay);
        builder.nextColumn(2);
        builder.addLabel("ms");
        builder.nextLine(2); builder.setColumn(2);
        builder.appendRow(defaultRowSpec); builder.appendRow(relatedGapRowSpec);
        builder.addLabel("Cmd timeout:");
        builder.nextColumn(2);
        builder.add(tfCmdTimeout);
        builder.nextColumn(2);
        builder.addLabel("ms");
        // Leaves the cursor on row 11, which is never appended; nothing is added after this.
        builder.nextLine(2); builder.setColumn(2);

        return builder.getPanel();
    }

    @Override
    protected Component getECUTypeComponent() {
        // The superclass gets the family combo through this hook, not through buildAdvancedPanel.
        return comboTryDevice;
    }

    @Override
    protected void initComponents() {
        // vmp wraps tryDeviceIntHolder and carries a filter built from tryDeviceMap, so the combo
        // selects ComboMap entries while the holder keeps an int code. The filter is created with
        // 0 and tryDeviceMap[0].
        ValueModelPlug vmp = new ValueModelPlug(tryDeviceIntHolder, null);
        Integer2ComboFilter ev1Filter = new Integer2ComboFilter(0, tryDeviceMap[0]);
        ev1Filter.addValidCombos(tryDeviceMap);
        vmp.addObjectFilter(ev1Filter);
        comboTryDevice = BasicComponentFactory.createComboBox(new SelectionInList(tryDeviceMap, vmp));

        tfBitRate = new JTextField(5);
        new IntRangeValidator(tfBitRate,1200,62500);
        tfBitRate.setHorizontalAlignment(JTextField.RIGHT);
        tfBitRate.setToolTipText("Bitrate for communication; default is 1952 for old MUT-II, 10400 for OBD2/hybrid, 15625 for new MUT-II");

        tfDiagHold = new JTextField(5);
        new IntRangeValidator(tfDiagHold,0,500);
        tfDiagHold.setHorizontalAlignment(JTextField.RIGHT);
        tfDiagHold.setToolTipText("Time to hold diag pin low before sending a command; not used in every protocol");

        tfByteDelay = new JTextField(5);
        new IntRangeValidator(tfByteDelay,0,100);
        tfByteDelay.setHorizontalAlignment(JTextField.RIGHT);
        tfByteDelay.setToolTipText("Delay between bytes; only really needed for MUT/OBD2 hybrid mode");

        tfCmdTimeout = new JTextField(5);
        new IntRangeValidator(tfCmdTimeout,50,1500);
        tfCmdTimeout.setHorizontalAlignment(JTextField.RIGHT);
        tfCmdTimeout.setToolTipText("Time to wait for a reply; default: 300ms");

        // Called only after every field exists, because getECUTypeComponent and buildAdvancedPanel
        // return these fields and would hand out null if asked earlier.
        super.initComponents();
    }
}

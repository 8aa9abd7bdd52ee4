/*
 * Edits an ECMLink device manager's connection settings (ECU type, byte delay and command timeout)
 * on top of the AbstractConfigDialog base. getInstance keeps one shared dialog for one device
 * manager. The combo box lists device list ids in deviceListIds order, so a combo index maps
 * straight to an id, both when the model is written and when a byte delay default is picked.
 * updateView copies manager values into the fields and updateModel writes them back, each before
 * calling the base class.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.util.ListUtil;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.IntRangeValidator;
import com.daldeno.ecmlink.view.main.AbstractConfigDialog;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ECMLinkConfigDialog extends AbstractConfigDialog
{
    private JComboBox ecuTypeComboBox;
    private DefaultComboBoxModel ecuTypeComboModel;
    private JTextField byteDelayTextField;
    private JTextField timeoutTextField;

    /**
     * Manager whose settings are read by updateView and written by updateModel.
     */
    private ECMLinkDeviceManager deviceManager;

    // Device list ids, in the order they appear in the ECU type combo box
    private final static int[] deviceListIds =
    {
        3,
        4,
        5,
        1,
        2
    };

    /**
     * Shared instance and the manager it was made for; getInstance replaces both together.
     */
    private static ECMLinkConfigDialog dialog;
    private static ECMLinkDeviceManager dialogManager;

    // ROGUE ATTEMPT AT A SINGLETON PATTERN
    private ECMLinkConfigDialog(Frame owner, ECMLinkDeviceManager deviceMgr)
    {
        super(owner, deviceMgr);
        this.deviceManager = deviceMgr;
    }

    /**
     * Reuses the cached dialog only when the same manager object is passed; a different manager,
     * compared by identity, gets a new dialog that replaces the cached one. On reuse the owner
     * argument is ignored. Synchronized on the class so two callers cannot both create a dialog.
     */
    public static synchronized ECMLinkConfigDialog getInstance(Frame owner, ECMLinkDeviceManager deviceMgr)
    {
        if (ECMLinkConfigDialog.dialog != null && deviceMgr == ECMLinkConfigDialog.dialogManager)
            return ECMLinkConfigDialog.dialog;

        ECMLinkConfigDialog.dialog = new ECMLinkConfigDialog(owner,deviceMgr);
        ECMLinkConfigDialog.dialogManager = deviceMgr;
        return ECMLinkConfigDialog.dialog;
    }

    @Override
    protected String getConfigDialogTitle()
    {
        return "ECMLink Connection Settings";
    }

    @Override
    protected String getHelpID()
    {
        return "ecmlink.connectionsettings";
    }

    @Override
    protected void updateView()
    {
        // The combo is set first because setSelectedItem fires an action event whose listener
        // overwrites the byte delay with a default; setting the byte delay afterwards keeps the
        // manager's value. A name not in the list leaves the selection unchanged.
        ecuTypeComboBox.setSelectedItem(
            ECMLinkDeviceMap.getListDisplayName(deviceManager.getConfiguredDeviceListId()));
        byteDelayTextField.setText(
            Long.toString(deviceManager.getByteDelayMillis()));
        timeoutTextField.setText(
            Long.toString(deviceManager.getCmdTimeoutMillis()));
        super.updateView();
    }

    @Override
    protected void updateModel()
    {
        // Index to id through deviceListIds, e.g. index 3 gives id 1; with no selection the index
        // is -1 and the array access throws. Long.parseLong throws NumberFormatException for text
        // that is not a whole number.
        deviceManager.setConfiguredDeviceListId(deviceListIds[ecuTypeComboBox.getSelectedIndex()]);
            deviceManager.setByteDelayMillis(Long.parseLong(byteDelayTextField.getText()));
        deviceManager.setCmdTimeoutMillis(Long.parseLong(timeoutTextField.getText()));
        super.updateModel();
    }

    @Override
    protected void initComponents()
    {
        ecuTypeComboModel = new DefaultComboBoxModel();
        for (int i = 0; i < deviceListIds.length; i++)
            ecuTypeComboModel.addElement(ECMLinkDeviceMap.getListDisplayName(deviceListIds[i]));

        ecuTypeComboBox = new JComboBox();
        ecuTypeComboBox.setModel(ecuTypeComboModel);
        // Choosing an ECU type resets the byte delay to its default: 0 for a V3 list, 30
        // otherwise, matching the tooltip below.
        ecuTypeComboBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                JComboBox c = (JComboBox)e.getSource();
                if (ECMLinkDeviceMap.isV3List(deviceListIds[c.getSelectedIndex()]))
                    byteDelayTextField.setText("0");
                else
                    byteDelayTextField.setText("30");
            }
        });
        // Created after the listener is attached but before any later selection change can fire
        // it.
        byteDelayTextField = new JTextField(5);
        // Bounds given to the validators: 0 to 100 ms for the byte delay, 300 to 1500 ms for the
        // timeout.
        new IntRangeValidator(byteDelayTextField, 0, 100);
        byteDelayTextField.setHorizontalAlignment(JFormattedTextField.RIGHT);
        byteDelayTextField.setToolTipText("Delay between bytes; default: 30ms for V1/V2, 0ms for V3");
        timeoutTextField = new JTextField(5);
        new IntRangeValidator(timeoutTextField, 300, 1500);
        timeoutTextField.setHorizontalAlignment(JFormattedTextField.RIGHT);
        timeoutTextField.setToolTipText("Time to wait for a reply; default: 300ms");

        // The base initialization runs only after all three fields exist.
        super.initComponents();
    }

    @Override
    protected JPanel buildAdvancedPanel()
    {
        // Six columns: indent, right-aligned label, gap, field, gap, and a glue column that holds
        // the "ms" unit labels and takes spare width.
        ArrayList colSpecList = new ArrayList();
        colSpecList.add(DialogUtil.INDENT_COLSPEC);
        colSpecList.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
        colSpecList.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecList.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
        colSpecList.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
        colSpecList.add(DialogUtil.GLUE_COLSPEC);

        final RowSpec defaultRowSpec      = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        final RowSpec separatorGapRowSpec = DialogUtil.SEPARATOR_GAP_ROWSPEC;
        final RowSpec relatedGapRowSpec   = DialogUtil.RELATED_GAP_ROWSPEC;
        ArrayList rowSpecList = new ArrayList();
        // Each setting takes a content row and a gap, so content sits on odd rows 1, 3 and 5;
        // hence row starts at 1 and steps by 2.
        ListUtil.add(rowSpecList, defaultRowSpec, separatorGapRowSpec);   // Separator
        ListUtil.add(rowSpecList, defaultRowSpec, relatedGapRowSpec);     // Byte delay
        ListUtil.add(rowSpecList, defaultRowSpec, relatedGapRowSpec);     // Timeout
        ListUtil.add(rowSpecList, defaultRowSpec);                        // End
        FormLayout fl = DialogUtil.createFormLayout(colSpecList, rowSpecList);

        PanelBuilder formBuilder = new PanelBuilder(fl);

        CellConstraints cc = new CellConstraints();

        int row = 1;
        // The separator spans all six columns.
        formBuilder.addSeparator("Advanced", cc.xyw(1, row, 6));
        row += 2;
        formBuilder.addLabel("Byte delay:",           cc.xy(2, row));
        formBuilder.add(byteDelayTextField,           cc.xy(4, row));
        formBuilder.addLabel("ms",                    cc.xy(6, row));
        row += 2;
        formBuilder.addLabel("Timeout:",              cc.xy(2, row));
        formBuilder.add(timeoutTextField,             cc.xy(4, row));
        formBuilder.addLabel("ms",                    cc.xy(6, row));

        return formBuilder.getPanel();
    }

    @Override
    protected Component getECUTypeComponent()
    {
        return ecuTypeComboBox;
    }

}

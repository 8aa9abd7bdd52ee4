/*
 * Builds an info tab showing the connection state and identity of the ECMLink device, plus a
 * column of buttons for connect, configure and the two live tabs. The constructor sets the adapter
 * and manager fields and then calls build(). buildDeviceStatusPanel creates the value labels and
 * fills them through populateStatusLabels, which reads the device manager's current state.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.control.AbstractDeviceInfoTab;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Small tab showing basic device status.
 */
public class ECMLinkDeviceInfoTab extends AbstractDeviceInfoTab {

    JLabel lblConnectionStatus;
    JLabel lblDeviceDesc;
    JLabel lblSerialNum;
    JLabel lblFirmwareVersion;
    JLabel lblBootID;

    final ECMLinkUIAdapter uiAdapter;
    final ECMLinkDeviceManager deviceManager;

    public ECMLinkDeviceInfoTab(ECMLinkUIAdapter uiAdapter, ECMLinkDeviceManager deviceManager) {
        super(deviceManager);
        this.uiAdapter = uiAdapter;
        this.deviceManager = deviceManager;
        // Both fields are assigned before build(), since the panel builders read uiAdapter and
        // deviceManager.
        this.build();
    }

    protected String getDeviceTabName() {
        return "ECMLink Info";  //TODO: embed
    }

    protected String getDeviceTabToolTip() {
        return "Basic status and control functionality for the ECMLink device manager";  //TODO: embed
    }

    protected JComponent buildBtnStackPanel() {
        ButtonStackBuilder bldr = new ButtonStackBuilder();

        // The button uses the shared connect action, so it follows the connect/disconnect
        // switching done by ECMLinkActions.setConnectedState.
        this.connectBtn = DialogUtil.createListButton(uiAdapter.getActions().getConnectAction(), null, true);
        bldr.addGridded(connectBtn);
        // These buttons are created from registered action ids, with false passed as the flag
        // argument.
        bldr.addGridded(DialogUtil.createListButton(ECMLinkActions.ECMLINK_CONFIGURE_ID, false));
        bldr.addGridded(DialogUtil.createListButton(ECMLinkActions.ECMLINK_LIVE_SETTINGS_ID, false));
        bldr.addGridded(DialogUtil.createListButton(ECMLinkActions.ECMLINK_LIVE_DIRECT_ACCESS_ID, false));

        return bldr.getPanel();
    }

    protected JComponent buildDeviceStatusPanel() {
        lblConnectionStatus = new JLabel();
        lblDeviceDesc = new JLabel();
        lblSerialNum = new JLabel();
        lblFirmwareVersion = new JLabel();
        lblBootID = new JLabel();

        // The labels must exist before this call, which gives them their initial text.
        this.populateStatusLabels();

        // Columns are a right-aligned caption, a 3dlu gap, and a left-aligned value at least 80dlu
        // wide that grows. Rows alternate content and 3dlu gaps, so content sits in rows 1, 3, 5,
        // 7 and 9.
        FormLayout layout = new FormLayout(
            "r:d, 3dlu, l:max(80dlu;d):g",
            "p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p");

        PanelBuilder bldr = new PanelBuilder(layout);

        CellConstraints cc = new CellConstraints();

        int row = 1;
        bldr.addLabel("Connection status:", cc.xy(1, row));
        bldr.add(lblConnectionStatus, cc.xy(3, row));

        // Steps by two to skip the gap row.
        row += 2;
        bldr.addLabel("Device type:", cc.xy(1, row));
        bldr.add(lblDeviceDesc, cc.xy(3, row));

        row += 2;
        bldr.addLabel("Serial number:", cc.xy(1, row));
        bldr.add(lblSerialNum, cc.xy(3, row));

        row += 2;
        bldr.addLabel("Firmware version:", cc.xy(1, row));
        bldr.add(lblFirmwareVersion, cc.xy(3, row));

        row += 2;
        bldr.addLabel("Boot version:", cc.xy(1, row));
        bldr.add(lblBootID, cc.xy(3, row));

        return bldr.getPanel();
    }

    protected void populateStatusLabels() {
        // When connected, any exception while querying the device sets all four value labels to
        // ERROR, while the status still reads CONNECTED. V1/V2 devices show N/A for the boot
        // version.
        if (deviceManager.isConnected()) {
            lblConnectionStatus.setText("CONNECTED");
            try {
                int deviceId = deviceManager.getConnectedDeviceId();
                lblDeviceDesc.setText(ECMLinkDeviceMap.getDeviceDisplayName(deviceId));
                lblSerialNum.setText(XFormatter.toHex4(deviceManager.getConnectedSerialNum()));
                lblFirmwareVersion.setText(ECMLinkDeviceMap.getDeviceVersionString(deviceId, deviceManager.getConnectedFirmwareId()));
                if (ECMLinkDeviceMap.isV1V2Device(deviceId)) {
                    lblBootID.setText("N/A");
                } else {
                    lblBootID.setText(ECMLinkDeviceMap.getDeviceVersionString(deviceId, deviceManager.getConnectedBootId()));
                }
            } catch (Exception ex) {
                lblDeviceDesc.setText("ERROR");
                lblSerialNum.setText("ERROR");
                lblFirmwareVersion.setText("ERROR");
                lblBootID.setText("ERROR");
            }
        } else {
            lblConnectionStatus.setText("NOT CONNECTED");
            lblDeviceDesc.setText("N/A");
            lblSerialNum.setText("N/A");
            lblFirmwareVersion.setText("N/A");
            lblBootID.setText("N/A");
        }
    }
}

/*
 * Builds the Mitsubishi info tab. It holds a button stack, a status grid of connection, device,
 * definition and config IDs, and, below the common center panel, a slot for the per-definition
 * MitsuControlPanel. The constructor calls build and then applies the manager's current connection
 * state, so the slot is filled at once when the device is already connected. On each connect
 * change the tab reads the definition ID. It keeps the existing control panel when that panel was
 * built for the same definition, and otherwise swaps in a new panel over a new MitsuControlRecord.
 */
package com.daldeno.ecmlink.control.mitsu;

import com.daldeno.ecmlink.control.AbstractDeviceInfoTab;
import com.daldeno.ecmlink.device.DeviceMap;
import com.daldeno.ecmlink.device.mitsu.MitsuControlRecord;
import com.daldeno.ecmlink.device.mitsu.MitsuDeviceManager;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.view.mitsu.MitsuResources;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The tab panel that provides basic functionality and control for a Mitsubishi device, such as connecting/disconnecting.
 */
public class MitsuDeviceInfoTab extends AbstractDeviceInfoTab
{
    // The status labels
    JLabel lblConnectionStatus;
    JLabel lblDeviceID;
    JLabel lblDefinitionID;
    JLabel lblConfigID;

    /**
     * Source of the connection state and IDs for the labels, and of every MitsuControlRecord built
     * here.
     */
    private final MitsuDeviceManager deviceManager;
    private JPanel mainPanel;
    /**
     * Placeholder in row 3 of mainPanel until a MitsuControlPanel replaces it; setControlPanel
     * never lets it become null.
     */
    private JPanel controlPanel = new JPanel();

    public MitsuDeviceInfoTab(MitsuDeviceManager deviceManager)
    {
        super(deviceManager);
        this.deviceManager = deviceManager;
        // Must come before connectStatusChanged, because setControlPanel works on mainPanel, which
        // is only set in buildMainCenterPanel.
        build();
        // Apply the current connection status
        connectStatusChanged(deviceManager.isConnected());
    }

    protected String getDeviceTabName()
    {
        return "Mitsu Info";
    }

    protected String getDeviceTabToolTip()
    {
        return "Basic status and control functionality for the Mitsubishi device manager";
    }

    protected JComponent buildBtnStackPanel()
    {
        ButtonStackBuilder builder = new ButtonStackBuilder();

        // Stored in the inherited connectBtn; it is the only button here built from an Action
        // rather than from an id string.
        connectBtn = DialogUtil.createListButton(MitsuResources.getAction("mitsuConnect"), null, true);
        builder.addGridded(connectBtn);
        builder.addGridded(DialogUtil.createListButton("mitsuConfigure", false));
        builder.addGridded(DialogUtil.createListButton("capturedValues", false));
        return builder.getPanel();
    }

    protected JComponent buildMainCenterPanel()
    {
        // Row 1 holds the common panel at preferred height; row 3 grows and fills, so the control
        // panel gets the leftover space.
        FormLayout layout = new FormLayout("f:d:g", "p, 6dlu, f:d:g");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // The superclass takes care of a lot of the stuff common to all device types
        builder.add(super.buildMainCenterPanel(), cc.xy(1, 1));
        builder.add(controlPanel, cc.xy(1, 3));
        mainPanel = builder.getPanel();

        return mainPanel;
    }

    /**
     * Synchronized so two swaps cannot interleave their remove and add; a null argument becomes an
     * empty panel, so controlPanel is never null.
     */
    protected synchronized void setControlPanel(JPanel ctlPnl)
    {
        CellConstraints cc = new CellConstraints();
        // Make sure the panel always exists
        if (ctlPnl == null)
            ctlPnl = new JPanel();
        // The old panel has to come out first because both panels occupy cell (1,3).
        mainPanel.remove(controlPanel);
        mainPanel.add(ctlPnl, cc.xy(1, 3));
        controlPanel = ctlPnl;
    }

    protected void connectStatusChanged(boolean connected)
    {
        if (connected)
        {
            // When the ID comes back as -1, the tab treats the link as not connected and leaves
            // the current control panel in place.
            int id = deviceManager.getSafeDefinitionID();
            // See if the definition ID is even found first
            if (id == -1)
                connected = false;
            else // We can set the new control panel, if necessary
            {
                // See if we need to replace the control panel
                if (controlPanel instanceof MitsuControlPanel)
                {
                    // The existing panel and record are kept when reconnecting with the same
                    // definition.
                    if (((MitsuControlPanel) controlPanel).getControlRecord().getDefinitionId() == id)
                    {
                        super.connectStatusChanged(connected);
                        return;
                    }
                }

                // OK, we don't have a definition yet or it's different
                setControlPanel(new MitsuControlPanel(new MitsuControlRecord(deviceManager, id)));
            }
        }
        // Forwards the possibly downgraded flag, so a -1 definition ID is shown as disconnected.
        super.connectStatusChanged(connected);
    }


    protected JComponent buildDeviceStatusPanel()
    {
        // The labels are created and filled before they are laid out, so the panel shows current
        // values when first displayed.
        lblConnectionStatus = new JLabel();
        lblDeviceID = new JLabel();
        lblDefinitionID = new JLabel();
        lblConfigID = new JLabel();

        populateStatusLabels();

        FormLayout layout = new FormLayout("r:d, 3dlu, l:max(80dlu;d):g", "p, 3dlu, p, 3dlu, p, 3dlu, p");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();

        // row steps by 2 to skip the 3dlu gap rows, placing the four label pairs in rows 1, 3, 5
        // and 7.
        int row = 1;
        builder.addLabel("Connection status:", cc.xy(1, row));
        builder.add(lblConnectionStatus, cc.xy(3, row));
        row += 2;
        builder.addLabel("Device ID:", cc.xy(1, row));
        builder.add(lblDeviceID, cc.xy(3, row));
        row += 2;
        builder.addLabel("Definition ID:", cc.xy(1, row));
        builder.add(lblDefinitionID, cc.xy(3, row));
        row += 2;
        builder.addLabel("Config ID:", cc.xy(1, row));
        builder.add(lblConfigID, cc.xy(3, row));

        return builder.getPanel();
    }

    protected void populateStatusLabels()
    {
        if (deviceManager.isConnected())
        {
            lblConnectionStatus.setText("CONNECTED");
            try
            {
                // If any of the three queries throws, all three labels show ERROR; a failure
                // reading the config ID also overwrites a device name already set.
                int deviceId = deviceManager.getConnectedDeviceId();
                lblDeviceID.setText(DeviceMap.getDeviceDisplayName(deviceId));
                // Definition and config IDs are formatted with XFormatter.toHex4.
                lblDefinitionID.setText(XFormatter.toHex4(deviceManager.getConnectedDefinitionID()));
                lblConfigID.setText(XFormatter.toHex4(deviceManager.getConnectedConfigID()));
            } catch (Exception e)
            {
                lblDeviceID.setText("ERROR");
                lblDefinitionID.setText("ERROR");
                lblConfigID.setText("ERROR");
            }
        } else
        {
            lblConnectionStatus.setText("NOT CONNECTED");
            lblDeviceID.setText("N/A");
            lblDefinitionID.setText("N/A");
            lblConfigID.setText("N/A");
        }
    }
}

package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.SerialPortManager;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.uif.AbstractDialog;
import com.jgoodies.uifextras.util.ActionLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This dialog allows to select the communication port to be used for communicating
 * with the ECU.
 */
public abstract class AbstractConfigDialog extends AbstractDialog
{
    /** Holds the ports available for use. */
    protected JComboBox      portComboBox;
    /** Holds the ports available for use. */
    protected DefaultComboBoxModel portComboModel;

    /** Label to configure ports. */
    protected ActionLabel configurePortsLabel;
    /** CheckBox indicating whether the configured ports are scanned for an ECU. */
    protected JCheckBox      scanPortsCheckBox;
    /** CheckBox indicating whether the last good port is remembered. */
    protected JCheckBox      rememberLastPortCheckBox;
    /** CheckBox indicating whether a connection is attempted automatically. */
    protected JCheckBox autoConnectCheckBox;
    /** CheckBox indicating whether ECU's must be polled to keep connection alive. */
    protected JCheckBox pollCheckBox;
    protected final DeviceManager lclDeviceManager;

    JComponent contentPanel;

    /** Configure ports dialog. */
	private final AbstractAction configurePortsAction = new AbstractAction()
	{
		// The combo box is refilled and the dialog resized only when the port dialog is confirmed,
		// because a cancelled edit leaves the port list unchanged.
		public void actionPerformed(ActionEvent e)
		{
			AbstractDialog dialog = new PortConfigDialog((Frame)getOwner(),
					SerialPortManager.getInstance());
			dialog.open();
			if (!dialog.hasBeenCanceled())
			{
                updatePortCombo();
				pack();
			}
		}
	};


    /** Listens for changes in the serial ports list (from OS). */
    private final PropertyChangeListener serialPortListener =
    		new PropertyChangeListener()
    		{
				// Fires on each OS port-list change while the dialog is open; pack() resizes the
				// dialog if the port names change its width.
				public void propertyChange(PropertyChangeEvent e)
				{
                    updatePortCombo();
					pack();
				}
    		};

    // Instance Creation ******************************************************

    protected AbstractConfigDialog(Frame owner, DeviceManager lclDeviceManager)
    {
        super(owner);
        this.lclDeviceManager = lclDeviceManager;
        setTitle(getConfigDialogTitle());
			// add some help
		String helpId = getHelpID();
		if (helpId != null)
		{
			HelpBroker helpBroker = MainModel.getInstance().getHelpBroker();
			if (helpBroker != null)
			{
				helpBroker.enableHelpKey(getRootPane(), helpId, null);
			}
		}

        // The trigger channel commits with TRUE, so the view is written into the device manager,
        // and flushes with FALSE, so the view is reloaded; other values are ignored. The identity
        // checks match only the canonical Boolean constants.
        getTriggerChannel().addValueChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if (evt.getNewValue() == Boolean.FALSE)
                    {
                        // copy from ECMlink model to view
                        updateView();
                    }
                    else
                    if (evt.getNewValue() == Boolean.TRUE)
                    {
                        // copy from view to ECMlink model
                        updateModel();
                    }
                }
            });

    }

    protected abstract String getConfigDialogTitle();
    protected abstract String getHelpID();
    protected abstract JPanel buildAdvancedPanel();
    protected abstract Component getECUTypeComponent();

	protected void updateView()
	{
        updatePortCombo();
		scanPortsCheckBox       .setSelected( lclDeviceManager.getDoPortScan() );
        rememberLastPortCheckBox.setSelected(lclDeviceManager.getRememberGoodPort() );
		autoConnectCheckBox     .setSelected( lclDeviceManager.getDoAutoConnect() );

		pollCheckBox            .setSelected( lclDeviceManager.getDoPoll() );
	}

    /**
     * Refills the port combo from the current port list, keeping the
     * previous selection if still present, else selecting the initial port.
     */
    private void updatePortCombo()
    {
        // Read before the model is cleared, because removeAllElements drops the selection.
        Object selectedItem = portComboBox.getSelectedItem();

        String   initialPort    = lclDeviceManager.getInitialPortId();

        // initialPort is passed in so that the returned list can take it into account.
        ArrayList portList = SerialPortManager.getInstance().getUsePortIdList(initialPort);

        portComboModel.removeAllElements();
        Iterator portIter   = portList.iterator();
        while (portIter.hasNext())
        {
            portComboModel.addElement(portIter.next());
        }
        portComboBox.setModel(portComboModel);

        if (selectedItem != null)
        {
            portComboBox.setSelectedItem(selectedItem);
        }

        // Falls back to the initial port when nothing was selected, or when the earlier selection
        // is gone from the new list (index -1).
        if ((selectedItem == null) ||
            (portComboBox.getSelectedIndex() == -1) )
        {
            portComboModel.setSelectedItem(initialPort);
        }
    }

    protected void updateModel()
	{
        // Can be null when the combo box is empty, and null is then stored as the initial port id.
        String selectedPort = (String)portComboModel.getSelectedItem();

        lclDeviceManager.setInitialPortId(selectedPort);
    	lclDeviceManager.setDoPortScan(scanPortsCheckBox.isSelected());
        lclDeviceManager.setRememberGoodPort(rememberLastPortCheckBox.isSelected());
		lclDeviceManager.setDoAutoConnect(autoConnectCheckBox.isSelected());
		lclDeviceManager.setDoPoll(pollCheckBox.isSelected());
	}

	/**
	 * Listening starts before the modal open, which returns only after close has stopped it, so a
	 * dialog that is never opened never registers. Opening twice without closing would register the
	 * listener twice.
	 */
	public void open()
	{
		SerialPortManager.getInstance().
				addPropertyChangeListener("portIdListFromOsModel",
				serialPortListener);
		super.open();
	}

	public void close()
	{
		super.close();
		SerialPortManager.getInstance().
				removePropertyChangeListener("portIdListFromOsModel",
				serialPortListener);
	}


	protected void setResizable() {
		setResizable(true);
	}


    /**
     * Builds and answers the content panel for this dialog.
     * Subclasses can override to add more composed OK/Cancel buttons and/or add
     * more buttons.
     * <p>
     * This implementation uses a synchronized pattern to ensure multiple calls
     * always answer the same content panel.
     *
     * @return the dialog's content pane
     */
    protected synchronized JComponent buildContent()
    {
        // Builds the panel only once; later calls return the cached panel, so initComponents runs
        // a single time.
        if (contentPanel == null)
        {
            // Must run before buildCenterPanel, which adds the combo box and check boxes created
            // here.
            initComponents();
            JPanel newPanel = new JPanel(new BorderLayout());
            newPanel.add(buildCenterPanel(),   BorderLayout.CENTER);
            if (getHelpID() != null)
            {
                newPanel.add(buildButtonBarWithOKCancelAnd(
                        DialogUtil.createDefaultHelpButton(getHelpID()))
                        , BorderLayout.SOUTH);
            }
            else
            {
                newPanel.add(buildButtonBarWithOKCancel()   , BorderLayout.SOUTH);
            }
            contentPanel = newPanel;
        }
        return contentPanel;
    }

	/**
	 * Build components which listen to data changes.
	 */
	protected void initComponents()
	{
        portComboModel = new DefaultComboBoxModel();
		portComboBox = new JComboBox();
        portComboBox.setModel(portComboModel);

		configurePortsLabel = new ActionLabel("", Color.BLUE, null);
		configurePortsAction.putValue(AbstractAction.NAME, "Configure ports\u2026");
		configurePortsLabel.setForeground(Color.BLUE);
		configurePortsLabel.setAction(configurePortsAction);

		scanPortsCheckBox = new JCheckBox("Scan ports for ECU");
		scanPortsCheckBox.setToolTipText("Scans all configured ports to find a valid ECU connection");
		rememberLastPortCheckBox = new JCheckBox("Remember last good port");
        autoConnectCheckBox = new JCheckBox("Automatic connect");
        autoConnectCheckBox.setToolTipText("Automatically attempts to connect any time the connection is down");
		pollCheckBox = new JCheckBox("Poll connection (keep alive)");
		pollCheckBox.setToolTipText("Periodically polls the connection to update connection status");
		// Loads the device manager settings into the new components; it needs portComboBox and
		// portComboModel, which are set above.
		updateView();
	}

    private JComponent buildCenterPanel()
    {
		ColumnSpec[] colSpecs = {
				FormFactory.PREF_COLSPEC
		};

        RowSpec[] rowSpecs = {
				DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC,
				DialogUtil.INTER_SECT_GAP_ROWSPEC,
				DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC,
				DialogUtil.INTER_SECT_GAP_ROWSPEC
		};

		FormLayout layout = new FormLayout (colSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);

        CellConstraints cc = new CellConstraints();
        // Rows 1 and 3 hold the panels, and rows 2 and 4 are the gap rows from rowSpecs.
        int x = 1;      // Holds the x position for components.
        int y = 1;      // Holds the y position for components.
        builder.add(buildBasicPanel(), cc.xy(x, y));
        x = 1;
        y = 3;
        builder.add(buildAdvancedPanel(), cc.xy(x, y));

        return builder.getPanel();
    }

	JPanel buildBasicPanel()
	{
		ArrayList colSpecs = new ArrayList();
		colSpecs.add(DialogUtil.INDENT_COLSPEC);
		colSpecs.add(DialogUtil.RIGHT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.LABEL_COMPONENT_GAP_COLSPEC);
		colSpecs.add(DialogUtil.LEFT_PREF_NOGROW_COLSPEC);
		colSpecs.add(DialogUtil.FILL_DEFAULT_GROW_COLSPEC);

		RowSpec sepRowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
		RowSpec gapRowSpec = DialogUtil.SEPARATOR_GAP_ROWSPEC;
		RowSpec rowSpec    = DialogUtil.RELATED_GAP_ROWSPEC;
		ArrayList rowSpecs = new ArrayList();

		FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);

		// Titles
		builder.appendRow(sepRowSpec); builder.appendRow(gapRowSpec);
			// Column 1 is the indent column, so the separator starts at the left edge.
			builder.setColumn(1);
			builder.addSeparator("Basic");

        // model (ECU type)
		builder.nextLine(2); builder.setColumn(2);
			builder.appendRow(sepRowSpec); builder.appendRow(rowSpec);
				builder.addLabel("Device type:");
			builder.nextColumn(2);
				builder.add( getECUTypeComponent() );

		// Initial ports
		builder.nextLine(2); builder.setColumn(2);
			builder.appendRow(sepRowSpec); builder.appendRow(rowSpec);
				builder.addLabel("Initial port:");
            builder.nextColumn(2);
                builder.add(buildPortPanel() );


		// Scan for ports
		builder.nextLine(2); builder.setColumn(4);
			builder.appendRow(sepRowSpec); builder.appendRow(rowSpec);
				builder.add(scanPortsCheckBox);

        // remember last good port
		builder.nextLine(2); builder.setColumn(4);
			builder.appendRow(sepRowSpec); builder.appendRow(rowSpec);
				builder.add(rememberLastPortCheckBox);

		// Auto connect
		builder.nextLine(2); builder.setColumn(4);
			builder.appendRow(sepRowSpec); builder.appendRow(rowSpec);
				builder.add(autoConnectCheckBox);

        // Poll connection
		builder.nextLine(2); builder.setColumn(4);
			// The last line appends no trailing gap row, so the panel ends right at the check box.
			builder.appendRow(sepRowSpec);
				builder.add(pollCheckBox);

        return builder.getPanel();
	}

    /**
     * combo box and Configure label
     */
    private final JPanel buildPortPanel()
    {
        ArrayList colSpecs = new ArrayList();
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);
        colSpecs.add(DialogUtil.RELATED_GAP_COLSPEC);
        colSpecs.add(DialogUtil.FILL_PREF_NOGROW_COLSPEC);

        RowSpec rowSpec = DialogUtil.DEFAULT_PREF_NOGROW_ROWSPEC;
        ArrayList rowSpecs = new ArrayList();

        FormLayout layout = DialogUtil.createFormLayout(colSpecs, rowSpecs);
        PanelBuilder builder = new PanelBuilder(layout);
        builder.getPanel().setOpaque(false);

        // port combo and Configure link
        builder.appendRow(rowSpec);
            builder.setColumn(1);
            builder.add( portComboBox );
            builder.nextColumn(2);
            builder.add( configurePortsLabel );

		return builder.getPanel();
    }
}

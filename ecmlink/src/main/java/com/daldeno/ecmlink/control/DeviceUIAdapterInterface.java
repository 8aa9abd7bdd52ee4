package com.daldeno.ecmlink.control;

import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.util.ActivateableInterface;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;
import com.daldeno.ecmlink.view.main.DatalogTab;

import java.io.File;
import java.util.List;

import javax.swing.Action;

/**
 * Adapts a device manager to the user interface: file opening,
 * device info tab, connection configuration and graph view actions.
 */
public abstract class DeviceUIAdapterInterface implements ActivateableInterface {

	/**
	 * Returns whether this adapter opened the given file.
	 */
	public abstract boolean openFile(File selectedFile);

	/**
	 * Returns whether this adapter handles the given device manager.
	 */
	public abstract boolean accept(DeviceManager devManager);

	public abstract boolean supportsDeviceId(int deviceId);
	
	public abstract TrackedTabPanel createDeviceInfoTab();

	public abstract Action getConnectionConfigurationAction();

	/**
	 * The edit actions offered for a graph view depend on whether the datalog can be changed.
	 */
	public abstract List getGraphViewEditActions(DatalogTab datalogTab, boolean datalogIsModifiable);

	public abstract List getGraphViewExtActions(DatalogTab datalogTab);

}

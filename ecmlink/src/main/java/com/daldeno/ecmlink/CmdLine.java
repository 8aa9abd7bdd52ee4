/*
 * Command-line connection tester. It reads an optional --port argument and restores saved settings
 * from a per-user preferences node. It then initializes data handling and the device managers, and
 * connects to the main device ten times in a row. Each attempt prints the device name, serial
 * number, firmware version and elapsed time. Settings are written back to the same node in a
 * finally block, so they are stored even when an attempt throws.
 */
package com.daldeno.ecmlink;

import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.SerialPortManager;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.UnitsModel;
import com.daldeno.ecmlink.util.XFormatter;

import java.util.prefs.Preferences;

public class CmdLine {

	private DeviceManagerFactory deviceManagerFactory;
	private SerialPortManager serialPortManager;
	private FilenameModel filenameModel;

	private void usage() {
		System.err.println("Usage: CmdLine");
		System.err.println("    --port <portname> (e.g., /dev/ttySP1)");
	}

	/**
	 * Any non-empty argument list goes ahead. Arguments other than --port are ignored, and without
	 * --port the port ID stays null, so no port is forced.
	 */
	private void _main(String[] args) {
		if (args.length == 0) {
			usage();
			return;
		}

		String portId = null;

		for (int x = 0; x < args.length; x++) {
			if (args[x].equals("--port")) {
				x++;
				portId = args[x];
			}
		}

		filenameModel = new FilenameModel();
		DataManager.setApplicationPreferencesNode(getAppPrefsNode());

		deviceManagerFactory = DeviceManagerFactory.getInstance();
		serialPortManager = SerialPortManager.getInstance();

		// restoreState dereferences the factory, port manager and filename model assigned above,
		// so it must follow them. DataManager.initialize runs only after the restore.
		restoreState();

		DataManager.initialize();

		deviceManagerFactory.startUp();

		try {
			if (portId != null) {
				serialPortManager.setForcedPortId(portId);
				System.out.println("Forcing port ID: "+portId);
			}

			// Each pass asks the factory for the main device manager, prints what it reports,
			// waits one second, then sets it disconnected before the next pass.
			for (int x = 0; x < 10; x++) {
				long startTime = System.currentTimeMillis();
				System.out.println("Attempting connection");

				ECMLinkDeviceManager dm = (ECMLinkDeviceManager)deviceManagerFactory.getMainDeviceManager();

				int mainDeviceId = dm.getConnectedDeviceId();
				System.out.println("Connected device: "+ECMLinkDeviceMap.getDeviceDisplayName(mainDeviceId));
				System.out.println("Serial number: "+XFormatter.toHex4(dm.getConnectedSerialNum()));
				System.out.println("Firmware version: "+ECMLinkDeviceMap.getDeviceVersionString(mainDeviceId, dm.getConnectedFirmwareId()));

				// Elapsed milliseconds are divided by 1000 before formatting to one decimal place;
				// for example, 2350 ms gives 2.35.
				float secs = ((float)(System.currentTimeMillis()-startTime))/1000f;
				System.out.println("Time: "+XFormatter.format(secs, 1)+" secs");

				Thread.sleep(1000);
				dm.setConnected(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			storeState();
		}
	}

	public void restoreState() {
		Preferences prefs = getAppPrefsNode();
		deviceManagerFactory.restoreFrom(prefs);
		serialPortManager.restoreFrom(prefs);
		filenameModel.restoreFrom(prefs);
		UnitsModel.getInstance().restoreFrom(prefs);
	}

	public void storeState() {
		Preferences prefs = getAppPrefsNode();
		deviceManagerFactory.storeIn(prefs);
		serialPortManager.storeIn(prefs);
		filenameModel.storeIn(prefs);
		UnitsModel.getInstance().storeIn(prefs);
	}

	/**
	 * restoreState and storeState both use this same per-user node, so values carry over between
	 * runs.
	 */
	public static Preferences getAppPrefsNode() {
		return Preferences.userRoot().node("daldeno/cmdline");
	}

	/**
	* @param args the command line arguments
	*/
	public static void main(String args[]) {
		CmdLine cmdline = new CmdLine();
		cmdline._main(args);
	}
}

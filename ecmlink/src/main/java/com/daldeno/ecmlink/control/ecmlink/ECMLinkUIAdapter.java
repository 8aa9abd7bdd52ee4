/*
 * Adds ECMLink support to the main window and routes ECMLink files and actions into tabs. accept()
 * binds an ECMLinkDeviceManager, and activate() then adds an ECU menu and toolbar buttons and
 * registers this object as a device listener, so accept must come first. Opened files are sent by
 * name suffix to probes that read a device id and, when it belongs to ECMLink, pass a foxtrot Task
 * to MainActions.handleMainFrameTask, which builds settings or direct access tabs. The live tabs
 * are cached in two fields that tabDropListener clears when a tab is removed or the device's
 * cached data changes. Saved datalogs get edit actions that reopen or reuse a tab tied to the same
 * datalog file.
 */
package com.daldeno.ecmlink.control.ecmlink;

import com.daldeno.ecmlink.control.DeviceUIAdapterInterface;
import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.DeviceListener;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DeviceMap;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.data.Dataset;
import com.daldeno.ecmlink.device.data.DeviceConfigData;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceConfigData;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceMap;
import com.daldeno.ecmlink.device.ecmlink.firmware.FirmwareHeader;
import com.daldeno.ecmlink.device.ecmlink.firmware.FirmwareUpgradeRequest;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSet;
import com.daldeno.ecmlink.device.ecmlink.records.ECMLinkConfigRecordSetFile;
import com.daldeno.ecmlink.device.exception.DeviceInvalidDataException;
import com.daldeno.ecmlink.device.records.ByteRecordSet;
import com.daldeno.ecmlink.device.records.ByteRecordSetFile;
import com.daldeno.ecmlink.device.records.ConfigRecordSet;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.device.records.RecordSetFile;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.OptionalMessageDialog;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;
import com.daldeno.ecmlink.view.ecmlink.DirectAccessTab;
import com.daldeno.ecmlink.view.ecmlink.ECMLinkResources;
import com.daldeno.ecmlink.view.ecmlink.RecordSetTab;
import com.daldeno.ecmlink.view.ecmlink.SettingsTab;
import com.daldeno.ecmlink.view.main.DatalogTab;
import com.daldeno.ecmlink.view.main.MainView;
import com.daldeno.ecmlink.view.main.MenuBarView;
import com.daldeno.ecmlink.view.main.ToolBarView;
import com.jgoodies.uif.builder.MenuBuilder;
import com.jgoodies.uif.component.ToolBarButton;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public class ECMLinkUIAdapter extends DeviceUIAdapterInterface implements DeviceListener {

	/**
	 * Set only by accept(); until then it is null, so activate, the live display methods and
	 * resetLTFT need accept to have returned true first.
	 */
	private ECMLinkDeviceManager deviceManager;
	private Logger logger = Logger.getLogger(ECMLinkUIAdapter.class.getName());
	private MainModel mainModel;
	private ECMLinkActions actions;
	private JMenu ecuMenu;
	/**
	 * At most one live settings tab and one live direct access tab are held; each is reused while
	 * its isLiveView() holds and is nulled by tabDropListener.
	 */
	private SettingsTab liveSettingsTab = null;
	private DirectAccessTab liveDirectAccessTab = null;

	public ECMLinkUIAdapter() {
		mainModel = MainModel.getInstance();
		actions = new ECMLinkActions(this);
	}

	/**
	 * Binding registers tabDropListener for "deviceCacheData", so a change in the device's cached
	 * data detaches both live tabs. Any other manager type returns false and leaves the field
	 * unchanged.
	 */
	public boolean accept(DeviceManager deviceManager) {
		if (deviceManager instanceof ECMLinkDeviceManager) {
			this.deviceManager = (ECMLinkDeviceManager) deviceManager;
			this.deviceManager.addPropertyChangeListener("deviceCacheData", tabDropListener);
			return true;
		}
		return false;
	}

	public boolean supportsDeviceId(int deviceId) {
		return ECMLinkDeviceManager.isSupportedDeviceId(deviceId);
	}

	/**
	 * The suffix test runs on the trimmed, lowercased name without a dot, so " Car.ECM " becomes
	 * "car.ecm" and goes to openSettings. False means this adapter did not take the file.
	 */
	public boolean openFile(File file) {
		String filename = file.getName().trim().toLowerCase();
		if (filename.endsWith("ecm")) {
			return openSettings(file);
		} else if (filename.endsWith("eda")) {
			return openDirectAccess(file);
		} else if (filename.endsWith("fwr")) {
			return openFirmwareRequest(file);
		} else if (filename.endsWith("efw")) {
			return openFirmwareFile(file);
		}
		return false;
	}

	/**
	 * Only the FirmwareHeader object is read, from a gzip stream, to check the device id. Any
	 * failure, such as a file that is not gzip or holds another class, is swallowed and gives
	 * false. The upgrade task opens the file again by itself, so closing this stream in finally
	 * does not affect it.
	 */
	boolean openFirmwareFile(File file) {
		boolean fileOpened = false;
		ObjectInputStream inpStream = null;
		try {
			inpStream = UpgradeFirmwareTask.openFirmwareStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))));
			FirmwareHeader header = (FirmwareHeader) inpStream.readObject();
			if (ECMLinkDeviceMap.isECMLinkDevice(header.deviceId)) {
				fileOpened = true;
				MainActions.handleMainFrameTask(new FirmwareUpgradeTask(this, file), true);
			}
		} catch (Exception e) {
			// ignore, may not be an ECMLink firmware file
		} finally {
			if (inpStream != null) {
				try {
					inpStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return fileOpened;
	}

	/**
	 * Only the device id is read here; OpenSettingsTask reloads the whole file later. Any read
	 * error gives false instead of an exception.
	 */
	public boolean openSettings(File file) {
		boolean fileOpened = false;
		DataInputStream inpStream = null;
		try {
			inpStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			int deviceId = ECMLinkConfigRecordSetFile.readDeviceId(inpStream);
			inpStream.close();
			if (ECMLinkDeviceMap.isECMLinkDevice(deviceId)) {
				fileOpened = true;
				MainActions.handleMainFrameTask(new OpenSettingsTask(this, file), false);
			}
		} catch (Exception e) {
			// ignore, may not be an ECMLink settings file
		}
		finally {
			if (inpStream != null) {
				try {
					inpStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return fileOpened;
	}

	/**
	 * Same probe as openSettings, but the id is read with the direct access file format, and the
	 * load happens later in OpenDirectAccessTask.
	 */
	public boolean openDirectAccess(File file) {
		boolean fileOpened = false;
		DataInputStream inpStream = null;
		try {
			inpStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			int deviceId = ByteRecordSetFile.readDeviceId(inpStream);
			if (ECMLinkDeviceMap.isECMLinkDevice(deviceId)) {
				fileOpened = true;
				MainActions.handleMainFrameTask(new OpenDirectAccessTask(this, file), false);
			}
		} catch (Exception e) {
			// ignore, may not be an ECMLink direct access file
		}
		finally {
			if (inpStream != null) {
				try {
					inpStream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return fileOpened;
	}

	/**
	 * No probe is made, so every "fwr" file is claimed, and read errors show up only inside the
	 * task.
	 */
	public boolean openFirmwareRequest(File file) {
		MainActions.handleMainFrameTask(new OpenFirmwareRequestTask(this, file), false);
		return true;
	}

	public JFrame getApplicationFrame() {
		return MainModel.getDefaultParentFrame();
	}

	public ECMLinkDeviceManager getAdaptedManager() {
		return deviceManager;
	}

	public ECMLinkActions getActions() {
		return actions;
	}

	/**
	 * The config record set is fetched before the branch, so the device is queried even when an
	 * existing tab is reused. A live tab still in the tab list is selected; one that was closed
	 * but not yet cleared is added back; otherwise a new tab with no parent datalog is built and
	 * watched by tabDropListener.
	 */
	public void displayLiveConfigRecordTab() throws IOException, DeviceException {
		ECMLinkConfigRecordSet configRecord = deviceManager.getConfigRecordSet();
		if (liveSettingsTab != null && liveSettingsTab.isLiveView()) {
			int tabIndex = mainModel.getTabPanelArrayList().indexOf(liveSettingsTab);
			if (tabIndex != -1) {
				mainModel.getTabPanelSelectionModel().setSelectedIndex(tabIndex);
			} else {
				addNewTab(liveSettingsTab);
			}
		} else {
			liveSettingsTab = new SettingsTab(configRecord, null);
			liveSettingsTab.addPropertyChangeListener(tabDropListener);
			addNewTab(liveSettingsTab);
		}
	}

	/**
	 * The optional usage message comes first, and cancelling it returns without any tab. Unlike
	 * the settings path, the byte record set is fetched only when a new tab has to be built.
	 */
	public void displayLiveDirectAccessTab() throws IOException, DeviceException {
		String dialogKey = "ecmlink.direct.access.usage.msg";
		if (OptionalMessageDialog.isShowingMsg(dialogKey)) {
			OptionalMessageDialog msgDialog = new OptionalMessageDialog
			(MainModel.getDefaultParentFrame(), dialogKey, ECMLinkResources.getResourceBundle());
			msgDialog.setDoCancel(true);
			msgDialog.setOkText("Continue");
			DialogUtil.safeDispatchThreadCall(msgDialog, "open");
			if (msgDialog.hasBeenCanceled()) {
				return;
			}
		}

		if (liveDirectAccessTab != null && liveDirectAccessTab.isLiveView()) {
			int tabIndex = mainModel.getTabPanelArrayList().indexOf(liveDirectAccessTab);
			if (tabIndex != -1) {
				mainModel.getTabPanelSelectionModel().setSelectedIndex(tabIndex);
			} else {
				addNewTab(liveDirectAccessTab);
			}
		} else {
			ByteRecordSet byteRecord = deviceManager.getByteRecordSet();
			liveDirectAccessTab = new DirectAccessTab(byteRecord, null);
			liveDirectAccessTab.addPropertyChangeListener(tabDropListener);
			addNewTab(liveDirectAccessTab);
		}
	}

	/**
	 * Every tab this adapter creates goes through here, always with true as the second argument to
	 * mainModel.addTab.
	 */
	private void addNewTab(RecordSetTab tab) {
		mainModel.addTab(tab, true);
	}

	/**
	 * After the optional confirm dialog, each long-term fuel trim location is set to 0x80.
	 * Exceptions from the first two propagate and skip the info message. A
	 * DeviceInvalidDataException from the third is ignored, so the reset still reports success
	 * with two trims written.
	 */
	public void resetLTFT() throws IOException, DeviceException {
		String dialogKey = "ecmlink.reset.ltft.msg";
		if (OptionalMessageDialog.isShowingMsg(dialogKey)) {
			OptionalMessageDialog msgDialog = new OptionalMessageDialog
					(MainModel.getDefaultParentFrame(), dialogKey, ECMLinkResources.getResourceBundle());
			msgDialog.setDoCancel(true);
			msgDialog.setOkText("Continue");
			DialogUtil.safeDispatchThreadCall(msgDialog, "open");
			if (msgDialog.hasBeenCanceled()) {
				return;
			}
		}
		deviceManager.setLoc8ByName("LTFuelTrim1", 0x80);    // center LT fuel trim
		deviceManager.setLoc8ByName("LTFuelTrim2", 0x80);
		try {
			deviceManager.setLoc8ByName("LTFuelTrim3", 0x80);
		} catch (DeviceInvalidDataException e) {
			// ignore
		}
		MainModel.showInfoMessage("Fuel trims have been reset.");
	}

	public TrackedTabPanel createDeviceInfoTab() {
		return new ECMLinkDeviceInfoTab(this, deviceManager);
	}

	public Action getConnectionConfigurationAction() {
		return actions.getAction("ecmlinkConfigure");
	}

	/**
	 * A live datalog tab gets the two live actions, and a tab with a saved datalog gets offline
	 * edit actions for the main and then the auxiliary config data. Any other tab gets an empty
	 * list.
	 */
	public java.util.List getGraphViewEditActions(DatalogTab tabPanel, boolean showShortLabel) {
		List returnList = new ArrayList();
		if (tabPanel.isLiveView()) {
			returnList.add(actions.getAction(showShortLabel ? "ecmlinkLiveSettingsShort" : "ecmlinkLiveSettings"));
			returnList.add(actions.getAction(showShortLabel ? "ecmlinkLiveDirectAccessShort" : "ecmlinkLiveDirectAccess"));
		} else if (tabPanel.getLastSavedDatalog() != null) {
			// add edit actions for the current and auxiliary(if any) data records
			Dataset dataSet = tabPanel.getLastSavedDatalog().getDataset();
			if (dataSet != null) {
				addGraphViewEditActions(tabPanel.getLastSavedDatalog(), dataSet.getMainConfigData(), showShortLabel,
						returnList);
				addGraphViewEditActions(tabPanel.getLastSavedDatalog(), dataSet.getAuxConfigData(), showShortLabel,
						returnList);
			}
		}
		return returnList;
	}

	/**
	 * The four adjust helpers append to one shared list in this fixed order: MAF comp, VE, WGS,
	 * TPS.
	 */
	public java.util.List getGraphViewExtActions(DatalogTab tabPanel) {
		List returnList = new ArrayList();
		AdjustActionsMAFComp.addMafAdjActions(this, tabPanel, returnList);
		AdjustActionsSDVE.addVEAdjActions(this, tabPanel, returnList);
		AdjustActionsWGS.addWGSAdjActions(this, tabPanel, returnList);
		AdjustActionsTPS.addTPSAdjActions(this, tabPanel, returnList);
		return returnList;
	}

	/**
	 * Nothing is added unless the data is ECMLink config data. The settings action is always added
	 * in that case, and the direct access action only when a byte record set is present. Each
	 * action is built with a new record set constructed from the dataset's one.
	 */
	private void addGraphViewEditActions(DatalogFile dataLog, DeviceConfigData data, boolean showShortLabel, List list) {
		if (data != null && data instanceof ECMLinkDeviceConfigData) {
			ECMLinkDeviceConfigData ecmlinkData = (ECMLinkDeviceConfigData) data;
			ECMLinkConfigRecordSet configRS = ecmlinkData.getConfigRecordSet();
			ByteRecordSet byteRS = ecmlinkData.getByteRecordSet();
			AbstractAction action = new EditRecordSetAction(this, dataLog, configRS);
			ECMLinkResources.configureAction(action, showShortLabel ? "ecmlinkOfflineSettingsShort" : "ecmlinkOfflineSettings");
			list.add(action);
			if (byteRS != null) {
				action = new EditRecordSetAction(this, dataLog, byteRS);
				ECMLinkResources.configureAction(action, showShortLabel ? "ecmlinkOfflineDirectAccessShort" : "ecmlinkOfflineDirectAccess");
				list.add(action);
			}
		}
	}

	/**
	 * The tab list is scanned in order for a tab of the matching kind whose parent datalog file is
	 * the same object (==). The first match is selected and returned, and the passed record set is
	 * then unused. Example: clicking the same edit action twice creates a tab the first time and
	 * selects it at its index i the second time.
	 */
	RecordSetTab bringForthRecordSetTab(DatalogFile file, RecordSet recordSet) {
		boolean isSettings = (recordSet instanceof ConfigRecordSet);
		ArrayList tabList = mainModel.getTabPanelArrayList();
		for (int i = 0; i < tabList.size(); i++) {
			Object obj = tabList.get(i);
			if ((isSettings && obj instanceof SettingsTab) || (!isSettings && obj instanceof DirectAccessTab)) {
				RecordSetTab tab = (RecordSetTab) obj;
				if (tab.getParentDatalogFile() == file) {
					mainModel.getTabPanelSelectionModel().setSelectedIndex(i);
					return tab;
				}
			}
		}
		RecordSetTab tab = (isSettings) ? new SettingsTab(recordSet, file) : new DirectAccessTab(recordSet, file);
		addNewTab(tab);
		return tab;
	}

	/**
	 * In live mode, displayLiveConfigRecordTab always leaves liveSettingsTab set unless it throws.
	 * Offline, the result is null when the file, its dataset or ECMLink main config data is
	 * absent.
	 */
	public SettingsTab bringForthSettingsTab(DatalogFile file, boolean isLive) throws IOException, DeviceException {
		if (isLive) {
			displayLiveConfigRecordTab();
			return liveSettingsTab;
		}
		SettingsTab settingsTab = null;
		if (file != null) {
			Dataset offlineDataset = file.getDataset();
			if (offlineDataset != null) {
				DeviceConfigData configData = offlineDataset.getMainConfigData();
				if (configData instanceof ECMLinkDeviceConfigData) {
					RecordSet recordSet = ((ECMLinkDeviceConfigData) configData).getConfigRecordSet();
					settingsTab = (SettingsTab) bringForthRecordSetTab(file, recordSet);
				}
			}
		}
		return settingsTab;
	}

	/**
	 * The ECU menu goes at the Help menu's index, so it sits just left of Help. The toolbar insert
	 * point starts one before the last component and increases after each add. Example: if the
	 * last component is at 10, the separator and three buttons go to 9 through 12, pushing the old
	 * item at 9 and the last component to the right.
	 */
	public void activate() {
		deviceManager.addDeviceListener(this);
		actions.activate();
		MainView mainView = mainModel.getMainView();
		MenuBarView menuBarView = mainView.getMenuBarView();
		JMenuBar mainMenuBar = menuBarView.getMenuBar();

		int menuIndex = mainMenuBar.getComponentIndex(menuBarView.getHelpMenu());
		mainMenuBar.add(getECUMenu(), menuIndex);
		mainMenuBar.validate();

		ToolBarView toolBarView = mainView.getToolBarView();
		JToolBar mainToolbar = toolBarView.getToolBar();
		int toolbarIndex = mainToolbar.getComponentIndex(toolBarView.getLastToolbarComponent()) - 1;
		JToolBar.Separator toolbarSep = new JToolBar.Separator(null);
		toolbarSep.setOrientation(JToolBar.VERTICAL);
		mainToolbar.add(toolbarSep, toolbarIndex++);
		mainToolbar.add(new ToolBarButton(actions.getAction("ecmlinkLiveSettings")), toolbarIndex++);
		mainToolbar.add(new ToolBarButton(actions.getAction("ecmlinkLiveDirectAccess")), toolbarIndex++);
		mainToolbar.add(new ToolBarButton(actions.getConnectAction()), toolbarIndex++);
	}

	/**
	 * The menu is built once and cached, so a second activate inserts the same JMenu instance
	 * again.
	 */
	private JMenu getECUMenu() {
		if (ecuMenu == null) {
			ecuMenu = buildECUMenu();
		}
		return ecuMenu;
	}

	private JMenu buildECUMenu() {
		MenuBuilder menuBuilder = new MenuBuilder("ECU", 'C');
		menuBuilder.add(actions.getConnectAction());
		menuBuilder.add(actions.getAction("ecmlinkLiveSettings"));
		menuBuilder.add(actions.getAction("ecmlinkLiveDirectAccess"));
		menuBuilder.addSeparator();
		menuBuilder.add(actions.getAction("ecmlinkResetLTFT"));
		menuBuilder.addSeparator();
		menuBuilder.add(MainActions.getAction("capturedValues"));
		menuBuilder.add(MainActions.getAction("startStream"));
		menuBuilder.add(MainActions.getAction("startCapture"));
		menuBuilder.addSeparator();
		menuBuilder.add(actions.getAction("ecmlinkConfigure"));
		menuBuilder.add(actions.getAction("ecmlinkFirmwareRequest"));
		menuBuilder.add(actions.getAction("ecmlinkFirmware"));
		return menuBuilder.getMenu();
	}

	/**
	 * Of the listener callbacks, only connection status is acted on, by switching the actions'
	 * enabled state; the rest are empty.
	 */
	public void connectStatus(boolean isConnected) {
		actions.setConnectedState(isConnected);
	}

	public void connectProgress(int progress) {
	}

	public void statusTextUpdate(String text) {
	}

	public void commandSendStart() {
	}

	public void commandSendEnd() {
	}

	public void commandSendEndError() {
	}

	public void connectAttemptStart() {
	}

	public void connectAttemptEnd() {
	}

	public void userRequestStart() {
	}

	public void userRequestEnd() {
	}

	/**
	 * One listener serves both live tabs and the device manager. Events from a live tab are
	 * checked first, so they never reach the cache branch; only a removal event detaches the
	 * listener and nulls that field, so the next display call builds a new tab. A
	 * "deviceCacheData" change marks both tabs as no longer live and forgets them.
	 */
	private final PropertyChangeListener tabDropListener = new PropertyChangeListener() {
		public synchronized void propertyChange(PropertyChangeEvent evt) {

			if (liveSettingsTab != null && evt.getSource() == liveSettingsTab) {
				if (evt.getNewValue() == TrackedTabPanel.STATE_TAB_REMOVED) {
					liveSettingsTab.removePropertyChangeListener(this);
					liveSettingsTab = null;
				}
			} else if (liveDirectAccessTab != null && evt.getSource() == liveDirectAccessTab) {
				if (evt.getNewValue() == TrackedTabPanel.STATE_TAB_REMOVED) {
					liveDirectAccessTab.removePropertyChangeListener(this);
					liveDirectAccessTab = null;
				}
			} else if (evt.getPropertyName() == "deviceCacheData") {
				// settings changed, this data record is no longer valid
				if (liveSettingsTab != null) {
					liveSettingsTab.setLiveView(false);
				}
				if (liveDirectAccessTab != null) {
					liveDirectAccessTab.setLiveView(false);
				}
				liveSettingsTab = null;
				liveDirectAccessTab = null;
			}
		}
	};

	/**
	 * Opens or selects the tab for one record set of one datalog file when the action fires.
	 */
	static class EditRecordSetAction extends AbstractAction {
		final DatalogFile file;
		final RecordSet recordSet;
		private final ECMLinkUIAdapter adapter;

		public EditRecordSetAction(ECMLinkUIAdapter adapter, DatalogFile file, ECMLinkConfigRecordSet recordSet) {
			this.adapter = adapter;
			this.file = file;
			this.recordSet = new ECMLinkConfigRecordSet(recordSet);
		}

		public EditRecordSetAction(ECMLinkUIAdapter adapter, DatalogFile file, ByteRecordSet recordSet) {
			this.adapter = adapter;
			this.file = file;
			this.recordSet = new ByteRecordSet(recordSet);
		}

		public void actionPerformed(ActionEvent e) {
			adapter.bringForthRecordSetTab(file, recordSet);
		}
	}

	static class OpenFirmwareRequestTask extends Task {
		File file;
		private final ECMLinkUIAdapter adapter;

		OpenFirmwareRequestTask(ECMLinkUIAdapter adapter, File file) {
			this.adapter = adapter;
			this.file = file;
		}

		/**
		 * The request is read, summarized in an info message, and its directory is remembered.
		 * Then a settings tab and a direct access tab are opened from the request's record sets,
		 * with no datalog parent and no tabDropListener.
		 */
		public Object run() throws Exception {
			FirmwareUpgradeRequest fwRequest = FirmwareUpgradeRequest.read(file);
			MainModel.showInfoMessage
					("Opening firmware request.\n" +
					 "      Device type: " + DeviceMap.getDeviceDisplayName(fwRequest.deviceId) + '\n' +
					 "      Serial number: " + XFormatter.toHex4(fwRequest.serialNum) + '\n' +
					 "      Firmware version: " +
					 ECMLinkDeviceMap.getDeviceVersionString(fwRequest.deviceId, fwRequest.firmwareId)
					);
			adapter.mainModel.getFilenameModel().setLastDeviceSettingsDirectory(file.getParent());
			SettingsTab settingsTab = new SettingsTab(fwRequest.configRS);
			adapter.addNewTab(settingsTab);
			DirectAccessTab directAccessTab = new DirectAccessTab(fwRequest.byteRS);
			adapter.addNewTab(directAccessTab);

			return null;
		}
	}

	static class OpenDirectAccessTask extends Task {
		File file;
		private final ECMLinkUIAdapter adapter;

		OpenDirectAccessTask(ECMLinkUIAdapter adapter, File file) {
			this.adapter = adapter;
			this.file = file;
		}

		/**
		 * The directory is remembered only after the load succeeds, so a failed load leaves the
		 * last settings directory unchanged.
		 */
		public Object run() throws Exception {
			RecordSetFile opendRecord = ByteRecordSetFile.load(file);
			adapter.mainModel.getFilenameModel().setLastDeviceSettingsDirectory(file.getParent());
			DirectAccessTab tabPanel = new DirectAccessTab(opendRecord);
			adapter.addNewTab(tabPanel);
			return null;
		}
	}

	static class OpenSettingsTask extends Task {
		File file;
		private final ECMLinkUIAdapter adapter;

		OpenSettingsTask(ECMLinkUIAdapter adapter, File file) {
			this.adapter = adapter;
			this.file = file;
		}

		/**
		 * Same order as the direct access task: load the settings file, remember its directory,
		 * then add the tab.
		 */
		public Object run() throws Exception {
			RecordSetFile opendRecord = ECMLinkConfigRecordSetFile.load(file);
			adapter.mainModel.getFilenameModel().setLastDeviceSettingsDirectory(file.getParent());
			SettingsTab tabPanel = new SettingsTab(opendRecord);
			adapter.addNewTab(tabPanel);
			return null;
		}
	}

	static class FirmwareUpgradeTask extends Task {
		File file;
		private final ECMLinkUIAdapter adapter;

		public FirmwareUpgradeTask(ECMLinkUIAdapter adapter, File file) {
			this.adapter = adapter;
			this.file = file;
		}

		/**
		 * A new UpgradeFirmwareTask is built for the bound device manager on each run, and the
		 * firmware file is reflashed from its path, read again from disk.
		 */
		public Object run() throws Exception {
			UpgradeFirmwareTask upgradeTask = new UpgradeFirmwareTask
					(adapter.getAdaptedManager());
			upgradeTask.doReflash(file);
			return null;
		}
	}
}

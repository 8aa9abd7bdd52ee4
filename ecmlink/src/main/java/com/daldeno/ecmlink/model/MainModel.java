/*
 * Holds the application's one top-level model. getInstance creates it on first use and runs
 * initialize, which builds the filename, tab-selection and action models, registers the device UI
 * adapters, restores preferences, and wires up the closing and error-message listeners. Setters
 * fire bound property changes that views observe. restoreState reads the preference-backed flags,
 * and storeState writes them back when the application closes. The tab methods work on the tabbed
 * pane of the view passed to registerMainView, so that call must come first, and they keep
 * mainTabSelectionModel's index in step as tabs are removed and inserted.
 */
package com.daldeno.ecmlink.model;

import com.daldeno.ecmlink.control.DeviceUIController;
import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.control.MainPanelController;
import com.daldeno.ecmlink.control.ecmlink.ECMLinkUIAdapter;
import com.daldeno.ecmlink.control.mitsu.MitsuUIAdapter;
import com.daldeno.ecmlink.device.DeviceManager;
import com.daldeno.ecmlink.device.DeviceManagerFactory;
import com.daldeno.ecmlink.device.SerialPortManager;
import com.daldeno.ecmlink.device.data.DataManager;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;
import com.daldeno.ecmlink.util.ui.TrackedTabbedPane;
import com.daldeno.ecmlink.view.main.MainView;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.uif.application.Application;
import com.jgoodies.uif.application.ApplicationAdapter;
import com.jgoodies.uif.application.ApplicationEvent;
import com.jgoodies.uif.lazy.BackgroundLoader;
import com.jgoodies.uif.lazy.Preparable;
import com.jgoodies.uifextras.convenience.SetupManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SingleSelectionModel;

/**
 * Primary singleton model that ties together other related models,
 * handles prefs, app events, and other assorted tasks. 
 */
public class MainModel extends Model
{
	// functional models
	private DeviceManagerFactory deviceManagerFactory;
	private SerialPortManager serialPortManager;
	/**
	 * Created lazily under this object's lock by getPrimaryStatusBarModel, so read it through that
	 * method.
	 */
	private StatusBarModel primaryStatusBarModel;
	private FilenameModel filenameModel;

	private MainActions mainActions;
	private MainView mainView;
	private MainPanelController mainPanelController;
	private DeviceUIController deviceUIController;

	/**
	 * Holds the selected tab index for the view's tabs, where -1 means nothing is selected; the
	 * tab methods below check for that value.
	 */
	private DefaultSingleSelectionModel mainTabSelectionModel;
	
	/**
	 * Restored from and stored to user preferences, keyed by the matching PROPERTYNAME strings.
	 */
	private boolean showBackgroundStatus, showDeviceTabsAtStartup, showToolbar;

	private HelpBroker helpBroker;
	private HelpSet helpSet;

	// not automatically stored in prefs; set based on current state of application
	private boolean mainDeviceTabShown; 
	private boolean auxDeviceTabShown; 

	private boolean liveDatalogTabShown;

	private boolean mainInputDisabled;
	
	public static final String PROPERTYNAME_SHOW_BACKGROUND_STATUS = "showBackgroundStatus";
	public static final String PROPERTYNAME_SHOW_DEVICE_TABS_AT_STARTUP = "showDeviceTabsAtStartup";
	public static final String PROPERTYNAME_SHOW_TOOLBAR = "showToolbar";
	public static final String PROPERTYNAME_MAIN_DEVICE_TAB_SHOWN = "mainDeviceTabShown";
	public static final String PROPERTYNAME_AUX_DEVICE_TAB_SHOWN = "auxDeviceTabShown";
	public static final String PROPERTYNAME_LIVE_DATALOG_TAB_SHOWN = "liveDatalogTabShown";
	public static final String PROPERTYNAME_MAIN_INPUT_DISABLED = "mainInputDisabled";

	private static final boolean DEFAULT_SHOW_BACKGROUND_STATUS = true;
	private static final boolean DEFAULT_SHOW_WELCOME_TAB = true;
	private static final boolean DEFAULT_SHOW_TOOLBAR = true;

	private static MainModel instance; // sole instance
	private Logger logger = Logger.getLogger(MainModel.class.getName());


	private MainModel() {
	}
	
	/**
	 * The order matters: the factory, port manager and filename model must exist before
	 * restoreState reads into them, and both controllers must exist before initEventHandling calls
	 * them.
	 */
	private void initialize() {
		filenameModel = new FilenameModel();
		mainTabSelectionModel = new DefaultSingleSelectionModel();
		mainActions = new MainActions();
		deviceManagerFactory = DeviceManagerFactory.getInstance();
		DeviceUIController.addKnownUIAdapter( new ECMLinkUIAdapter());
		DeviceUIController.addKnownUIAdapter( new MitsuUIAdapter() );
		serialPortManager = SerialPortManager.getInstance();
		mainPanelController = new MainPanelController();
		deviceUIController = new DeviceUIController();
		
		restoreState();
		initEventHandling();

		// Error requests fired through the bridge are shown here as dialogs. The bridge fires each
		// record and then null, and the null firing is ignored.
		MainModelBridge.getInstance().addPropertyChangeListener(MainModelBridge.PROPERTYNAME_SHOW_ERROR_MESSAGE,
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
			        if (evt.getNewValue() != null) {
			        	MainModelBridge.ErrorMessageRecord er = (MainModelBridge.ErrorMessageRecord)evt.getNewValue();
			        	showErrorMessage(er.message, er.title);
					}
				}
			}
		);

	}


	/**
	 * The preferences node is handed to DataManager at once, so it is already set before
	 * DataManager.initialize is queued on the loader.
	 */
	public void addInitializers(BackgroundLoader loader)
	{
		loader.add(getMainActions().createInitializer());
		DataManager.setApplicationPreferencesNode(Application.getUserPreferences());
		loader.add( new Preparable() {
			public void prepare() {
				DataManager.initialize();
			}
		});
		
	}

	/**
	 * instance is assigned before initialize runs, so any getInstance call made during
	 * initialization returns this same object instead of building another.
	 */
	public static MainModel getInstance()
	{
		if (instance == null) {
			instance = new MainModel();
			instance.initialize();
		}
		return instance;
	}

	private void initEventHandling() {
		Application.addApplicationListener(new ApplicationClosingHandler());
		mainPanelController.initEventHandling();
		deviceUIController.initEventHandling();
	}

	/**
	 * Both tab flags follow the showDeviceTabsAtStartup preference. The aux flag stays unchanged
	 * when the factory has no aux device manager.
	 */
	public void startUp() {

		deviceManagerFactory.startUp();
		setMainDeviceTabShown(getShowDeviceTabsAtStartup());
		setAuxDeviceTabShown(getShowDeviceTabsAtStartup());
	}
	
	public void registerMainView(MainView view) {
		this.mainView = view;
	}

	public DeviceUIController getDeviceUIController() {
		return deviceUIController;
	}

	/**
	 * On first use this finds the help set named Help with a null class loader and caches its
	 * broker. If that fails, it logs the error and returns null; helpBroker stays null, so the
	 * next call tries again.
	 */
	public HelpBroker getHelpBroker()
	{
		if (helpBroker == null) {
	        try {
		        URL url = HelpSet.findHelpSet(null,"Help");
	        	helpSet = new HelpSet(null,url);
			} catch (HelpSetException e) {
				logger.warning(e.getLocalizedMessage());
				return null;
			}
	        helpBroker = helpSet.createHelpBroker();
		}
		return helpBroker;
	}
	
	
	public static void showInfoMessage(String info)
	{
		JOptionPane.showMessageDialog(getDefaultParentFrame(), info);		
	}
	
	public static void showErrorMessage(String errMsg, String errTitle)
	{
		JOptionPane.showMessageDialog(getDefaultParentFrame(), errMsg, errTitle, JOptionPane.ERROR_MESSAGE);
	}
	
	
	public static JFrame getDefaultParentFrame()
	{
		return Application.getDefaultParentFrame();
	}
	
	public MainView getMainView()
	{
		return mainView;
	}

	public MainActions getMainActions()
	{
		return mainActions;
	}

	// only the main device manager has a status bar model
	public StatusBarModel getStatusBarModelFor(DeviceManager devmgr)
	{
        // Managers are compared by identity, so any manager other than the main one, including the
        // aux one, gets null.
        if (deviceManagerFactory.getMainDeviceManager() == devmgr)  return getPrimaryStatusBarModel();
        return null;
	}
	
	public synchronized StatusBarModel getPrimaryStatusBarModel()
	{
		if (primaryStatusBarModel == null) {
			primaryStatusBarModel = new StatusBarModel(true);
		}
		return primaryStatusBarModel;
	}

	public SingleSelectionModel getTabPanelSelectionModel()
	{
		return mainTabSelectionModel;
	}

	public ArrayList getTabPanelArrayList()
	{
        return mainView.getTabs(); 
	}

	/**
	 * With no selection the index is -1, and closeTabAt treats that as nothing to close.
	 */
	public void closeCurrentTab() {
		closeTabAt(mainTabSelectionModel.getSelectedIndex());
	}

	/**
	 * Selection wraps around. With 4 tabs, moving forward from index 3 goes to 0, and moving back
	 * from 0 goes to 3. With nothing selected, the first tab is chosen if one exists, whatever the
	 * direction.
	 */
	public void advanceTabSelection(boolean GoForward) {
		
		TrackedTabbedPane paneltabs = mainView.getTabbedPane();
		int curIndex = mainTabSelectionModel.getSelectedIndex();
		if (curIndex == -1) {
			if (paneltabs.getTabCount() > 0) {
				mainTabSelectionModel.setSelectedIndex(0);
			}
		} else {
			int nextIndex = curIndex + (GoForward?1:-1);
			if (nextIndex < 0) {
				nextIndex = paneltabs.getTabCount()-1;
			} else if (nextIndex >= paneltabs.getTabCount()) {
				nextIndex = 0; 
			}
			mainTabSelectionModel.setSelectedIndex(nextIndex);
		}
	}

	/**
	 * After removal, the tab that slid into the closed tab's index is selected. If the closed tab
	 * was the last one, the new last tab is chosen instead: closing index 2 of 3 tabs leaves 2
	 * tabs, so index 1 is selected. When no tabs remain, the selection model is left as it was.
	 */
	public void closeTabAt(int index)
	{
		TrackedTabbedPane paneltabs = mainView.getTabbedPane();

		if (index == -1) return;

		paneltabs.removeTabAt(index);
		
		int count = paneltabs.getTabCount();
		int newSelIdx = -1;
		if (index < count) {
			newSelIdx = index; // select the tab to the right of the closed tab (current idx)
		} else if (count > 0) {
			newSelIdx = count - 1; // no more on the right; choose left
		}

		if (newSelIdx != -1) {
			// move user focus to the new tab being selected
			paneltabs.getComponentAt(newSelIdx).getParent().requestFocus();
			mainTabSelectionModel.setSelectedIndex(newSelIdx);
		}

	}
	
	public void addTab(TrackedTabPanel panel, boolean selectAfterAdd)
	{
		TrackedTabbedPane paneltabs = mainView.getTabbedPane();
		paneltabs.add(panel);
		// The index is looked up after adding and then passed to the close-button hook and, when
		// asked for, to the selection model.
		int insertindex = paneltabs.indexOfTab(panel);
		setOptionalTabCloseButton(insertindex,panel);

		if (selectAfterAdd) {
			mainTabSelectionModel.setSelectedIndex(insertindex);
		}

	}
	
	/**
	 * Unlike closeTabAt, this removes the panel without moving focus or picking a new selection. A
	 * null panel, or one not found among the tabs, is ignored.
	 */
	public void findAndCloseTab(TrackedTabPanel newpanel)
	{
		if (newpanel == null) return;

		TrackedTabbedPane paneltabs = mainView.getTabbedPane();

		// see if already exists
		int index = paneltabs.indexOfTab(newpanel);
		if (index != -1) {
			paneltabs.removeTabAt(index);
		}

	}
	
	/**
	 * A panel that is already present keeps its place and is only selected. insertAtLeft matters
	 * only when the panel is added.
	 */
	public void addOrMakeActiveTab(TrackedTabPanel newpanel, boolean insertAtLeft)
	{
		TrackedTabbedPane paneltabs = mainView.getTabbedPane();
	
		// see if already exists
		int index = paneltabs.indexOfTab(newpanel);
		if (index == -1) {
			// not found, so add
			if (insertAtLeft) {
				paneltabs.add(newpanel,0);
				index = 0;
			} else {
				paneltabs.add(newpanel);
				index = paneltabs.indexOfTab(newpanel);
			}
			setOptionalTabCloseButton(index,newpanel);
		}

		// make this the active tab
		mainTabSelectionModel.setSelectedIndex(index);
	}
	
	private void setOptionalTabCloseButton(int insertindex, TrackedTabPanel newpanel)
	{
		
	}
	
	public FilenameModel getFilenameModel()
	{
		return filenameModel;
	}

	public boolean getShowBackgroundStatus()
	{
		return this.showBackgroundStatus;
	}

	public void setShowBackgroundStatus(boolean showBackgroundStatus)
	{
		boolean oldValue = this.showBackgroundStatus;
		this.showBackgroundStatus = showBackgroundStatus;
		// The boolean overload fires no event when the old and new values are equal, so listeners
		// only see real changes.
		firePropertyChange(PROPERTYNAME_SHOW_BACKGROUND_STATUS, oldValue, showBackgroundStatus);
	}

	public boolean getShowDeviceTabsAtStartup()
	{
		return this.showDeviceTabsAtStartup;
	}

	public void setShowDeviceTabsAtStartup(boolean showDeviceTabsAtStartup)
	{
		boolean oldValue = this.showDeviceTabsAtStartup;
		this.showDeviceTabsAtStartup = showDeviceTabsAtStartup;
		firePropertyChange(PROPERTYNAME_SHOW_DEVICE_TABS_AT_STARTUP, oldValue, showDeviceTabsAtStartup);
	}

	public boolean getShowToolbar()
	{
		return showToolbar;
	}

	public void setShowToolbar(boolean showToolbar)
	{
		boolean oldValue = this.showToolbar;
		this.showToolbar = showToolbar;
		firePropertyChange(PROPERTYNAME_SHOW_TOOLBAR, oldValue, showToolbar);
	}

	
	public boolean getLiveDatalogTabShown()
	{
		return liveDatalogTabShown;
	}
	public void setLiveDatalogTabShown(boolean liveSupport)
	{
		boolean oldValue = this.liveDatalogTabShown;
		this.liveDatalogTabShown = liveSupport;
		// Passing null as the old value makes the event fire on every call, even when the flag is
		// unchanged.
		firePropertyChange(PROPERTYNAME_LIVE_DATALOG_TAB_SHOWN, null, new Boolean(liveSupport));
	}

	
	public boolean getMainDeviceTabShown()
	{
		return mainDeviceTabShown;
	}

	public void setMainDeviceTabShown(boolean mainDeviceTabShown)
	{
		this.mainDeviceTabShown = mainDeviceTabShown;
		// As in setLiveDatalogTabShown, the event fires on every call.
		firePropertyChange(PROPERTYNAME_MAIN_DEVICE_TAB_SHOWN, null, new Boolean(mainDeviceTabShown));
	}

	public boolean getAuxDeviceTabShown()
	{
		return auxDeviceTabShown;
	}

	public void setAuxDeviceTabShown(boolean auxDeviceTabShown)
	{
		// Without an aux device manager the call is dropped: the flag keeps its value and no event
		// fires.
		if (deviceManagerFactory.getAuxDeviceManager() == null) return; // don't allow selection

		this.auxDeviceTabShown = auxDeviceTabShown;
		firePropertyChange(PROPERTYNAME_AUX_DEVICE_TAB_SHOWN, null, new Boolean(auxDeviceTabShown));
	}
	
	
	public boolean getMainInputDisabled() {
		return mainInputDisabled;
	}

	public void setMainInputDisabled(boolean mainInputDisabled)
	{
		boolean oldValue = this.mainInputDisabled;
		this.mainInputDisabled = mainInputDisabled;
		firePropertyChange(PROPERTYNAME_MAIN_INPUT_DISABLED, oldValue, mainInputDisabled);
	}

	
	/**
	 * Restores application properties that do not belong to
	 * any other instance that restores its own state. 
	 */
	public void restoreState() {
		 
		Preferences prefs = Application.getUserPreferences();
		// Restoring goes through the setters, so listeners that are already registered receive the
		// restored values. The preference keys are the same strings as the property names.
		setShowBackgroundStatus(prefs.getBoolean(PROPERTYNAME_SHOW_BACKGROUND_STATUS, DEFAULT_SHOW_BACKGROUND_STATUS));
		setShowDeviceTabsAtStartup(prefs.getBoolean(PROPERTYNAME_SHOW_DEVICE_TABS_AT_STARTUP, DEFAULT_SHOW_WELCOME_TAB));
		setShowToolbar(prefs.getBoolean(PROPERTYNAME_SHOW_TOOLBAR, DEFAULT_SHOW_TOOLBAR));

		// Each collaborator reads its own keys from this same preferences node.
		deviceManagerFactory.restoreFrom(prefs);
		serialPortManager.restoreFrom(prefs);
		filenameModel.restoreFrom(prefs);
		UnitsModel.getInstance().restoreFrom(prefs);
	}

	/**
	 * Stores application properties that do not belong to
	 * any other instance that stores its own state. 
	 */
	public void storeState() {
		 
		Preferences prefs = Application.getUserPreferences();
		prefs.putBoolean(PROPERTYNAME_SHOW_BACKGROUND_STATUS, showBackgroundStatus);
		prefs.putBoolean(PROPERTYNAME_SHOW_DEVICE_TABS_AT_STARTUP, showDeviceTabsAtStartup);
		prefs.putBoolean(PROPERTYNAME_SHOW_TOOLBAR, showToolbar);

		deviceManagerFactory.storeIn(prefs);
		serialPortManager.storeIn(prefs);
		filenameModel.storeIn(prefs);
		UnitsModel.getInstance().storeIn(prefs);

		// Each call increments the usage counter through SetupManager, so each close that reaches
		// ApplicationClosingHandler adds one.
		SetupManager.incrementUsageCounter();
	}

	public void aboutToExitApplication() {
		// The application closes only when requestForWindowClose approves, which it always does.
		if (requestForWindowClose()) {
			exitApplication();
		}
	}

	/*
	 * Checks and answers if the selected view can be closed.
	 */
	private boolean requestForWindowClose() {
		return true;
	}

	/**
	 * Exits the application.
	 */
	private void exitApplication() {
		Application.close();
	}

	
	/**
	 * Persists prefs just before exiting the application. 
	 */
	private final class ApplicationClosingHandler extends ApplicationAdapter {

		public void applicationClosing(ApplicationEvent ev) {
			try {
				// Exceptions from storing are logged rather than rethrown, so a failure to save
				// preferences does not propagate out of the closing event.
				storeState();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Received exception when shutting down", e);
			}
		}
		
	}

}

package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.data.DatalogFile;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.device.records.RecordSetFile;
import com.daldeno.ecmlink.model.FilenameModel;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.XFormatter;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;
import com.daldeno.ecmlink.view.main.DatalogTab;
import com.daldeno.ecmlink.view.main.tabs.MainTabPanel;
import com.jgoodies.uif.lazy.BackgroundLoader;
import com.jgoodies.uif.lazy.Preparable;

import foxtrot.Task;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * A <code>RecordSetTab</code> is used to model ECM configuration settings.  A thorough understanding of
 * JGoodies Binding and layout is probably required to understand and get productive in this class and other
 * descendants.  In design, a RecordSetTab hosts one or more {@link RecordSetSubTab}.
 * <p/>
 * A <code>RecordSetTab</code> may be tightly tied to a {@link DatalogFile}, or may be totally
 * disconnected.  In the former case, that means that the data came from a datalog and get logged to a datalog
 * file.
 */
public abstract class RecordSetTab extends MainTabPanel {

    /**
     * The record set model that this tab uses to model its data.
     */
    private final RecordSet managedRecordSet;

    /**
     * The last saved record set file.
     */
    private RecordSetFile lastSavedRecordSetFile;

    /**
     * The parent datalog file.
     */
    private final DatalogFile parentDatalogFile;

    /**
     * The datalog tab parent.
     */
    private final DatalogTab parentDatalogTab;

    private RecordSetSubTab[] subTabs;
    private boolean liveViewInd;

    /**
     * Create an instance of this class for the given record set and parent datalog file.
     */
    public RecordSetTab(RecordSet recordSet, DatalogFile parentLogFile) {
        this.managedRecordSet = recordSet;
        this.parentDatalogFile = parentLogFile;
        // With no datalog file the tab attaches to the live datalog tab, creating that tab if it
        // does not exist yet.
        if (parentLogFile == null) {
            parentDatalogTab = DatalogTab.getOrCreateLiveTab();
        } else {
            DatalogTab ddt = null;
            // Matches by identity against each datalog tab's last saved datalog; if several match,
            // the last one in the list wins, and if none match the parent tab stays null.
            for (Object o : MainModel.getInstance().getTabPanelArrayList()) {
                if (o instanceof DatalogTab) {
                    DatalogTab dt = (DatalogTab) o;
                    if (dt.getLastSavedDatalog() == parentLogFile) {
                        ddt = dt;
                    }

                }
            }
            parentDatalogTab = ddt;
        }
    }

    /**
     * Create an instance of this class from a setting file.  Since the settings file has all required content,
     * this file has no parent files.
     *
     * @param recordSetFile the file to load data from
     */
    public RecordSetTab(RecordSetFile recordSetFile) {
        lastSavedRecordSetFile = recordSetFile;
        parentDatalogFile = null;
        parentDatalogTab = null;
        managedRecordSet = recordSetFile.getRecordSet();
    }

    /**
     * Create an instance of this class from a record set without parent files.
     *
     * @param recordSet the record set to show
     */
    public RecordSetTab(RecordSet recordSet) {
        lastSavedRecordSetFile = null;
        parentDatalogFile = null;
        parentDatalogTab = null;
        managedRecordSet = recordSet;
    }

    /**
     * Method that must be called by subclass once this class is fully constructed.
     *
     * @param liveView whether to start in live view
     */
    protected void initialize(boolean liveView) {
        // subTabs is null until this runs, so resetAllRecords, tabRemoved and setLiveView must not
        // be called before it.
        subTabs = build();
        BackgroundLoader subTabLoader = new BackgroundLoader();
        for (int i = 0; i < subTabs.length; i++) {
            // Sub tab views are built in the background; each builder hands the actual build to
            // the EDT.
            subTabLoader.add(new SubTabBuilder(subTabs[i]));
        }
        subTabLoader.start();
        // Runs after the loader starts, so sub tabs may be set to live or logged before their
        // views exist; build() and initialize() are both lazy.
        setLiveView(liveView);
    }

    /**
     * Return the resource prefix for this tab
     *
     * @return the resource prefix for this tab
     */
    abstract String getResourcePrefix();

    /**
     * Delegate method for building the view and model that represents this
     * sub tab.
     *
     * @return an array of <code>RecordSetSubTab</code>.
     */
    protected abstract RecordSetSubTab[] build();

    /**
     * Delegate method for creating a default <code>File</code> instance that
     * represents the default file name to save this file to.
     *
     * @param filenameModel the model to use to look up the user's preferred save directory
     * @return the File to use for saving
     */
    protected abstract File createDefaultFile(FilenameModel filenameModel);

    /**
     * Delegate method for creating a <code>FileFilter</code> instance that
     * represents the default file filter for this tab.
     *
     * @return the FileFilter to apply
     */
    protected abstract FileFilter getRecordSetFileFilter();

    /**
     * Return the save file extension (without '.')
     *
     * @return the save file extension
     */
    protected abstract String getFileExtension();


    abstract void saveAllRecordsToECU() throws IOException, DeviceException;

    /**
     * Create an appropriate instance of a RecordSetFile for this tab suitable for the given file.
     * @param file The file to create the RecordSetFile for
     * @return the RecordSetFile instance
     */
    protected abstract RecordSetFile createRecordSetFile(File file);


    /**
     * Useful method for setting the tab name and tip text to the correct default values
     * assuming we are in live mode.
     */
    protected void setLiveViewNameAndTipText() {
        setTabName(ECMLinkResources.getString(getResourcePrefix(), "liveTitle"));
        setToolTip(ECMLinkResources.getString(getResourcePrefix(), "liveToolTip"));
    }

    /**
     * Reset all records of every sub tab.
     */
    protected void resetAllRecords() {
        for (int i = 0; i < subTabs.length; i++) {
            RecordSetSubTab recordSetSubTab = subTabs[i];
            recordSetSubTab.resetTab();
        }
    }

    /**
     * Return the parent {@link DatalogFile} of this
     *
     * @return the parent datalog file
     */
    public DatalogFile getParentDatalogFile() {
        return parentDatalogFile;
    }

    /**
     * Return the parent {@link DatalogTab} of this
     *
     * @return the parent datalog tab
     */
    public DatalogTab getParentDatalogTab() {
        return parentDatalogTab;
    }

    /**
     * Utility method to assign the tab name and tip text based on the isLiveView property.
     *
     * @param createDefault true to create a default record set file if none exists.
     */
    private void assignNameAndTipText(boolean createDefault) {
        if (isLiveView()) {
            setLiveViewNameAndTipText();
        } else {

            if (getLastSavedRecordSetFile() == null) {
                // The second clause repeats the outer null check, so a default file is also
                // created whenever there is no parent datalog file.
                if (createDefault || (getLastSavedRecordSetFile() == null && parentDatalogFile == null)) {
                    setLastSavedRecordSetFile(createRecordSetFile(createDefaultFile(MainModel.getInstance().getFilenameModel())));
                }
            }

            if (getLastSavedRecordSetFile() != null) {
                RecordSetFile rsFile = getLastSavedRecordSetFile();
                setTabName(
                        XFormatter.clipAndPrefixWithEllipses(
                                FilenameModel.getFilenameNoExt(rsFile.getSaveFile()), 25));
                setToolTip(rsFile.getSaveFile().getAbsolutePath());
            } else {
                setTabName(
                        XFormatter.clipAndPrefixWithEllipses(
                                FilenameModel.getFilenameNoExt(parentDatalogFile.getSaveFile()) + "(*)",
                                25));
                setToolTip("Data saved with datalog named " + parentDatalogFile.getSaveFile().getName());
            }
        }
    }

    String oldOpenPropName;

    private AbstractAction doSaveAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MainActions.handleMainFrameTask(saveSettingsTask, false);
                }
            };
    private AbstractAction doSaveAsAction =
            new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    MainActions.handleMainFrameTask(saveAsSettingsTask, false);
                }
            };

    private Task saveSettingsTask =
            new Task() {
                public Object run() throws Exception {
                    if (getLastSavedRecordSetFile() == null) {
                        // Without a saved file, Save falls through to Save As and its file
                        // chooser.
                        saveAsSettingsTask.run();
                    } else {
                        getLastSavedRecordSetFile().save();
                        if (!isLiveView()) {
                            // In a logged view the saved values become the new persistent
                            // baseline.
                            getManagedRecordSet().copyVolatileToPersistent();
                        }
                    }
                    return null;
                }
            };

    Task saveAsSettingsTask =
            new Task() {
                public Object run() throws Exception {
                    // get default file name
                    FilenameModel filenameModel = MainModel.getInstance().getFilenameModel();
                    File defaultFile = createDefaultFile(filenameModel);

                    // use file chooser to get filename and directory
                    JFileChooser chooser = new JFileChooser();
                    chooser.setSelectedFile(defaultFile);
                    chooser.addChoosableFileFilter(chooser.getAcceptAllFileFilter());
                    chooser.addChoosableFileFilter(getRecordSetFileFilter());
                    chooser.setDialogTitle("Save Device Data");

                    // Save...
                    File chosenFile = DialogUtil.invokeSaveAsChooser(chooser, RecordSetTab.this, getFileExtension());
                    if (chosenFile != null) {
                        // An existing RecordSetFile is reused and only its target changes through
                        // saveAs, so a new file is created only on the first save.
                        if (lastSavedRecordSetFile == null) {
                            setLastSavedRecordSetFile(createRecordSetFile(chosenFile));
                        }
                        // ...and save to file
                        lastSavedRecordSetFile.saveAs(chosenFile);
                        if (!isLiveView()) {
                            managedRecordSet.copyVolatileToPersistent();
                        }
                        // The chosen directory is remembered for the next default file.
                        filenameModel.setLastDeviceSettingsDirectory(chosenFile.getParent());
                    }
                    return null;
                }
            };

    public void tabShown() {
        super.tabShown();
        MainActions mainActions = MainModel.getInstance().getMainActions();
        // The previous open-directory property is kept so that tabHidden can restore it; shown and
        // hidden calls must stay paired.
        oldOpenPropName = mainActions.setOpenDirectoryPropName("userDeviceSettingsDirectory");
        mainActions.installActionHook("saveFile", doSaveAction, "Saves settings data to disk");
        mainActions.installActionHook("saveFileAs", doSaveAsAction, "Saves settings data to disk as new file");
        mainActions.installActionHook("closeFile", MainActions.CLOSE_TAB_ACTION, "Close current tab");
    }

    public void tabHidden() {
        super.tabHidden();
        MainActions mainActions = MainModel.getInstance().getMainActions();
        mainActions.setOpenDirectoryPropName(oldOpenPropName);
        mainActions.uninstallActionHook("saveFile");
        mainActions.uninstallActionHook("saveFileAs");
        mainActions.uninstallActionHook("closeFile");
    }

    protected void tabRemoved() {
        super.tabRemoved();
        for (int i = 0; i < subTabs.length; i++) {
            RecordSetSubTab recordSetSubTab = subTabs[i];
            recordSetSubTab.deregisterTab();
        }
    }

    /**
     * The method to return value of the isLiveView property.
     *
     * @return true if the view is live, false otherwise.
     */
    public boolean isLiveView() {
        return liveViewInd;
    }

    /**
     * Method to set the value of the isLiveView property.  The tab name and tip text are reassigned, the
     * save all action is configured as a copy action for a logged view, and the new value is passed on
     * to every sub tab.
     *
     * @param liveView true if the view shows live data
     */
    public void setLiveView(boolean liveView) {
        // Non-short-circuit AND: true only when going from live to logged, which forces a default
        // save file for the new logged view.
        boolean isChange = this.liveViewInd & this.liveViewInd != liveView;
        this.liveViewInd = liveView;
        assignNameAndTipText(isChange);
        if (!this.liveViewInd) {
            // The logged view turns save-all into a copy action; going back to live does not
            // reconfigure it here.
            configureAction(getSaveAllAction(), "copyAllRecords");
        }
        for (int i = 0; i < subTabs.length; ++i) {
            RecordSetSubTab ncs = subTabs[i];
            ncs.setLiveView(liveViewInd);
        }
    }

    /**
     * Get the last saved record set file
     *
     * @return the last saved record set file
     */
    protected RecordSetFile getLastSavedRecordSetFile() {
        return lastSavedRecordSetFile;
    }

    protected void setLastSavedRecordSetFile(RecordSetFile lastSavedRecordSetFile) {
        this.lastSavedRecordSetFile = lastSavedRecordSetFile;
    }

    protected RecordSet getManagedRecordSet() {
        return managedRecordSet;
    }

    protected RecordSetSubTab[] getSubTabs() {
        return subTabs;
    }

    AbstractAction resetAllAction;
    AbstractAction saveAllAction;

    /**
     * Class that can initialize a subtab.  Since this class will make UI calls, the execution
     * is placed on the EDT.
     */
    class SubTabBuilder implements Runnable, Preparable {

        final RecordSetSubTab subTab;

        public SubTabBuilder(RecordSetSubTab recordSetSubTab) {
            this.subTab = recordSetSubTab;
        }

        public void run() {
            // Skips the build if the tab was closed before the background loader reached this sub
            // tab.
            if (!TrackedTabPanel.STATE_TAB_REMOVED.equals(getState())) {
                subTab.build();
            }
        }

        public void prepare() {
            try {
                // Blocks the loader thread until the EDT finishes the build; a failure is logged
                // and the loader moves on to the remaining sub tabs.
                SwingUtilities.invokeAndWait(this);
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to initialize sub tab", e);
            }
        }

    }

    Action getResetAllAction() {
        if (resetAllAction == null) {
            resetAllAction =
                    new DispatchingAction("resetAllRecords");
            configureAction(resetAllAction, "resetAllRecords");
        }
        return resetAllAction;
    }

    Action getSaveAllAction() {
        if (saveAllAction == null) {
            saveAllAction =
                    new DispatchingAction("saveAllRecords");
            configureAction(saveAllAction, "saveAllRecords");
        }
        return saveAllAction;
    }

    private Task saveAllToECUTask =
            new Task() {
                public Object run() throws Exception {
                    saveAllRecordsToECU();
                    return null;
                }
            };

    void configureAction(Action action, String actionKey) {
        ECMLinkResources.configureAction(action, getResourcePrefix() + "." + actionKey);
    }

    /**
     * An action that dispatches events to appropriate object.
     */
    private final class DispatchingAction extends AbstractAction {
        private final String id;

        private DispatchingAction(String id) {
            this.id = id;
        }

        public void actionPerformed(ActionEvent e) {
            if (id.equals("saveAllRecords")) {
                MainActions.handleMainFrameTask(saveAllToECUTask, true);
            } else if (id.equals("resetAllRecords")) {
                resetAllRecords();
            } else {
                throw new IllegalStateException("Unknown action name" + id);
            }
        }
    }
}

/*
 * Base for settings sub-tabs that edit a section of a record set. It adds an auto-save check box
 * bound to the record model, a toggle for showing persisted data, and toolbar items that are added
 * to the main toolbar when the tab is shown and removed when it is hidden. Saving merges the tab's
 * volatile edits into a copy of the ECU's persistent config map and sends that map through the
 * active device manager. A user edit made while auto-save is on runs the same save as a foxtrot
 * Task; if it fails, auto-save is turned off and the model is marked dirty. The two auto-save
 * listeners registered in the constructor are removed in deregisterTab.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.control.ecmlink.ControlUtil;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.ecmlink.ECMLinkDeviceManager;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ReflectionUtils;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.SwingInvokeUtils;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyAdapter;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.uif.action.ToggleAction;
import com.jgoodies.uif.builder.ToolBarBuilder;

import foxtrot.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;

public abstract class SettingsSubTab extends RecordSetSubTab {
    /**
     * Bound to autoSaveEnabled. It is shown by getCustomButtonBarComponent, and its visibility
     * follows the model's showAutoSave property.
     */
    private JCheckBox cbAutoSave;
    /**
     * Enabled only while the model has saved volatile data or is dirty; the constructor sets it up
     * and the dirty listener updates it.
     */
    ToggleAction togglePersistedAction;

    /**
     * Filled once by initToolbarItems with a separator and the toggle button, then reused on each
     * show and hide.
     */
    protected List toolbarItems = new ArrayList();


    /////////////////////////////////////////////// Constructors and initialization
    public SettingsSubTab(RecordSet rs, SettingsTab parentTab) {
        super(rs, parentTab);
        RecordModel model;

        initialize();
        model = getRecordModel();
        // The display listener dereferences cbAutoSave, so the check box must exist before
        // showAutoSave next changes.
        model.addPropertyChangeListener("showAutoSave", autoSaveDisplayListener);
        cbAutoSave = BasicComponentFactory.createCheckBox(new PropertyAdapter(model, "autoSaveEnabled", true), "Save changes to ECU as they are made");
        cbAutoSave.setToolTipText("Attempts to update the ECU every time a change is made to this tab");
        cbAutoSave.setVisible(model.getShowAutoSave());
        // Each user edit is reported through valueChangedByUser; the listener below decides
        // whether to auto-save.
        model.addPropertyChangeListener("valueChangedByUser", autoSaveValueChangeListener);
        // Runs after the check box exists, so the display listener can reveal it. If the flag was
        // already true, the earlier setVisible call has already shown it.
        model.setShowAutoSave(Boolean.TRUE);

        //hiding information
        togglePersistedAction = ToggleAction.createCheck(
                new PropertyAdapter(model, "persistedVisibleWithSavedData", true));
        ECMLinkResources.configureAction(togglePersistedAction, "toggleReset");

        getRecordModel().addPropertyChangeListener("dirty",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {                        
                        // Recomputed on every dirty change: the toggle is usable only when there
                        // is saved volatile data or unsaved edits.
                        togglePersistedAction.setEnabled(getRecordModel().hasSavedVolatileData() ||
                                getRecordModel().getDirty());
                    }
                }
        );
        // Starts disabled whatever the model state, until the first dirty change re-evaluates it.
        togglePersistedAction.setEnabled(false);
    }


    //////////////////////////////////////////////// Event handling methods


    void saveTabToECU() throws IOException, DeviceException {
        ECMLinkDeviceManager manager;
        RecordSet recordSet;
        Map cfgSet;

        manager = ControlUtil.findCompatibleActiveManager(getRecordSet().getDeviceId());
        recordSet = manager.getConfigRecordSet();
        // Edits go into a copy, so the manager's own persistent map stays as the comparison
        // baseline until the send.
        cfgSet = recordSet.getPersistentRecordMapCopy();
        if (!isCompatibleWith(cfgSet)) {
            JOptionPane.showMessageDialog(this,
                    "This tab contains some data that is not compatible with\nthe current ECU.",
                    "Incompatible data", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Merges this tab's volatile edits into the copy.
        applyVolatileModel(cfgSet);

        // nothing changed, so offer to save everything instead
        if (cfgSet.equals(recordSet.getPersistentRecordMapCopy())) {
            if (JOptionPane.showOptionDialog(this, "Data on this tab already matches ECU data.\nDo a save all?",
                    "Empty save operation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, null, null) == JOptionPane.YES_OPTION) {
                getParentTab().getSaveAllAction().actionPerformed(null);
            }
            return;
        }
        manager.sendUpdatedConfigRecords(cfgSet);
        // Outside live view, the tab is refreshed from the record set's volatile map after a
        // successful send; a thrown send skips this.
        if (!getParentTab().isLiveView()) {
            applyVolatileModel(recordSet.getVolatileRecordMap());
        }
    }

    public void tabShown() {
        JToolBar tb;

        super.tabShown();
        initToolbarItems();
        tb = MainModel.getInstance().getMainView().getToolBarView().getToolBar();
        // Components are added in list order and removed by tabHidden in reverse order.
        for (int x = 0; x < toolbarItems.size(); x++) {
            tb.add((java.awt.Component) toolbarItems.get(x));
        }
        tb.repaint();

        // icky but with the concern of swing threading and all of the focus
        // stealers packed in here who knows what lurks in the mud.
        // This is also why a lot of this logic is delayed til the end of the
        // event queue.
        java.awt.Container parent = SettingsSubTab.this.getParent();
        // Focus is requested later only when neither this tab's container nor the parent tab's
        // container has focus. The default focus component may be null.
        if (parent != null && !parent.hasFocus()) {
            parent = SettingsSubTab.this.getParentTab().getParent();
            if (parent != null && !parent.hasFocus()) {
                SwingInvokeUtils.requestFocusInWindowLater(getDefaultFocusComponent());
            }
        }
    }

    public void tabHidden() {
        JToolBar tb;

        super.tabHidden();
        tb = MainModel.getInstance().getMainView().getToolBarView().getToolBar();
        for (int x = toolbarItems.size() - 1; x >= 0; x--) {
            tb.remove((java.awt.Component) toolbarItems.get(x));
        }
        tb.repaint();
    }

    void deregisterTab() {
        // Removes only the two auto-save listeners; the dirty listener added in the constructor
        // stays registered.
        getRecordModel().
                removePropertyChangeListener("showAutoSave",
                        autoSaveDisplayListener);

        getRecordModel().
                removePropertyChangeListener("valueChangedByUser",
                        autoSaveValueChangeListener);
        super.deregisterTab();
    }

    /////////////////////////////////////////////// Protected methods

    protected void initToolbarItems() {
        ToolBarBuilder tbb;

        // The outer check skips the lock once the list is filled, and the inner check under the
        // lock stops a second thread from adding the items twice.
        if (toolbarItems.size() == 0) {
            synchronized (toolbarItems) {
                if (toolbarItems.size() == 0) {
                    tbb = new ToolBarBuilder();
                    toolbarItems.add(DialogUtil.createToolbarSeparator());
                    toolbarItems.add(tbb.addToggle(togglePersistedAction));
                }
            }
        }
    }


    public java.awt.Component getDefaultFocusComponent() {
        Object o;

        if (localView != null) {
            // Reflection calls getDefaultFocusComponent on the local view if that method exists;
            // anything that is not a Component yields null.
            o = ReflectionUtils.invokeMethodIfThere(localView, "getDefaultFocusComponent");
            if (o != null && o instanceof java.awt.Component) {
                return (java.awt.Component) o;
            }
        }
        return null;
    }

    /////////////////////////////////////////////// Abstract or overridden methods

    Border getSubTabBorder() {
        return Borders.DIALOG_BORDER;
    }

    JComponent getCustomButtonBarComponent() {
        return cbAutoSave;
    }


    PropertyChangeListener autoSaveDisplayListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Casts the new value to Boolean, so a null or non-Boolean value would throw here.
            if (((Boolean) evt.getNewValue()).booleanValue()) {
                cbAutoSave.setVisible(true);
            } else {
                cbAutoSave.setVisible(false);
            }
        }
    };

    private PropertyChangeListener autoSaveValueChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Saves only when the change was made by the user (the new value is true) and
            // auto-save is enabled. The task is passed to MainActions.handleMainFrameTask with
            // false.
            if (((Boolean) evt.getNewValue()).booleanValue() &&
                    getRecordModel().getAutoSaveEnabled()) {
                //Here's where we handle an auto save.
                //A value has changed and is tied to the grid.  We want to see if the
                //auto save flag is set.
                /// If it is, then we want to start a background thread to save the values.
                ///// If it fails, we turn off auto save and return.
                MainActions.handleMainFrameTask(autoSaveTabToECUTask, false);
            }
        }
    };

    private Task autoSaveTabToECUTask = new Task() {
        public Object run() throws Exception {
            boolean ok = false;
            // The ok flag lets the finally block detect any exception from saveTabToECU without
            // catching it, so the exception still propagates to the caller of run.
            try {
                saveTabToECU();
                ok = true;
            } finally {
                // A failed save turns off auto-save and forces the model dirty, so unsent edits
                // still show as unsaved.
                if (!ok) {
                    //If for any reason we reach here without completing then
                    ///// we turn off the auto save locally
                    getRecordModel().setAutoSaveEnabled(Boolean.FALSE);

                    //Then forcebly mark this record model as dirty so that the user
                    //doesn't navigate away and lose the stuff they created.
                    getRecordModel().checkAndSetDirty();
                }
            }
            return null;
        }
    };

}

/*
 * Hosts one record-editing page inside a parent RecordSetTab. The record model is created lazily
 * on the first getRecordModel call, and the Swing view is built lazily on first show, on
 * getBuiltView or from the parent's background loader. A listener on the model's "dirty" property
 * drives the tab icon and the enabled state of the per-tab save and reset actions. In a logged
 * view those actions stay enabled and save is relabelled as a copy. Calling deregisterTab detaches
 * the listener and clears the model, record set and parent references.
 */
package com.daldeno.ecmlink.view.ecmlink;

import com.daldeno.ecmlink.control.MainActions;
import com.daldeno.ecmlink.device.DeviceException;
import com.daldeno.ecmlink.device.records.RecordSet;
import com.daldeno.ecmlink.model.MainModel;
import com.daldeno.ecmlink.util.ui.DialogUtil;
import com.daldeno.ecmlink.util.ui.TrackedTabPanel;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.uif.AbstractView;
import com.jgoodies.uif.component.UIFButton;
import com.jgoodies.uif.util.ResourceUtils;

import foxtrot.Task;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Map;

import javax.help.HelpBroker;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Abstract class for creating a record model that backs a "data entry" type view.  This class has a built-in
 * RecordModel which should be subclassed and initialized by
 * {@link #createLocalModel} and created in {@link #initialize}.
 * <p/>
 * This class also provides a basic set of actions that can be used to reset and save the
 * backing RecordModel.
 */
public abstract class RecordSetSubTab extends TrackedTabPanel {

    /**
     * The record set model that this tab uses to model its data.
     */
    private RecordSet localRecordSet;
    private RecordSetTab parentTab;
    private RecordModel localRecordModel;
    protected AbstractView localView;
    /**
     * Set once the local model exists; it is never cleared, so initialize runs at most once per
     * instance.
     */
    protected boolean initialized;
    /**
     * Set at the start of build, so later setVisible or getBuiltView calls reuse the existing
     * view.
     */
    protected boolean built;
    static final Icon cleanIcon = ResourceUtils.getIcon("tab.clean.icon");
    static final Icon dirtyIcon = ResourceUtils.getIcon("tab.dirty.icon");

    /**
     * Created lazily by getResetTabAction and getSaveTabAction so that every button and every
     * enable call share one instance.
     */
    AbstractAction resetAction;
    AbstractAction saveAction;

    /**
     * Create a new RecordSetSubTab with the given record set and record set tab parent.
     *
     * @param recordSet the RecordSet backed by this tab
     * @param parentTab  the RecordSetTab that hosts this RecordSetTab.
     */
    public RecordSetSubTab(RecordSet recordSet, RecordSetTab parentTab) {
        this.localRecordSet = recordSet;
        this.parentTab = parentTab;
    }

    /**
     * Building is deferred until the tab first becomes visible, unless the parent's background
     * loader or getBuiltView has already built it.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            if (!built)
                build();
        }

        super.setVisible(visible);
    }

    /**
     * Synchronized like build, so a background build and a direct call cannot both create a model.
     */
    synchronized void initialize() {
        if (initialized)
            return;

        localRecordModel = createLocalModel();
        initialized = true;
        // The listener is registered before checkAndSetDirty, so any dirty change fired by that
        // call reaches setDirty.
        localRecordModel.addPropertyChangeListener("dirty", dirtyListener);
        setTabName(getTabTitle());
        setToolTip(getTipText());
        setDirty(false);
        // setDirty(false) enables both actions when the parent is not live, so these two lines
        // leave them disabled until the next dirty event or setLiveView call.
        getSaveTabAction().setEnabled(false);
        getResetTabAction().setEnabled(false);
        localRecordModel.checkAndSetDirty();
    }

    final RecordSet getRecordSet() {
        return localRecordSet;
    }

    final RecordSetTab getParentTab() {
        return parentTab;
    }

    /**
     * Returns null until build has run; use getBuiltView when a view is required.
     */
    public AbstractView getNullableView() {
        return localView;
    }

    public AbstractView getBuiltView() {
        if (!built)
            build();

        return localView;
    }

    public void tabHidden() {
        super.tabHidden();
    }

    /**
     * The help key is re-registered each time the tab is shown. Registration is skipped when the
     * main model has no help broker.
     */
    public void tabShown() {
        super.tabShown();
        HelpBroker broker = MainModel.getInstance().getHelpBroker();
        if (broker != null) {
            broker.enableHelpKey(this, getTabHelpId(), null);
        }
    }

    /**
     * Wraps saveTabToECU as a foxtrot Task so the save action can hand it to
     * MainActions.handleMainFrameTask. Any IOException or DeviceException is thrown from run.
     */
    private Task saveTabToECUTask =
            new Task() {
                public Object run() throws Exception {
                    saveTabToECU();
                    return null;
                }
            };

    /**
     * Triggers initialization on first use. After deregisterTab, initialized stays true while the
     * model field is null, so this returns null.
     */
    public RecordModel getRecordModel() {
        initialize();
        return localRecordModel;
    }

    Icon getDirtyIcon() {
        return dirtyIcon;
    }

    Icon getCleanIcon() {
        return cleanIcon;
    }

    abstract RecordModel createLocalModel();

    abstract String getTabHelpId();

    abstract String getTabTitle();

    abstract String getTipText();

    /**
     * Delegate method for creating the <code>AbstractView</code> that represents this tab.
     *
     * @param model the model created by this tab's {@link #createLocalModel()}.
     * @return an AbstractView
     */
    abstract AbstractView createView(RecordModel model);

    abstract Border getSubTabBorder();

    abstract void saveTabToECU() throws IOException, DeviceException;

    public boolean isCompatibleWith(Map persistentRecordMap) {
        return getRecordModel().isCompatibleWith(persistentRecordMap);
    }

    private PropertyChangeListener dirtyListener =
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // The model must fire "dirty" with a Boolean new value for this cast and
                    // unboxing to work.
                    boolean isDirty = ((Boolean) evt.getNewValue()).booleanValue();
                    setDirty(isDirty);
                }
            };

    void setDirty(boolean newDirty) {
        setActionEnable(newDirty);
        setTabIcon(newDirty);
    }

    void setTabIcon(boolean isDirty) {
        setTabIcon(isDirty ? getDirtyIcon() : getCleanIcon());
    }

    void setActionEnable(boolean isDirty) {
        // Save and reset should always be enabled in the logged view
        isDirty = isDirty | !getParentTab().isLiveView();
        getSaveTabAction().setEnabled(isDirty);
        getResetTabAction().setEnabled(isDirty);
    }

    void deregisterTab() {
        // The reset runs first because it needs the model, which is cleared below.
        resetTab();
        RecordModel localRecordModel2 = getRecordModel();
        localRecordModel2.removePropertyChangeListener("dirty", dirtyListener);
        localRecordModel2.deregisterModel();
        parentTab = null;
        localRecordModel = null;
        localRecordSet = null;
        removeAll();
    }

    /**
     * Set the isLiveView property.  This method is called by the
     * {@link com.daldeno.ecmlink.view.ecmlink.RecordSetTab#setLiveView(boolean)} method.
     * This method simply resets the auto save property when displaying a logged record.
     * @param liveView true if the view shows live data
     */
    void setLiveView(boolean liveView) {
        // Re-applies the logged-view override to the actions using the model's current dirty flag.
        setActionEnable(getRecordModel() == null ? false : getRecordModel().getDirty());
        if (!liveView) {
            RecordModel localRecordModel2 = getRecordModel();
            localRecordModel2.setAutoSaveEnabled(Boolean.FALSE);
            localRecordModel2.setShowAutoSave(Boolean.FALSE);
            // Only the resources change here: the action's id stays "saveRecord", so pressing it
            // still runs saveTabToECU.
            parentTab.configureAction(getSaveTabAction(), "copyRecord");
        }
    }

    public void applyVolatileModel(Map volatileRecords) {
        getRecordModel().applyVolatileModel(volatileRecords);
    }

    synchronized void build() {
        if (built)
            return;

        // The flag is set before any child is added, so a re-entrant call returns early instead of
        // adding a second view.
        built = true;
        setLayout(new BorderLayout(5, 5));
        setBorder(getSubTabBorder());
        // Passing getRecordModel() here creates the model first if initialize has not yet run.
        localView = createView(getRecordModel());
        add(localView.getPanel(), BorderLayout.CENTER);
        add(buildButtonBar(), BorderLayout.SOUTH);
    }


    JPanel buildButtonBar() {
        // Layout from left to right: shared save-all and reset-all buttons, flexible glue, the
        // optional custom component, this tab's save and reset buttons, and then help.
        final JButton helpButton = DialogUtil.createDefaultHelpButton(getTabHelpId());

        ButtonBarBuilder buttonBarBuilder = new ButtonBarBuilder();
        buttonBarBuilder.addGriddedButtons(new JButton[]{createSaveAllButton(), createResetAllButton()});
        buttonBarBuilder.addGlue();
        JComponent customComponent = getCustomButtonBarComponent();
        // A null custom component is skipped together with its trailing gap.
        if (customComponent != null) {
            buttonBarBuilder.addFixed(customComponent);
            buttonBarBuilder.addUnrelatedGap();
        }
        buttonBarBuilder.addGriddedButtons(new JButton[]{createSaveButton(), createResetButton()});
        buttonBarBuilder.addRelatedGap();
        buttonBarBuilder.addFixed(helpButton);

        JPanel panel = buttonBarBuilder.getPanel();
        panel.setBorder(Borders.BUTTON_BAR_GAP_BORDER);
        return panel;
    }

    abstract JComponent getCustomButtonBarComponent();

    JButton createSaveAllButton() {
        // Uses the parent's single action, so the save-all buttons on all sub tabs share its
        // enabled state and labels.
        return new UIFButton(parentTab.getSaveAllAction());
    }

    JButton createResetAllButton() {
        return new UIFButton(parentTab.getResetAllAction());
    }

    JButton createSaveButton() {
        return new UIFButton(getSaveTabAction());
    }

    JButton createResetButton() {
        return new UIFButton(getResetTabAction());
    }

    void resetTab() {
        getRecordModel().reset();
    }

    Action getResetTabAction() {
        if (resetAction == null) {
            resetAction =
                    new DispatchingAction("resetRecord");
            // Labels and icons come from the parent's resource prefix plus "resetRecord".
            parentTab.configureAction(resetAction, "resetRecord");
        }
        return resetAction;
    }


    Action getSaveTabAction() {
        if (saveAction == null) {
            saveAction = new DispatchingAction("saveRecord");
            // setLiveView may later reconfigure this same instance under "copyRecord".
            parentTab.configureAction(saveAction, "saveRecord");
        }
        return saveAction;
    }

    /**
     * An action that dispatches events to appropriate object.
     */
    private final class DispatchingAction extends AbstractAction {
        private final String id;

        private DispatchingAction(String id) {
            this.id = id;
        }

        /**
         * Only the ids "saveRecord" and "resetRecord" are created in this class; any other id
         * throws an IllegalStateException.
         */
        public void actionPerformed(ActionEvent e) {
            if (id.equals("saveRecord")) {
                MainActions.handleMainFrameTask(saveTabToECUTask, true);
            } else if (id.equals("resetRecord")) {
                resetTab();
            } else {
                throw new IllegalStateException("Unknown action name" + id);
            }
        }
    }
}
